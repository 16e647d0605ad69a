/*
 * Shows a five-frame animation followed by a fixed thank-you message on a white background. The
 * constructor loads the frames and builds an AnimationTask bound to this canvas; run() puts the
 * canvas on screen and schedules that task on the canvas's timer. The task reaches back through
 * getTimer to cancel the timer and adds OK, whose command moves the controller to state 20.
 */
package com.bratatra.pixota.ui;

import java.io.IOException;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animated confirmation screen shown after a postcard has been sent.
 * The OK command is added once the animation has finished.
 */
public final class ConfirmationCanvas extends Canvas implements Runnable, CommandListener {

    private Image[] frames;
    private PostcardFlow controller;
    private Timer timer = new Timer();
    private AnimationTask animator;
    
    public ConfirmationCanvas(PostcardFlow c) {
        this.setTitle("Confirmation");
        this.setCommandListener(this);
        controller = c;
        frames = new Image[5];
        for (int i = 0; i < 5; i++) {
            try {
                // Loads the resources /Frame1.PNG to /Frame5.PNG; a frame that fails to load
                // leaves its slot null.
                frames[i] = Image.createImage("/Frame" + (i+1) + ".PNG");    
            } catch (IOException ex) {
                System.out.println("Animation image could not be loaded");
            }
            
        }
        
        animator = new AnimationTask(this, this, frames);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == Commands.okCommand) {
            controller.setState(20);
        }        
    }
    
    public void run() {
        controller.showDisplayable(this);
        // The first frame step runs at once, then every 300 ms; a TimerTask can be scheduled only
        // once, so run() is meant to be called a single time.
        timer.schedule(animator, 0, 300);
    }
    
    /**
     * Paints the current animation frame and the confirmation text.
     * 
     * @param g the Graphics of the canvas
     */
    protected void paint(Graphics g) {
        //background
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        //animation
        animator.drawFrame(g);
        //text
        g.setColor(0, 0, 0);
        Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(f);
        g.drawString("Thank you for using Postcards.", 0, 110, 0);
        g.drawString("Sending postcard was successful.", 0, 130, 0);        
    }
    
    Timer getTimer() {
        return timer;
    }
    
}
