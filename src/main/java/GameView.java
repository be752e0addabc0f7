/*
 * A full-screen canvas whose own thread ticks every 100 ms: it stamps the time, starts the first
 * stage and then the second once the first is done, updates both stages, and moves the floating
 * sprites, dropping those that leave the screen. After each tick it asks for a repaint. tick and
 * paint are both synchronized on the view, so a paint never runs halfway through a tick. first and
 * second must be set before the thread starts, because tick reads them straight away.
 */
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The battle view. Its thread ticks both stages, plays the first stage's round and then the
 * second's, moves the floating sprites and repaints; paint draws the current stage, shaken while
 * a shake lasts, with the floating sprites over it.
 */
public final class GameView extends Canvas implements Runnable {
    private static final int TICK = 100;

    public int width;
    public int groundY;
    public int sceneX;
    public long time;
    Stage first;
    Stage second;
    Vector sprites = new Vector();
    private long shakeEnd;
    private int ticks;

    public GameView() {
        setFullScreenMode(true);
        this.width = getWidth();
        // The ground lies three quarters of the way down: a height of 320 gives 240.
        this.groundY = getHeight() * 3 / 4;
        this.sceneX = this.width >> 1;
    }

    /**
     * Measured from the time of the last tick, not the live clock: time 1000 and ms 300 shake
     * until 1300.
     */
    public void shake(int ms) {
        this.shakeEnd = this.time + ms;
    }

    public void addSprite(Sprite sprite) {
        this.sprites.addElement(sprite);
    }

    public void run() {
        while (true) {
            tick();
            repaint();
            try {
                Thread.sleep(TICK);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private synchronized void tick() {
        this.time = System.currentTimeMillis();
        this.ticks++;
        if (!this.first.started) {
            this.first.start();
        } else if (this.first.done && !this.second.started) {
            this.second.start();
        }
        this.first.update();
        this.second.update();
        // Walking backwards keeps the next index valid after a removeElementAt.
        for (int i = this.sprites.size() - 1; i >= 0; i--) {
            Sprite sprite = (Sprite) this.sprites.elementAt(i);
            if (sprite.floating && !sprite.move(this.width, getHeight())) {
                this.sprites.removeElementAt(i);
            }
        }
    }

    protected synchronized void paint(Graphics g) {
        int offset = 0;
        if (this.time < this.shakeEnd) {
            // The offset flips with the tick count's parity, and the vertical shift is half of it
            // (2 gives 1, -2 gives -1).
            offset = (this.ticks & 1) == 0 ? 2 : -2;
        }
        (this.second.started ? this.second : this.first).paint(g, offset, offset >> 1);
        for (int i = 0; i < this.sprites.size(); i++) {
            ((Sprite) this.sprites.elementAt(i)).paint(g);
        }
    }
}
