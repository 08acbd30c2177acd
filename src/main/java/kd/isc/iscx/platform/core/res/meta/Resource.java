/*
 * Holds the identity every resource shares (id, number, name, type and scope) and builds instances
 * from stored rows. A static initializer registers a cache factory for the entity, and its create
 * method looks up the row's type in the ResourceType registry, decodes the details JSON and asks
 * that type to parse it. Subclasses read their own settings from the details map in their
 * constructors. The scope is filled in by create only after the constructor returns.
 */
package kd.isc.iscx.platform.core.res.meta;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.CacheableObjectFactory;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.mem.ObjectSizeIgnored;
import kd.isc.iscx.platform.core.res.ResourceType;

/**
 * Base of every configurable resource. Resources are stored in entity iscx_resource (id, number, name, type, details,
 * scope) and built through the ResourceType registered under the row's type.
 */
public abstract class Resource implements ObjectSizeIgnored {

	static {
		// Runs once, when the Resource class is initialized. It links the entity name, the
		// Resource target class and create below in one registered factory.
		CacheableObjectManager.registerFactory(new CacheableObjectFactory<Resource>() {
			@Override
			public String entityType() {
				return "iscx_resource";
			}

			@Override
			public Resource create(DynamicObject cfg) {
				return Resource.create(cfg);
			}

			@Override
			public Class<Resource> target() {
				return Resource.class;
			}
		});
	}

	private final long id;
	private final String number;
	private final String name;
	private final ResourceType resourceType;
	/**
	 * Not final and not a constructor argument: create sets it after parse returns, so it is still
	 * null while a subclass constructor runs.
	 */
	private String scopeName;

	protected Resource(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
		this.id = id;
		this.number = number;
		this.name = name;
		this.resourceType = resourceType;
	}

	@SuppressWarnings("unchecked")
	private static Resource create(DynamicObject cfg) {
		String type = cfg.getString("type");
		ResourceType resourceType = ResourceType.get(type);
		// An unregistered type number stops the build with an IscBizException that names both the
		// resource number and the type.
		if (resourceType == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("资源“%1$s”的类型“%2$s”不支持。", "Resource_0",
					"isc-iscx-platform-core"), cfg.getString("number"), type));
		}
		String details = cfg.getString("details");
		// Missing or blank details become an empty LinkedHashMap, so parsers never receive null;
		// any other text must decode to a map, or the cast throws.
		Map<String, Object> map = details == null || details.trim().isEmpty() ? new LinkedHashMap<>()
				: (Map<String, Object>) Json.toObject(details);
		Resource res = resourceType.parse(cfg.getLong("id"), cfg.getString("number"), cfg.getString("name"), map);
		res.scopeName = cfg.getString("scope");
		return res;
	}

	public long getId() {
		return id;
	}

	public String getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}

	public String getScopeName() {
		return scopeName;
	}

	public ResourceType getResourceType() {
		return resourceType;
	}

	@Override
	public String toString() {
		return name + "(" + number + ")";
	}
}
