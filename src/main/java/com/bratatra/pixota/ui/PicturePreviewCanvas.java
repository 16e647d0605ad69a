/*
 * Shows a picture preview inside a frame, with the frame rotated to the screen's orientation and
 * scaled to the screen. A background ImageLoader reads the file and builds a scaled preview, then
 * asks the controller to show this canvas. In mode 1 the frame comes from the selected theme, and
 * commands lead on to composing the message or choosing a theme. In mode 2 there is no theme and a
 * fixed placeholder is used as the preview. Commands clear the painting flag, so nothing is drawn
 * while the controller moves to another screen.
 */
package com.bratatra.pixota.ui;

import com.bratatra.pixota.util.LogConfig;
import com.bratatra.pixota.util.Logger;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class PicturePreviewCanvas extends Canvas implements CommandListener {
	private boolean rotated = false;
	/**
	 * The screen id taken from the controller at construction; it selects the mode 1 or mode 2
	 * behaviour.
	 */
	private int mode;
	private Image frameImage;
	private Image previewImage;
	private Controller navigator;
	private final Command themesCommand = new Command("Themes", Command.SCREEN, 2);
	private String imagePath;			// image to be loaded
	
	private byte[] imageData;
	private String themeName = "No Theme";
	/**
	 * Kept so that the inner loader can pass this canvas to the controller, since "this" there
	 * would refer to the loader.
	 */
	private Canvas ownCanvas = this;
	
	private int imageX = 0;
	private int imageY = 0;
	
	/**
	 * Cleared by every command and set again by loadPicture and the themes command.
	 */
	private boolean painting = true;
	private Logger logger;

	public PicturePreviewCanvas(Controller navigator) {
		setTitle("Show Picture");
		this.navigator = navigator;
		mode = navigator.getScreenId();
		
		// debug
		logger = Logger.getLogger("PicturePreviewCanvas");
		logger.setLevel(LogConfig.PREVIEW_LEVEL);
		// end debug
		
		logger.debug("Constructor(), width="+this.getWidth());
		logger.debug("Constructor(), height="+this.getHeight());
		// A portrait screen turns rotated on, and the frame is then turned 90 degrees before
		// scaling.
		if (this.getWidth() < this.getHeight())
			rotated = true;
		else
			rotated = false;	
		
		// mode 1 offers the theme selection
		if (mode == 1) {
			addCommand(Commands.okCommand);
			addCommand(Commands.okEndCommand);
			addCommand(themesCommand);
			
		}
		addCommand(Commands.backCommand);
		setCommandListener(this);
	}
	
	protected void paint(Graphics g) {
		if (painting==false)
			return;
		
		int width = this.getWidth();
		int height = this.getHeight();
		
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, width, height);
		
		try {	
			// The frame is rebuilt on every paint and set back to null after drawing, so only the
			// scaled copy is held during the paint.
			if (mode == 1)
				applyTheme(themeName);
			else if (mode == 2)
				frameImage = null;
			
			// Without a theme frame, the bundled default frame resource is used.
			if (frameImage == null) {
				try { 
					frameImage = Image.createImage("/no_theme_frame.PNG");
				} catch(IOException e) { 
						logger.error("paint(), IOException: "+e);
				}
				imageX = 0;	
				imageY = 0;
			}
			
			if (rotated) {
				Image t = frameImage;
				Image result = Image.createImage(t.getHeight(), t.getWidth());
				Graphics gt = result.getGraphics();
				gt.drawRegion(t, 0, 0, t.getWidth(), t.getHeight(), Sprite.TRANS_ROT90, 0, 0, Graphics.LEFT|Graphics.TOP);
				frameImage = result;
			}
		
			// Scales the frame to the full canvas size, so it always covers the screen.
			frameImage = org.kobjects.lcdui.ScaleImage.scaleImage(frameImage, width, height);
		
			g.drawImage(frameImage, 0, 0, Graphics.LEFT|Graphics.TOP);
			frameImage = null;
		} catch (OutOfMemoryError oome) {
			logger.error("paint(), OOME #1");
		}
		
		try {
		
			// ---- PREVIEW PICTURE ---------------------------------------------------------------------------
			int posY = this.getHeight()/2;
			if (loadingSkipped) {
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				int lineHeight = g.getFont().getHeight();
				g.setColor(0, 0, 0);
				g.drawString("Loading preview", 40, 20+lineHeight*2, 0);
				g.drawString("image was skipped.", 40, 20+lineHeight*3, 0);
				
				posY = 20 + lineHeight*5;
			} else if (previewImage != null) {
				// Centres the preview. For example, a 100x80 preview on a 240x320 screen goes at
				// (70, 120).
				imageX = (width-previewImage.getWidth())/2;
				imageY = (height-previewImage.getHeight())/2;
				
				g.drawImage(previewImage, imageX, imageY, 0);
				return;
			} else if (frameImage==null) {
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				int lineHeight = g.getFont().getHeight();
				g.setColor(0, 0, 0);
				g.drawString("Preview picture could not ", 20, 20, 0);
				g.drawString("be loaded because of big ", 20, 20+lineHeight, 0);
				g.drawString("picture size.", 20, 20+lineHeight*2, 0);
				g.drawString("This does not affect ", 20, 20+lineHeight*3, 0);
				g.drawString("sending negatively.", 20, 20+lineHeight*4, 0);
				
				posY = 20 + lineHeight*5;
			}
			
			// Display standard image error
			try {
				// The error image goes below any message text, or at mid-height when no message
				// was drawn.
				g.drawImage(Image.createImage("/imgerror.PNG"), this.getWidth()/2, posY, Graphics.HCENTER|Graphics.TOP);
			} catch (IOException e) {
				logger.error("Standard error image could not be loaded!");
			}
		} catch(OutOfMemoryError oome) {
			logger.error("paint(), OOME #2");
		}
	}
	
	/**
	 * Every command first turns off painting. In mode 1, Back goes to PICK_MEMORY or IMAGE_CAPTURE
	 * depending on the controller flags, and stays put for any other flag value.
	 */
	public void commandAction(Command c, Displayable d) {
		painting = false;
		if (mode == 1) {
			if ((c == Commands.okCommand)||(c == Commands.okEndCommand)) {
				navigator.setState(PostcardFlow.COMPOSE_MESSAGE);
				return;
			} else if (c == themesCommand) {
				painting = true;
				navigator.setState(PostcardFlow.SELECT_THEME);
				return;
			} else if (c == Commands.backCommand) {
				// Going back drops the picture data so the memory can be reclaimed.
				previewImage = null;
				imageData = null;
				frameImage = null;
				// Flag values other than 40 or 41 leave the state unchanged.
				if (navigator.getFlags() == 40) 
					navigator.setState(PostcardFlow.PICK_MEMORY);
				else if (navigator.getFlags() == 41) 
					navigator.setState(PostcardFlow.IMAGE_CAPTURE);
				return;
			}
		} else if (mode == 2) {
			if (c == Commands.backCommand) {
				previewImage = null;
				imageData = null;
				frameImage = null;
				System.gc();
				navigator.setState(11);
			}
		}
	}

	/**
	 * Clears the old data and the last preview's skip before the background load starts, so paint
	 * never shows the previous picture in the meantime.
	 */
	public void loadPicture(String imagePath) {
		painting = true;
		loadingSkipped = false;
		this.imageData = null;
		this.previewImage = null;
		this.imagePath = imagePath;
		startLoader();
	}
	
	/**
	 * Dropping the old preview keeps the new bytes from being shown with a stale image.
	 */
	public void setImageData(byte[] imageData) {
		this.previewImage = null;
		this.imageData = imageData;
	}
	
	public void applyTheme(String themeId) {
		themeName = themeId;
		PostcardFlow navigator = (PostcardFlow)this.navigator;
		Vector themeVector = navigator.getModel().getThemes(navigator.getPostcardId());
		
		int vectorSize = themeVector.size();

		// Every entry whose second field matches is decoded from Base64 in its fifth field, so the
		// last match wins.
		for (int i=0; i<vectorSize; i++) {
			String[] themeData = (String[])themeVector.elementAt(i);
			if (themeData[1].equals(themeId)) {
				byte[] b = org.kobjects.base64.Base64.decode(themeData[4]);
				frameImage = Image.createImage(b, 0, b.length);
			}
		}
		
		
		// Theme "1" clears the frame, which makes paint use the default frame. Theme "4" replaces
		// it with a small solid-orange image.
		if (themeId.equals("1")) {
			frameImage = null;
		} else if (themeId.equals("4")) {
			frameImage = Image.createImage(25,20);
			Graphics g = frameImage.getGraphics();
			g.setColor(244, 124, 31);
			g.fillRect(0, 0, this.getWidth(), this.getHeight());
		}
	}
	
	
	// picture loading ****************************************
	
	private volatile boolean loadingSkipped = false;
	
	protected void startLoader() {
		// Each call creates a new loader, and skipLoading stops only the latest one.
		loader = new ImageLoader();
		Thread t = new Thread(loader);
		t.start();
	}
	
	protected void skipLoading() {
		loadingSkipped = true;
		// The loader is told not to show the canvas, and it is shown here instead with the skip
		// message.
		loader.stopLoading();
		navigator.showDisplayable(ownCanvas);
	}
	
	private ImageLoader loader;
	
	private class ImageLoader implements Runnable {
		private volatile boolean loading = true;
		
		public void run() {
			
			// Mode 2 loads no file; a plain orange placeholder is used as the preview.
			if (mode == 2) {
				previewImage = Image.createImage(25,20);
				Graphics g = previewImage.getGraphics();
				g.setColor(244, 124, 31);
				g.fillRect(0, 0, getWidth(), getHeight());
				if (loading == true)
					navigator.showDisplayable(ownCanvas);
				return;
			}
			
			try {
				ThumbnailMaker tm = new ThumbnailMaker();
				setImageData(tm.loadPictureWithoutChecks(imagePath));
				// The loading flag is passed in as well, so scaling can see whether loading was
				// stopped.
				previewImage = tm.createScaledImage(imageData, loading);

				// The canvas is shown only if loading was not stopped meanwhile.
				if (loading == true)
					navigator.showDisplayable(ownCanvas);
			} catch (IOException e) {
				logger.error("ImageLoader, IOException: "+e);
			} catch (OutOfMemoryError oome) {
				logger.error("ImageLoader, OOME");
			}
		}
			
		public void stopLoading() {
			loading = false;
		}
	}
}
