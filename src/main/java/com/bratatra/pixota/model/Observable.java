/*
 * Keeps a duplicate-free list of StateListener objects and forwards events to them only after
 * enable() has been called. Until then notifyListeners drops every event, and nothing turns
 * delivery off again.
 */
package com.bratatra.pixota.model;

import com.bratatra.pixota.util.LogConfig;
import com.bratatra.pixota.util.Logger;

import java.util.Vector;

public class Observable {
	private Logger logger;
	private Vector listeners;
	private boolean enabled;
	
	public Observable () {
		logger = Logger.getLogger("Observable");
		logger.setConfig(LogConfig.observableLog);
		enabled = false;
		listeners = new Vector(4);
	}
	
	public final void addListener(StateListener listener) {
		if (!listeners.contains(listener)) {
			listeners.addElement(listener);
		}
	}
	
	/**
	 * Listeners are called in the order they were added; the count is read once before the loop.
	 */
	public final void notifyListeners(String eventName, Object data) {

		if (enabled) {
			StateListener listener;
			int size = listeners.size();
			
			for (int i = 0; i < size; i ++) {
				listener = (StateListener) listeners.elementAt(i);
				
				if (listener != null) {
					listener.onEvent(eventName, data);
				}
			}
		}
	}
	
	public final void enable() {
		enabled = true;
	}

}
