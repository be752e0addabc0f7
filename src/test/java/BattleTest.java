/*
 * Boots MicroEmulator headless once for the class, with the project's JAD and a device that counts
 * vibrate calls, and keeps the MIDlet's view. Each test then makes fresh views through midlet.play
 * and watches them from the test thread. It paints them into offscreen images and counts pixels of
 * known colours per screen half. Before each test, every view made so far must have finished, so
 * earlier threads no longer change the shared vibration count.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Starts the MIDlet in MicroEmulator, headless, with the project's JAD, and plays rounds through
 * the views that the MIDlet joins. The colours are those of the placeholder art.
 */
public class BattleTest {
    static final int SKY = 0x1bbcff, CLOUD = 0xf5f5f5, BACKDROP = 0x558b2f;
    static final int BOBING = 0x8b1a1a, SHISHESHOU = 0x1a237e, XIAOGUO2 = 0xffd600;
    static final int[] ROLES = {0, 1, 2, 3, 4, 5, 6, 7, 8, 10};
    /**
     * Indexed by role id, not by position in ROLES, so the entry at 9 is never read through ROLES.
     */
    static final int[] BODIES = {BOBING, 0x6a1b9a, 0x37474f, 0x795548, 0x9e9e9e, SHISHESHOU, 0xad1457, 0x2e7d32, 0x4e342e, 0, 0xc62828};

    static BattleMIDlet midlet;
    static Display display;
    /**
     * Holds every view made in this class, the MIDlet's own first, so that quiet() can wait on all
     * of them.
     */
    static final Vector views = new Vector();
    /**
     * Volatile because it is written by whatever thread asks for vibration and read by the test
     * thread.
     */
    static volatile int vibrations;

    /** The large phone, counting the vibrations it is asked for. */
    public static class CountingPhone extends J2SEDevice {
        public void init(EmulatorContext context) {
            init(context, "org/microemu/device/large/device.xml");
        }

        public boolean vibrate(int ms) {
            vibrations++;
            return true;
        }
    }

    @BeforeClass
    public static void startPhone() throws Exception {
        // Loading the MIDlet through the system class loader lets the cast below and the
        // package-private field reads use the test's own classes.
        Headless.main(new String[] {"--device", "BattleTest$CountingPhone", "--appclassloader", "system",
            "--propertiesjad", "src/main/jad/Program.jad", "BattleMIDlet"});
        midlet = (BattleMIDlet) MIDletBridge.getCurrentMIDlet();
        display = Display.getDisplay(midlet);
        // The MIDlet starts asynchronously, so the view is polled for rather than read at once.
        waitFor("the MIDlet's view", 5000, () -> display.getCurrent() instanceof GameView);
        views.addElement(display.getCurrent());
    }

    /** Lets earlier views finish their rounds, so that what a test sees is its own view's doing. */
    @Before
    public void quiet() throws Exception {
        waitFor("earlier rounds", 30000, () -> {
            for (int i = 0; i < views.size(); i++) {
                if (!((GameView) views.elementAt(i)).second.done) {
                    return false;
                }
            }
            return true;
        });
    }

    @Test
    public void startsTheSceneFromTheJad() {
        GameView view = (GameView) display.getCurrent();
        // Set by startApp only when the JAD says "Vibration: on".
        assertTrue("Vibration: on", Settings.options[1]);
        int[] screen = paint(view);
        int half = view.sceneX;
        assertTrue(count(screen, view, SKY, 0, view.width) > 0);
        assertTrue(count(screen, view, CLOUD, 0, view.width) > 0);
        assertTrue(count(screen, view, BACKDROP, 0, view.width) > 0);
        assertTrue("role 0 on the left", count(screen, view, BOBING, 0, half) > 0);
        assertTrue("role 5 on the right", count(screen, view, SHISHESHOU, half, view.width) > 0);
    }

