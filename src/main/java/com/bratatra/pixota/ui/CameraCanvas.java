/*
 * Shows a live camera viewfinder and turns one snapshot into the postcard picture. startCamera
 * must run first: it creates and starts a capture Player and keeps its VideoControl. The Capture
 * command or the fire key starts a thread that executes run(), which takes a JPEG snapshot, passes
 * the bytes to the controller, switches to the picture state and releases the player. Back
 * releases the player instead and moves the controller to state 20. A device-specific system
 * property chooses the capture locator, the title and the snapshot size.
 */
package com.bratatra.pixota.ui;

import com.bratatra.pixota.util.LogConfig;
import com.bratatra.pixota.util.Logger;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class CameraCanvas extends Canvas implements Runnable, CommandListener {

    private Logger logger;
    private PostcardFlow controller;
    private final Command captureCommand = new Command("Capture", Command.OK, 1);
    
    private Player player;
    private VideoControl videoControl;
    
    public CameraCanvas(PostcardFlow c) {
        controller = c;
        logger = Logger.getLogger("CaptureForm");
        logger.setConfig(LogConfig.level);

        if (System.getProperty("com.sonyericsson.imei") == null)
            this.setTitle("Camera capture");
       
        this.addCommand(captureCommand);
        this.addCommand(Commands.backCommand);
        this.setCommandListener(this);        
    }

    public void startCamera() {
        try {
            // The video locator is used when the property is present, and the image locator
            // otherwise.
            if (System.getProperty("com.sonyericsson.imei") != null) {
                player = Manager.createPlayer("capture://video");
            } else {
                player = Manager.createPlayer("capture://image");
            }
            player.realize();

            // The control may be absent; the player then starts without a viewfinder.
            videoControl = (VideoControl) ((Controllable)player).getControl("VideoControl");
            if (videoControl != null) {
                videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
                // One way to try to display full screen
                try {
                    videoControl.setDisplayFullScreen(true);
                } catch (MediaException e) {
                    // Fall back to a fixed-size viewfinder centered on screen
                    int displayWidth = this.getWidth();
                    int displayHeight = this.getHeight(); 
                    // On a 240x320 screen, the 160x120 view is placed at (40, 100).
                    videoControl.setDisplaySize(160, 120);
                    videoControl.setDisplayLocation((displayWidth - 160)/2, 
                                                    (displayHeight - 120)/2);
                }                
                videoControl.setVisible(true);
            }
            player.start();
        } catch (IOException ioe) {
            logger.error("startCamera(), IOException: " + ioe);
        } catch (MediaException me) {
            logger.error("startCamera(), MediaException: " + me);
        }
    }
    
    private void startCaptureThread() {
        // Capture on a separate thread so event dispatching isn't blocked
        new Thread(this).start();
    }
    
    /**
     * Synchronized so that overlapping capture requests never use the player at the same time.
     */
    public synchronized void run() {
        // A second capture finds the player already released.
        if (videoControl == null) return;
        videoControl.setVisible(false);
        byte[] rawimage = null;
        try {
            if (System.getProperty("com.sonyericsson.imei") != null) {
                // Both requests ask for JPEG; if the device rejects the parameters, the
                // MediaException leads to the default-settings retry below.
                rawimage = videoControl.getSnapshot("encoding=jpeg&width=480&height=640");
            } else {
                rawimage = videoControl.getSnapshot("encoding=jpeg&width=320&height=240");
            }
        } catch (MediaException e) {
            logger.error("run(), MediaException: " + e);
            // In some devices we can only use default settings...
            try {
                rawimage = videoControl.getSnapshot(null);
            } catch (Exception ex) {
                logger.error("run(), 2nd capture, Exception: " + ex);
            }
        } catch (SecurityException e) {
            // Camera access was denied; let the MIDlet notify the user
            logger.error("run(), SecurityException: " + e);
            controller.getMIDlet().showCameraDenied();
            return;            
        }
        // If both snapshot attempts failed, rawimage is still null here and is passed on as is.
        controller.setPicture(rawimage);
        controller.setState(PostcardFlow.SHOW_PICTURE);
        // Closing the player and dropping both references releases its resources before a later
        // startCamera call.
        player.close();
        videoControl = null;
        player = null;
    }    

    public void commandAction(Command c, Displayable d) {
        if (c == captureCommand) {
            startCaptureThread();
        } else if (c == Commands.backCommand) {
            // The player is null if startCamera failed before creating it or if a capture already
            // released it.
            if (player != null) player.close();
            videoControl = null;
            player = null;
            System.gc();
            controller.setState(20);
        }
    }
    
    protected void paint(Graphics g) {
        // Intentionally not used
    }
    
    /**
     * Only FIRE is mapped; other keys are ignored.
     */
    protected void keyPressed(int keyCode) {
        int gameAction = getGameAction(keyCode);
        switch (gameAction) {
            case FIRE:
                commandAction(captureCommand, this);
                break;
        }        
    }
    
}
