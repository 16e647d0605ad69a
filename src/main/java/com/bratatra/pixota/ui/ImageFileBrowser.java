/*
 * Lists image files and folders using the base browser's thumbnail list. The framing, placeholder
 * and thumbnail hooks return the given or fixed images unchanged. Selecting a folder entry or "UP"
 * changes directory and redraws the listing. Selecting a file hands its file URL to the controller
 * and switches to the picture view.
 */
package com.bratatra.pixota.ui;

import com.bratatra.pixota.util.LogConfig;
import com.bratatra.pixota.util.Logger;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class ImageFileBrowser extends AbstractImageBrowser implements CommandListener {

	public ImageFileBrowser(Controller pcModel) {
		super(pcModel);
		this.logger = Logger.getLogger("PostcardImageBrowser");
		this.logger.setLevel(LogConfig.BROWSER_LEVEL);
	}

	public Image frameImage(Image img, String filename) {
		return img;
	}

	public Image getPlaceholder(final String path) {
			return waitIcon;
	}
		
	public Image getThumbnail(final String path) {
		return defaultImage;
	}

	public void prepareView() {
		thumbnailList.addCommand(imageViewCommand);
		thumbnailList.addCommand(Commands.selectEndCommand);
	}
	
	public void commandAction(Command c, Displayable d) {
		// The image loader is stopped before any command is handled, including commands from other
		// displayables.
		stopImageLoader();
		if (d == thumbnailList) {
			if (c == Commands.selectEndCommand || c == Commands.selectCommand || c == List.SELECT_COMMAND) {
				final PhotoItem i = thumbnailList.getItem(thumbnailList.getSelectedIndex());
				final String selectedName = i.getName();
				
				// Runs the directory change or state switch on a new thread, so the command
				// callback returns at once.
				new Thread() {
					public void run() {
						// Names ending in "/" and the entry "UP" count as directories. The page
						// index is reset first so the new directory opens on its first page.
						if (selectedName.endsWith("/") || selectedName.equals("UP")) {
							pageIndex = 0;
							changeDirectory(selectedName);
							showDirectory();
						} else {
							thumbnailList = null;
							String fullPath = "file:///" + currentPath + selectedName;
							context.setSelectedFile(fullPath);
							context.setState(PostcardFlow.SHOW_PICTURE);
						} 
					}
				}.start();
			} else if (c == Commands.backEndCommand || c == goUpCommand && currentPath.equals("/")) {
				// Back, or go-up while already at the root "/", leaves the browser for controller
				// state 20.
				context.setState(20);
							
			}
		}
		// Every command is also passed to the base class, after any handling above.
		super.commandAction(c, d);
	} 

}
