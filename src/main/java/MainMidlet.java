/*
 * Hosts the game under the MIDlet lifecycle: the constructor builds the game object, startApp
 * shows it and runs it on its own thread, and pauseApp passes the pause on to it through
 * hideNotify.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

public class MainMidlet extends MIDlet implements MessageListener
{

    public static cGame   s_oGame = null;
    public static Display    s_oDisplay = null;
    private static Thread gameThread;

    public void notifyIncomingMessage(MessageConnection conn) {
    }
    
    public MainMidlet()
    {
        s_oGame	= new cGame( this );
        
    }

   

    public final void destroyApp(boolean flag)
    {   
        gameThread = null;
    }

    public final void pauseApp()
    {
        s_oGame.hideNotify();
    }

    public final void startApp()
    {
        // The null check makes a repeated startApp, such as after a pause, reuse the running
        // thread instead of starting a second one.
        if( gameThread == null )
        {
            s_oDisplay = Display.getDisplay(this);            
            s_oDisplay.setCurrent( s_oGame );
            
            // The same game object is both the current screen and the Runnable that the thread
            // executes.
            gameThread	= new Thread( s_oGame );
            gameThread.start();
        }
    }
}
