package com.bratatra.pixota.ui;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A canvas that draws a splash screen image in the middle of the screen.
 */
public final class SplashScreenCanvas extends Canvas {

    public SplashScreenCanvas() {}
    
    protected void paint(Graphics g) {
        // White background with the splash image centered on it
        int width = getWidth();
        int height = getHeight();
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, width, height);
        Image logo = null;
        try {
            // The image is reloaded from the jar on every paint; a failure only logs and leaves
            // the white background.
            logo = Image.createImage("/splash.png");
        } catch (IOException ex) {
            System.out.println("[SplashScreenCanvas] paint(), IOException: " + ex);
        }
        if (logo != null) {
            // Anchoring at the centre point centres the image whatever its size.
            g.drawImage(logo, width / 2, height / 2, 
                    Graphics.HCENTER | Graphics.VCENTER);
        }
    }
    
}
