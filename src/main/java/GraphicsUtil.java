/*
 * Provides shared fonts, one clock-seeded Random used across the game, and helpers that load
 * images and draw text or numbers from sprite strips. loadFrames slices a horizontal strip into
 * equal frames. drawText and drawNumber take such strips and pick a cell by character or digit;
 * drawNumber relies on CountingGameCanvas's screen size to restore the clip afterwards.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GraphicsUtil {

    public final static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public final static Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public final static Font largeFont = Font.getFont(Font.FACE_SYSTEM,  Font.STYLE_BOLD, Font.SIZE_LARGE);

    /**
     * Seeded once from the clock; Card draws from it for shuffling and for each card's display
     * variant.
     */
    public static final Random random = new Random(System.currentTimeMillis());
    
    /**
     * Returns null when the resource cannot be read, so callers must check the result, as
     * SplashCanvas does.
     */
    public static Image loadImage(String filepath) {
        Image img = null;
        try {
            img = Image.createImage(filepath);
        } catch (IOException io) {
            System.out.println(filepath + " not found!");
        }
        return img;
    }

    /**
     * Frame i is a transparent w by h image with the strip drawn at x = -w*i, so with w = 16 frame
     * 2 shows strip columns 32 to 47. On IOException the array keeps null entries.
     */
    public static Image[] loadFrames(String file, int w, int h, int numFrames) {
        Image[] out = new Image[numFrames];
        try {
            Image temp = Image.createImage(file);
            for (int i = 0; i < numFrames; i++) {
                out[i] = DirectUtils.createImage(w, h, 0); // Transparent fill
                out[i].getGraphics().drawImage(temp, -w * i, 0, Graphics.TOP | Graphics.LEFT);
            }
        }
        catch (IOException io) {
        }
        return out;
    }

    /**
     * Letters A to Z map to glyphs 0 to 25, and '!' '.' ',' to 26, 27, 28. A space, and any other
     * character below 'A', draws nothing but still advances the fixed 7-pixel pitch.
     */
    public static void drawText(String text, int x, int y, Image img[], Graphics g) {
        text = text.toUpperCase();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int index = -1;
            if (c == '!')
                index = 26;
            else if (c == '.')
                index = 27;
            else if (c == ',')
                index = 28;
            else
                index = (c != ' ') ? c - 'A' : -1;
            if (index >= 0)
                g.drawImage(img[index], x + 7 * i, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Clamps to the largest value that fits, e.g. digits 3 gives 10*10*10-1 = 999. It then draws
     * from the rightmost digit leftwards, clipping to one cell and shifting the strip left by
     * digit*cellWidth so only that digit shows. 42 with 3 digits draws "042". The image must hold
     * the ten digits 0 to 9 side by side.
     */
    public static void drawNumber(int number, int x, int y, Image img, Graphics g,
                           int digits) {
        int cellWidth = img.getWidth() / 10;
        int maxNumber = 10;
        for (int i = 1; i < digits; i++)
            maxNumber *= 10;
        maxNumber--;
        if (number > maxNumber)
            number = maxNumber;
        for (int i = 1; i <= digits; i++) {
            int digit = number % 10;
            number /= 10;
            g.setClip(x + cellWidth * (digits - i), y, cellWidth, img.getHeight());
            g.drawImage(img, x + cellWidth * (digits - i) - digit * cellWidth,
                    y, Graphics.TOP | Graphics.LEFT);
        }
        // Restores a full-screen clip so later drawing is not confined to the last digit cell.
        g.setClip(0, 0, CountingGameCanvas.screenWidth,
                  CountingGameCanvas.screenHeight);
    }
}
