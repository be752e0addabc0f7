import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Starts the battle scene. The JAD gives each side as "role,score before,score after" in the
 * attributes Stage-1 and Stage-2, and turns vibration on with "Vibration: on".
 */
public final class BattleMIDlet extends MIDlet {

    protected void startApp() throws MIDletStateChangeException {
        Settings.options[1] = "on".equals(getAppProperty("Vibration"));
        Display display = Display.getDisplay(this);
        try {
            display.setCurrent(play(getAppProperty("Stage-1"), getAppProperty("Stage-2"), display));
        } catch (Exception e) {
            e.printStackTrace();
            throw new MIDletStateChangeException(e.toString());
        }
    }

    /**
     * Joins the two sides into a new view and starts its tick loop.
     */
    GameView play(String side1, String side2, Display display) throws Exception {
        GameView view = new GameView();
        int[] values1 = parse(side1);
        int[] values2 = parse(side2);
        Stage first = new Stage(view, new LevelInfo((byte) values1[0], values1[1]), null, display);
        Stage second = new Stage(view, new LevelInfo((byte) values2[0], values2[1]), first, display);
        first.opponent = second;
        first.score = (byte) values1[2];
        second.score = (byte) values2[2];
        view.first = first;
        view.second = second;
        new Thread(view).start();
        return view;
    }

    /**
     * "role,score before,score after" as three numbers.
     */
    private static int[] parse(String side) {
        int[] values = new int[3];
        int start = 0;
        for (int i = 0; i < 3; i++) {
            int end = side.indexOf(',', start);
            if (end < 0) {
                end = side.length();
            }
            values[i] = Integer.parseInt(side.substring(start, end).trim());
            start = end + 1;
        }
        return values;
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
