/*
 * Builds the single cGame when the MIDlet is created; startApp shows it and runs it on its own
 * thread, and pauseApp does nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet implements iConstantsDevice {
    public static cGame s_oGame;

    public GameMidlet() {
        s_oGame = new cGame(this);
    }

    public final void startApp() {
        // The null check keeps repeated startApp calls from starting a second thread; destroyApp
        // clears this field.
        if (s_oThread == null) {
            s_oDisplay = Display.getDisplay(this);
            s_oDisplay.setCurrent(s_oGame);

            s_oThread = new Thread(s_oGame);
            s_oThread.start();
        }
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean af_bUnconditional) {
        s_oThread = null;
    }

    public static Display s_oDisplay;

    private static Thread s_oThread;
}
