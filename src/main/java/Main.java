import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main
extends MIDlet {
    public static cGame s_oGame;
    public static Display s_oDisplay;
    private static Thread gameThread;

    public Main() {
        s_oGame = new cGame(this);
    }

    public final void destroyApp(boolean unconditional) {
        // Clearing the thread reference lets a later startApp create and start a fresh game
        // thread; the running thread itself is not stopped here.
        gameThread = null;
    }

    public final void pauseApp() {
        // Pausing forwards to the game's hideNotify so the game reacts as if hidden.
        s_oGame.hideNotify();
    }

    public final void startApp() {
        // Only set up the display and start the game loop on the first start, not on resume
        if (gameThread == null) {
            s_oDisplay = Display.getDisplay(this);
            s_oDisplay.setCurrent(s_oGame);
            gameThread = new Thread(s_oGame);
            gameThread.start();
        }
    }
}
