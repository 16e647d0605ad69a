package com.bratatra.pixota.ui;

/**
 * This class is a simple factory class for creating Displayables
 * (photoalbum or default-filesystem image browser for instance). 
 */
public final class ScreenFactory 
{
	/**
	 * Creates and returns a Screen based on the controller 
	 * this Screen is attached to.
	 * 
	 * @param controller  the controller this Screen is attached to
	 */
	public static AbstractImageBrowser create(final Controller controller) 
	{
		// Each controller type gets its own browser. Any other controller yields null, so callers
		// must check the result.
		if (controller instanceof PostcardFlow) 
		{
			return new ImageFileBrowser(controller);
		} 
		else if (controller instanceof PhotoalbumController) 
		{
			return new ImageBrowser(controller);
		}
		return null;
	}
}