    @Test
    public void firstStageAttacksAndTheOpponentsChangeRises() throws Exception {
        // Left side role 0 goes from 20 to 17, a change of -3; right side role 5 goes from 10 to
        // 15, a change of +5.
        final GameView view = play("0,20,17", "5,10,15");
        // Taken before the attack, so a shift of the backdrop's edge can be read as a shake.
        int idleEdge = backdropEdge(paint(view), view);
        final Vector bodies = new Vector();
        final boolean[] seen = new boolean[2];
        vibrations = 0;
        waitFor("the first stage's attack", 10000, () -> {
            int[] screen = paint(view);
            // Frames are sampled only while state is 2, and the wait ends at state 4.
            if (view.first.state == 2) {
                // Each distinct pixel count of the body colour stands for a different frame, so
                // three counts mean at least three frames.
                Integer body = Integer.valueOf(count(screen, view, BOBING, 0, view.sceneX));
                if (!bodies.contains(body)) {
                    bodies.addElement(body);
                }
                seen[0] |= count(screen, view, XIAOGUO2, view.sceneX, view.width) > 0;
                seen[1] |= backdropEdge(screen, view) != idleEdge;
            }
            return view.first.state == 4;
        });
        assertTrue("the body animates", bodies.size() >= 3);
        assertTrue("the effect plays on the opponent", seen[0]);
        assertTrue("the screen shakes", seen[1]);
        assertTrue("the phone vibrates", vibrations > 0);
        // Once the shake is over, the backdrop must be back where it stood at rest.
        assertEquals(idleEdge, backdropEdge(paint(view), view));
        assertRises(view, "+5", view.sceneX + 66 + 10);
    }

    @Test
    public void secondStageAnswersAndTheFirstsChangeRises() throws Exception {
        final GameView view = play("0,20,17", "5,10,15");
        final boolean[] seen = new boolean[1];
        waitFor("the second stage's attack", 15000, () -> {
            int[] screen = paint(view);
            if (view.second.state == 2) {
                seen[0] |= count(screen, view, XIAOGUO2, 0, view.sceneX) > 0;
            }
            return view.second.state == 4;
        });
        assertTrue("the effect plays on the first stage", seen[0]);
        // -3 is 17 − 20, shown over the left body.
        assertRises(view, "-3", view.sceneX - 66 - 5);
        // After the rising text has gone, two paints 300 ms apart must still differ, which only
        // the scrolling clouds can cause.
        waitFor("the risen text to leave", 15000, () -> view.second.done && view.sprites.isEmpty());
        int[] before = paint(view);
        Thread.sleep(300);
        int[] after = paint(view);
        assertTrue(count(after, view, SHISHESHOU, view.sceneX, view.width) > 0);
        assertTrue("the clouds still scroll", !java.util.Arrays.equals(before, after));
    }

    /** Every role plays on either side, beside itself and beside another, and shows a change of 0. */
    @Test
    public void everyRolePlaysOnEitherSide() throws Exception {
        final Vector pairs = new Vector();
        for (int i = 0; i < ROLES.length; i++) {
            int role = ROLES[i];
            // Scores 9 to 9 give a change of 0 for both sides.
            GameView same = play(role + ",9,9", role + ",9,9");
            // Before the round, the left body mirrors the right one across the scene's centre.
            int[] screen;
            // Holding the view's lock stops tick from moving the frame while it is forced to 0.
            // The stage is painted with no shake offset and no sprites.
            synchronized (same) {
                same.first.frame = 0;
                screen = paintStage(same, same.first);
            }
            // A pixel at x has the body colour exactly when its mirror does: with a width of 240,
            // x = 10 pairs with 229.
            for (int y = 0; y < same.getHeight(); y++) {
                for (int x = 0; x < same.width; x++) {
                    assertEquals("role " + role + " at " + x + "," + y,
                        color(screen, same, x, y) == BODIES[role], color(screen, same, same.width - 1 - x, y) == BODIES[role]);
                }
            }
            pairs.addElement(same);
            // The partner is the next role, wrapping from 10 back to 0.
            pairs.addElement(play(role + ",9,9", ROLES[(i + 1) % ROLES.length] + ",9,9"));
        }
        final Vector texts = new Vector();
        // Each poll records every sprite text that is on screen, and the wait ends only when every
        // view's second stage is done.
        waitFor("every round", 30000, () -> {
            boolean done = true;
            for (int i = 0; i < pairs.size(); i++) {
                GameView view = (GameView) pairs.elementAt(i);
                paint(view);
                synchronized (view) {
                    for (int j = 0; j < view.sprites.size(); j++) {
                        texts.addElement(((Sprite) view.sprites.elementAt(j)).text);
                    }
                }
                done &= view.second.done;
            }
            return done;
        });
        // A change of 0 must appear as a bare "0", with no sign.
        assertTrue(texts.contains("0") && !texts.contains("+0") && !texts.contains("-0"));
    }

