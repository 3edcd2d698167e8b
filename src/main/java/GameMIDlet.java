/*
 * The start: reads the JAD settings, builds the canvas, joins it to GameState, shows it and ticks
 * it about 20 times a second.
 */
import java.util.Timer;
import java.util.TimerTask;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet
{
    private GameCanvas canvas;
    private Timer ticker;
    
    public final void startApp()
    {
        // A canvas already exists only when startApp has run before, so a later call just clears
        // the pause and asks for a full redraw instead of building everything again.
        if( canvas != null )
        {
            GameState.resumeGame();
            return;
        }
        // GameCanvas reads its two settings in its constructor, so they are set first.
        GameCanvas.useOrientation = isSet( "Use-Orientation" );
        GameCanvas.portraitFirst = isSet( "Portrait-First" );
        GameState.ignoreVisibility = isSet( "Ignore-Visibility" );
        GameState.stayAfterLink = isSet( "Stay-After-Link" );
        GameState.touchReleasesKeys = isSet( "Touch-Releases-Keys" );
        GameState.useBackBuffer = isSet( "Use-Back-Buffer" );
        canvas = new GameCanvas();
        GameState.midlet = this;
        GameState.canvas = canvas;
        // The size comes before layoutText, which breaks lines to screenWidth, and setScreenSize
        // creates the back buffer only if useBackBuffer has already been read.
        GameState.setScreenSize( canvas.getWidth(), canvas.getHeight() );
        // This gives state 4 a page and font to draw before the first tick or paint, with an empty
        // suffix.
        GameState.layoutText( GameState.rotateText, "", GameState.rotateFont );
        GameState.linkUrl = getAppProperty( "Link-URL" );
        canvas.addCommand( GameState.exitCommand );
        // The link command is offered only when the JAD has a Link-URL.
        if( GameState.linkUrl != null )
        {
            canvas.addCommand( GameState.linkCommand );
        }
        canvas.setCommandListener( canvas );
        Display.getDisplay( this ).setCurrent( canvas );
        ticker = new Timer();
        // The first run comes after 50 ms and then every 50 ms, so about 20 a second; each run
        // ticks the game and then asks for a repaint.
        ticker.schedule( new TimerTask()
        {
            public void run()
            {
                canvas.run();
                canvas.repaint();
            }
        }, 50, 50 );
    }
    
    
    private boolean isSet( String aName )
    {
        // Only the exact value "true" counts; a missing property gives null, which equals turns
        // into false.
        return "true".equals( getAppProperty( aName ) );
    }
    
    
    public final void pauseApp()
    {
        GameState.pauseGame( true );
    }
    
    
    public final void destroyApp( boolean unconditional )
    {
        if( ticker != null )
        {
            // The ticker is still null if the MIDlet is destroyed before startApp has run.
            ticker.cancel();
        }
    }
}
