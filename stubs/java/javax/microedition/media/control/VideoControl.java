/*
 * Stand-in for the JSR-135 VideoControl interface, which the MIDP jar on Maven Central lacks: the
 * constant and methods CameraCanvas calls. The camera source is not offered, so nothing
 * implements it here.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {
	int USE_DIRECT_VIDEO = 1;

	Object initDisplayMode(int mode, Object arg);

	void setDisplayLocation(int x, int y);

	void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;

	void setDisplaySize(int width, int height) throws MediaException;

	void setVisible(boolean visible);

	byte[] getSnapshot(String imageType) throws MediaException;
}
