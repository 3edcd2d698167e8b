/*
 * Test helper: starts the real MIDlet in MicroEmulator's Headless host with the given JAD settings
 * and waits until it shows its canvas.
 */
import java.io.File;
import java.io.FileWriter;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

final class Host
{
    /**
     * Without aTicking the ticks are stopped (destroyApp does that), so that a test ticks by hand.
     */
    static GameMIDlet start( String aSettings, boolean aTicking ) throws Exception
    {
        File jad = File.createTempFile( "game", ".jad" );
        jad.deleteOnExit();
        FileWriter writer = new FileWriter( jad );
        writer.write( "MIDlet-1: Game, , GameMIDlet\nMIDlet-Name: Game\nMIDlet-Vendor: Game\nMIDlet-Version: 1.0.0\n" + aSettings );
        writer.close();
        Headless.main( new String[]{ "--appclassloader", "system", "GameMIDlet", "--propertiesjad", jad.getPath() } );
        GameMIDlet midlet = ( GameMIDlet )MIDletBridge.getCurrentMIDlet();
        if( !aTicking )
        {
            midlet.destroyApp( true );
        }
        for( int i = 0; i < 100 && Display.getDisplay( midlet ).getCurrent() == null; i++ )
        {
            Thread.sleep( 50 );
        }
        // the MIDlet started before it in this JVM paused the shared GameState as it was hidden
        GameState.pauseGame( false );
        return midlet;
    }
    
    
    /**
     * From state 4, one tick loads stage 0 and starts its scene 0, whose steps are then replaced by
     * aSteps.
     */
    static void play( byte[]... aSteps )
    {
        GameState.currentState = 4;
        GameState.canvas.run();
        Stage.sceneSteps[ 0 ] = aSteps;
    }
    
    
    static void ticks( int aCount )
    {
        for( int i = 0; i < aCount; i++ )
        {
            GameState.canvas.run();
        }
    }
    
    
    /**
     * The canvas painted onto a w x h image, as the image's pixels.
     */
    static int[] paint( int w, int h )
    {
        Image screen = Image.createImage( w, h );
        GameState.canvas.paint( screen.getGraphics() );
        int[] pixels = new int[ w * h ];
        screen.getRGB( pixels, 0, w, 0, 0, w, h );
        for( int i = 0; i < pixels.length; i++ )
        {
            pixels[ i ] &= 0xFFFFFF;
        }
        return pixels;
    }
}
