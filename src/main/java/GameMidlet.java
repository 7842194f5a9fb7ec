import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts. It creates the one Level canvas on the first startApp and keeps
 * it in canvas; Level runs the game from there.
 */
public final class GameMidlet extends MIDlet {
    public static Level canvas;

    /**
     * MIDP calls startApp again after each pause; the null check keeps the one Level.
     */
    public void startApp() {
        if (canvas == null) {
            canvas = new Level(this);
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }
}
