/*
 * Starts the MIDlet twice with Use-Orientation set. The first start ticks: it checks that the
 * canvas is shown in portrait and waits up to 40 times 50 ms for state 5. With Portrait-First
 * added, the second start brings the canvas up in landscape mode.
 */
import static org.junit.Assert.*;
import javax.microedition.lcdui.Display;
import org.junit.Test;

public class StartTest
{
    @Test
    public void startShowsTheCanvasAndTicksIntoPlay() throws Exception
    {
        GameMIDlet midlet = Host.start( "Use-Orientation: true\n", true );
        assertSame( GameState.canvas, Display.getDisplay( midlet ).getCurrent() );
        assertFalse( GameCanvas.landscapeMode );
        for( int i = 0; i < 40 && GameState.currentState != 5; i++ )
        {
            Thread.sleep( 50 );
        }
        midlet.destroyApp( true );
        assertEquals( 5, GameState.currentState );
        // Portrait-First turns the rule round: the tall screen is now the rejected shape
        midlet = Host.start( "Use-Orientation: true\nPortrait-First: true\n", false );
        assertSame( GameState.canvas, Display.getDisplay( midlet ).getCurrent() );
        assertTrue( GameCanvas.landscapeMode );
    }
}