    /** Role 5 on the left keeps its mirrored pose at the fifth step of its attack, as at the first. */
    @Test
    public void roleFiveFacesItsOpponentThroughItsAttack() throws Exception {
        GameView view = play("5,10,10", "0,10,10");
        // The lock keeps tick off the frame between the two paints, and the frame is put back
        // afterwards.
        synchronized (view) {
            byte frame = view.first.frame;
            view.first.frame = 0;
            int[] first = paintStage(view, view.first);
            view.first.frame = 4;
            int[] fifth = paintStage(view, view.first);
            view.first.frame = frame;
            assertTrue(java.util.Arrays.equals(first, fifth));
        }
    }

    static GameView play(String side1, String side2) throws Exception {
        GameView view = midlet.play(side1, side2, display);
        // Recorded so that the next test's quiet() waits for this round too.
        views.addElement(view);
        return view;
    }

    /** The text shows at the body's x, on the side given, and rises. */
    static void assertRises(GameView view, String text, int x) throws Exception {
        Sprite sprite = null;
        // Searched under the view's lock because tick removes sprites. If the text occurs twice,
        // the last match wins.
        synchronized (view) {
            for (int i = 0; i < view.sprites.size(); i++) {
                if (text.equals(((Sprite) view.sprites.elementAt(i)).text)) {
                    sprite = (Sprite) view.sprites.elementAt(i);
                }
            }
        }
        assertTrue(text + " shows", sprite != null);
        assertEquals(text + " stands over its body", x, sprite.x);
        int y = sprite.y;
        // 300 ms is about three ticks, enough for a rising sprite's y to drop.
        Thread.sleep(300);
        assertTrue(text + " rises", sprite.y < y);
    }

    static int[] paint(GameView view) {
        Image image = Image.createImage(view.width, view.getHeight());
        // Calls paint directly on an offscreen image; paint's own lock keeps it apart from tick.
        view.paint(image.getGraphics());
        return pixels(image);
    }

    static int[] paintStage(GameView view, Stage stage) {
        Image image = Image.createImage(view.width, view.getHeight());
        stage.paint(image.getGraphics(), 0, 0);
        return pixels(image);
    }

    static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    static int color(int[] screen, GameView view, int x, int y) {
        // Pixels are row-major, so (x, y) sits at y * width + x. The mask drops the alpha byte.
        return screen[y * view.width + x] & 0xffffff;
    }

    /**
     * Counts over every row, and over the columns from fromX up to, but not including, toX.
     */
    static int count(int[] screen, GameView view, int rgb, int fromX, int toX) {
        int n = 0;
        for (int y = 0; y < view.getHeight(); y++) {
            for (int x = fromX; x < toX; x++) {
                n += color(screen, view, x, y) == rgb ? 1 : 0;
            }
        }
        return n;
    }

    /** The backdrop's left edge, on a row below both bodies. */
    static int backdropEdge(int[] screen, GameView view) {
        for (int x = 0; x < view.width; x++) {
            // Five pixels above groundY, a row that lies below both bodies.
            if (color(screen, view, x, view.groundY - 5) == BACKDROP) {
                return x;
            }
        }
        return -1;
    }

    static void waitFor(String what, long ms, BooleanSupplier until) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // The condition is checked before the deadline, so a condition that comes true late still
        // passes. Polls every 30 ms.
        while (!until.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(30);
        }
    }
}
