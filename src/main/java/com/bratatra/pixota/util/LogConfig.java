/*
 * Level constants, with DEBUG 0 and ERROR 1, plus one setting per component. Logger prints debug
 * messages only at level DEBUG, so a component set to ERROR shows only error messages.
 */
package com.bratatra.pixota.util;

/**
 * Log levels and the per-component configurations handed to Logger.setLevel and setConfig.
 */
public final class LogConfig {
	public static final int DEBUG = 0;
	public static final int ERROR = 1;

	public static final int LOG_LEVEL = DEBUG;
	public static final int DEFAULT_LEVEL = DEBUG;
	public static final int DEFAULT = DEFAULT_LEVEL;
	public static final int defaultLevel = DEFAULT_LEVEL;
	public static final int level = DEFAULT_LEVEL;
	public static final int observableLog = ERROR;
	public static final int fileAccessLog = ERROR;
	public static final int BROWSER_LEVEL = ERROR;
	public static final int PREVIEW_LEVEL = ERROR;
}
