// Stand-in for the platform: the script value "invokeMicroService2"; this host offers no micro services, so it only takes its place in the context.
package kd.isc.iscb.platform.core.connector.self;

public class MicroServiceInvoker2 {
}
