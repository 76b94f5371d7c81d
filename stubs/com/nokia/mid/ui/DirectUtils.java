/*
 * Stand-in for the Nokia UI API's DirectUtils, which only Nokia phones carry. Images are MIDP
 * mutable images, so they are opaque: the colour's alpha is not kept.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

    /**
     * A mutable width x height image filled with the colour, so callers can draw into it.
     */
    public static Image createImage(int width, int height, int argbColor) {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setColor(argbColor & 0xFFFFFF);
        g.fillRect(0, 0, width, height);
        return image;
    }

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
                g.setColor(argbColor & 0xFFFFFF);
                g.fillTriangle(x1, y1, x2, y2, x3, y3);
            }
        };
    }
}
