package com.bratatra.pixota.model;

/**
 * A listener for an event.
 */
public interface StateListener {

  /**
   * Action to be performed when a named event occurs.
   * @param event object that we listen for
   * @param object event parameters, if any
   */
  public void onEvent(String event, Object object);
}
