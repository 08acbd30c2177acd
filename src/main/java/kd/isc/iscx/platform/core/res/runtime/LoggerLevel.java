/*
 * Sets how much a data flow logs: every closed task or errors only.
 */
package kd.isc.iscx.platform.core.res.runtime;

/**
 * Log level of a data flow: ALL also writes a trace for every closed task, ERROR writes error logs only.
 */
public enum LoggerLevel {
	ALL, ERROR
}
