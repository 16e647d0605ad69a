/*
 * Converts between an image's packed ARGB pixels and a flat byte array with four bytes per pixel
 * in blue, green, red, alpha order; toArgbInts undoes toRgbaBytes.
 */
package com.bratatra.pixota.ui;

import javax.microedition.lcdui.Image;

public final class PixelConverter {

    /**
     * Converts the image's ARGB pixels to bytes in blue, green, red, alpha order.
     */
    public static byte[] toRgbaBytes(Image image) {
        int [] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        // Pixels are read row by row, so pixel (x, y) starts at byte 4 * (y * width + x); for
        // example, 0x80FF0000 becomes 0x00, 0x00, 0xFF, 0x80.
        byte [] bytes = new byte[image.getWidth() * image.getHeight() * 4];
        for (int i = 0, m = 0; i < pixels.length; i++, m+=4) {
            int p = pixels[i];            
            int a = (p & 0xff000000) >> 24;
            int r = (p & 0xff0000) >> 16;
            int g = (p & 0xff00) >> 8;
            int b = (p & 0xff);
            bytes[m]   = (byte) b; // blue
            bytes[m+1] = (byte) g; // green
            bytes[m+2] = (byte) r; // red
            bytes[m+3] = (byte) a; // alpha
        }
        
        return bytes;
    }
    
    public static int[] toArgbInts(byte[] imagePixRead) {
        // Leftover bytes past a multiple of four are ignored.
        int [] colorPix = new int[imagePixRead.length / 4];
        for (int i = 0, m = 0; i < colorPix.length; i++, m+=4) {
            int blue    = imagePixRead[m];
            int green   = imagePixRead[m + 1];
            int red     = imagePixRead[m + 2];
            int alpha   = imagePixRead[m + 3];
            // Java bytes are signed, so a stored 0xFF reads as -1 and is lifted to 255 before
            // shifting.
            if (alpha < 0) alpha   = 256 + alpha;
            if (red < 0) red     = 256 + red;
            if (green < 0) green = 256 + green;
            if (blue < 0) blue  = 256 + blue;
            colorPix[i] = (alpha << 24) + (red << 16) + (green << 8) + (blue);
        }
        
        return colorPix;
    }
    
}
