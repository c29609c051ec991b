/*
 * Entry MIDlet: its constructor makes the splash canvas current, and the splash task later calls
 * startGame to build and start the game canvas. Failures while building the splash or starting the
 * game appear as an error alert that stays up until dismissed. The alert is reached through static
 * display and midlet references, which the constructor sets before anything can fail.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class san594 extends MIDlet
{
    private Thread loaderThread;
    public static final byte STATE_READY = 0; 
    public static final byte STATE_LOADING = 1; 
    public static final byte STATE_DONE = 2; 
    public static final byte STATE_EXIT = 3; 
    
    private GameCanvas game;
    
    static Display display;
    /**
     * Set in the constructor so the static showError can reach the Display.
     */
    static san594 midlet;
    
    public san594()
    {
    	loaderThread = null;
    	midlet = this;
    	
        display = Display.getDisplay( this );
        
        try {
            display.setCurrent( new SplashCanvas( this ) );
        }
        catch( Exception e )
        {
            showError( e.toString() + "\nError initialising." );
        }
    }	
    
    protected void pauseApp() {
    }
    
    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException
    {
    	notifyDestroyed();
    }
    
    /**
     * Nothing to do here: the first screen is already made current in the constructor.
     */
    protected void startApp() throws MIDletStateChangeException { }
    
    public static void showError( String error )
    {
        Alert alert = new Alert( "An exception has occured", error, null, AlertType.ERROR );
        alert.setTimeout( Alert.FOREVER );
        
        display.getDisplay( midlet ).setCurrent( alert );
    }   
    
    public void startGame() 
    {
        // start the game
        try
        {
            // The three steps run in order; an exception skips the rest and is reported in an
            // alert.
            game = new GameCanvas( display, this );
            game.startThread();
            game.clearScreen();
        }
        catch( Exception e )
        {
            e.printStackTrace();
            showError( e.toString() + "\nError starting game" );
        }
    }
}
