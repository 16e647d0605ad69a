package com.bratatra.pixota.util;

/**
 * Named logger printing to standard out; debug messages only while its level is LogConfig.DEBUG.
 */
public final class Logger {
	private final String name;
	private int level = LogConfig.DEBUG;

	private Logger(String name) {
		this.name = name;
	}

	public static Logger getLogger(String name) {
		// Each call returns a new logger starting at DEBUG. A level set later affects only that
		// instance.
		return new Logger(name);
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setConfig(int config) {
		setLevel(config);
	}

	public void debug(String message) {
		if (level <= LogConfig.DEBUG) {
			System.out.println("[" + name + "] " + message);
		}
	}

	public void error(String message) {
		// Errors print at every level.
		System.out.println("[" + name + "] ERROR " + message);
	}
}
