/*
 * Shows a timed full-screen splash: a logo on white, then a second image on black, then a loading
 * message. A SplashTask on its own Timer advances the byte state that paint switches on. The
 * constructor loads both images and prepares the two WAV players before the timer starts, so the
 * first 50 ms tick finds everything in place. paint and the task share the state and image fields
 * under the canvas lock, and the task drops each image once its screen has passed.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SplashCanvas extends FullCanvas
{
    /**
     * Screen selector read by paint: 0 shows the logo, 2 the second image and 3 the loading text,
     * and any other value paints nothing. Only SplashTask changes it after construction.
     */
    public byte state;
    public Image placeholderImage;
    public Image logoImage;
    public Image cpImage;
    public san594 midlet;
    /**
     * Static, so the prepared players stay reachable through the class after the canvas is
     * dropped.
     */
    public static Player fightPlayer;
    public static Player effectPlayer;
    public Timer timer;
    public SplashTask task;
    /**
     * Screen size is read once in the constructor and reused by every paint.
     */
    public short width;
    public short height;
    public short spare1;
    public short spare2;

    public SplashCanvas(final san594 midlet) throws Exception {
        super();
        this.midlet = midlet;
        this.state = 0;
        this.logoImage = Image.createImage("/monternet.png");
        this.cpImage = Image.createImage("/cp.png");
        this.loadSounds();
        this.height = (short)this.getHeight();
        this.width = (short)this.getWidth();
        this.timer = new Timer();
        this.task = new SplashTask(this);
        // The first tick comes after 50 ms and then every 50 ms; the task's elapsed-time total
        // assumes this period.
        this.timer.schedule(this.task, 50L, 50L);
        this.repaint();
    }
    
    public synchronized void paint(final Graphics g) {
        switch (this.state) {
            case 0: {
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, this.width, this.height);
                // The subtraction binds before the shift, so a 100-pixel logo on a 176-pixel
                // screen lands at x = 38, centred.
                g.drawImage(this.logoImage, this.width - this.logoImage.getWidth() >> 1, this.height - this.logoImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 2: {
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, this.width, this.height);
                g.drawImage(this.cpImage, this.width - this.cpImage.getWidth() >> 1, this.height - this.cpImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 3: {
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, this.width, this.height);
                g.setColor(255, 255, 255);
                // The text's top edge sits at mid-height and the text is centred across the
                // screen.
                g.drawString("\u52a0\u8f7d\u4e2d\u2026", this.width >> 1, this.height >> 1, Graphics.TOP | Graphics.HCENTER);
                g.setColor(0, 0, 0);
                break;
            }
        }
    }
    
    /**
     * Creates, realizes and prefetches both players so later playback has no load delay. Any
     * failure is only printed, and players not yet reached keep their previous values.
     */
    public void loadSounds() {
        InputStream fightIS = null;
        InputStream effectIS = null;
        try {
            fightIS = this.getClass().getResourceAsStream("/Fight43.wav");
            effectIS = this.getClass().getResourceAsStream("/d081.wav");
            fightPlayer = Manager.createPlayer(fightIS, "audio/x-wav");
            fightPlayer.realize();
            fightPlayer.prefetch();
            effectPlayer = Manager.createPlayer(effectIS, "audio/x-wav");
            effectPlayer.realize();
            effectPlayer.prefetch();
            System.gc();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // closed whether or not a player could be made from them
            try {
                fightIS.close();
                effectIS.close();
            }
            catch (Exception e) {
            }
        }
    }
}
