/*
 * Steps through a sequence of images on a timer. Each run repaints the frame area of the canvas
 * and advances the index, and the canvas's paint calls drawFrame to draw the current frame at the
 * top-left corner. When the last index is reached, it cancels the owner's timer and adds the
 * shared OK command.
 */
package com.bratatra.pixota.ui;

import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class AnimationTask extends TimerTask {

    private Image[] frames;
    private int frameIndex;
    private int frameWidth;
    private int frameHeight;
    
    private Canvas canvas;
    private int drawX;    
    private int drawY;
    private final ConfirmationCanvas owner;
    
    public AnimationTask(final ConfirmationCanvas owner, Canvas c, Image[] images) {
        this.owner = owner;
        this.canvas = c;
        this.frames = images;
        if (images != null && images.length > 0) {
            this.frameWidth = images[0].getWidth();
            this.frameHeight = images[0].getHeight();
        }
    }
    
    /**
     * Draws the current image/frame
     */
    public void drawFrame(Graphics g) {
        // Both sizes stay 0 when the constructor got a null or empty array, so nothing is drawn.
        if (frameWidth == 0 || frameHeight == 0)
            return;
        
        g.drawImage(frames[frameIndex], drawX, drawY, 
                Graphics.LEFT | Graphics.TOP);
        
    }
    
    public void run() {        
        if (canvas.isShown()) {
            canvas.repaint(drawX, drawY, frameWidth, frameHeight);
        }
        
        frameIndex++;
        // With five frames, the fourth run raises the index to 4 and stops the timer.
        if (frameIndex >= frames.length - 1) {            
            owner.getTimer().cancel();
            // Don't show OK button on canvas until animation is over
            canvas.addCommand(Commands.okCommand);
        }       
    }
    
}
