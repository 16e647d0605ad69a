package com.bratatra.pixota.ui;

import com.bratatra.pixota.model.ModelFacade;

import javax.microedition.lcdui.Displayable;

/**
 * Interface through which screens talk to the controller that drives them.
 */
public interface Controller {
	/**
	 * Screens read these values and request state changes through this interface; state numbers
	 * are plain ints meaningful only to each implementation.
	 */
	public abstract int getScreenId();
	public abstract int getFlags();
	public abstract void setState(int state);
	public abstract void showDisplayable(Displayable disp);
	public abstract void setSelectedFile(String file);
	public abstract ModelFacade getModel();	
	public abstract PixotaMIDlet getMIDlet();
}
