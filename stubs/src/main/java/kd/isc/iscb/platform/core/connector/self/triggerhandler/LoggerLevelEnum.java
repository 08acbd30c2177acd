// Stand-in for the platform: how much a business-event client filter logs.
package kd.isc.iscb.platform.core.connector.self.triggerhandler;

public enum LoggerLevelEnum {
	DEFAULT, ERROR, ALL
}
