/*
 * Shows a centred image on a white full-screen canvas and moves on by timer. In phase 0, after 3
 * seconds it swaps in the title image and starts another 3-second timer. In phase 1 it opens the
 * main menu when its timer fires. GameMIDlet starts it in phase 0 at launch and in phase 1 when
 * returning to the title.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends FullCanvas {

    private GameMIDlet midlet;
    private Timer timer;
    private Image image;
    /**
     * Read and changed by the timer thread as well as set by the constructor.
     */
    private int phase;

    public SplashCanvas(GameMIDlet midlet, int phase) {
        this.midlet = midlet;
        this.phase = phase;

        if (phase == 0)
            image = GraphicsUtil.loadImage("/funmobile.png");
        else
            image = GraphicsUtil.loadImage("/title.png");

        startSplashTimer();
    }

    public void paint(Graphics g) {
        //Paint a white background
        g.setColor(0xFFFFFF);
        // When loadImage returned null, only this white background is drawn.
        g.fillRect(0, 0, getWidth(), getHeight());

        //Paint the image in the center
        if (image != null)
            g.drawImage(image, (getWidth() - image.getWidth()) / 2,
                    (getHeight() - image.getHeight()) / 2,
                    Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Each call creates a new Timer with one task that fires once after 3000 ms.
     */
    public void startSplashTimer() {
        timer = new Timer();
        TimerTask t = new TimerTask() {
            public void run() {
                if( phase == 0) {
                    phase = 1;
                    // The first image is released before the title image loads, so both are not
                    // held at once.
                    image = null;
                    System.gc();
                    image = GraphicsUtil.loadImage("/title.png");

                    SplashCanvas.this.repaint();

                    // Ends this timer and schedules a second 3-second delay, this time in phase 1,
                    // which then leads to the menu.
                    timer.cancel();
                    startSplashTimer();
                }
                else {
                    timer.cancel();
                    midlet.showMenu();
                }
            }
        };

        timer.schedule(t, 3000);
    }
}
