// Stand-in for the platform: a property (field) of an entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
	String getName();
}
