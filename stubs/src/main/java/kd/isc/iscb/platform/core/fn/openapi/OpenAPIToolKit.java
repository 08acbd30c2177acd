// Stand-in for the platform: the script value for the open-API tool kit, put into script contexts under its name.
package kd.isc.iscb.platform.core.fn.openapi;

public class OpenAPIToolKit {

	public String name() {
		return "openapi";
	}
}
