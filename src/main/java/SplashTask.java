/*
 * Drives the splash sequence from the Timer thread. Each tick adds 50 ms to a running total and,
 * once thresholds are crossed, moves the canvas from state 0 to 2 to 3, then stops the timer and
 * hands control to the MIDlet.
 */
import java.util.TimerTask;

public class SplashTask extends TimerTask {
    public SplashCanvas canvas = null;
    public int time;
    public SplashTask(final SplashCanvas canvas) {
        this.time = 0;
        this.canvas = canvas;
    }
    
    // Called every 50 ms; advances the splash screens by elapsed time.
    public void run() {
        this.time += 50;
        switch (this.canvas.state) {
            case 0: {
                // The total counts from start, so this is 20 ticks.
                if (this.time >= 1000) {
                    // paint holds the canvas lock, so it never sees state 0 with the logo gone.
                    synchronized (this.canvas) {
                        this.canvas.logoImage = null;
                        this.canvas.state = 2;
                    }
                    this.canvas.repaint();
                }
                break;
            }
            case 2: {
                // Also a running total, so the second image shows for about one more second after
                // the logo.
                if (this.time >= 2000) {
                    synchronized (this.canvas) {
                        this.canvas.logoImage = null;
                        this.canvas.cpImage = null;
                        this.canvas.state = 3;
                    }
                    this.canvas.repaint();
                }
                break;
            }
            case 3: {
                // Runs on the first tick after state 3 is set, so the loading text is requested
                // one tick before the game starts. startGame then runs on this timer thread.
                this.canvas.timer.cancel();
                this.canvas.task = null;
                this.canvas.timer = null;
                this.canvas.repaint();
                System.gc();
                this.canvas.midlet.startGame();
                break;
            }
        }
    }
}
