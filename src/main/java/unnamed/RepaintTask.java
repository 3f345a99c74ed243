/*
 * Timer task that repaints one rectangle of a canvas on every tick and counts the ticks; setClip,
 * run and getTicks share that state under the object's lock. setClip should come before
 * startTimer, since until then the rectangle is all zeros.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class RepaintTask extends TimerTask {
    private Timer timer = new Timer();
    private final Canvas canvas;
    private int ticks = 0;
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;

    RepaintTask(Canvas canvas) {
        this.canvas = canvas;
    }

    public final synchronized void setClip(int x, int y, int width, int height) {
        this.clipX = x;
        this.clipY = y;
        this.clipWidth = width;
        this.clipHeight = height;
    }

    // the arguments are ignored; the task always starts after 3 s and repeats every 100 ms
    public final synchronized void startTimer(int delay, int period) {
        this.timer.schedule(this, 3000, 100);
    }

    public final synchronized void stopTimer() {
        // Cancelling the Timer drops the scheduled task, and a TimerTask cannot be scheduled
        // again, so restarting needs a new RepaintTask.
        this.timer.cancel();
    }

    public final synchronized int getTicks() {
        return this.ticks;
    }

    public final boolean clipMatches(Graphics g) {
        return g.getClipX() == this.clipX
                && g.getClipY() == this.clipY
                && g.getClipWidth() == this.clipWidth
                && g.getClipHeight() == this.clipHeight;
    }

    public final synchronized void run() {
        ++this.ticks;
        this.canvas.repaint(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
    }
}
