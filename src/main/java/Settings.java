/**
 * The player's settings. options[1] turns the phone's vibration on; the MIDlet sets it from the
 * JAD attribute "Vibration".
 */
public final class Settings {
    public static boolean[] options = new boolean[2];
}
