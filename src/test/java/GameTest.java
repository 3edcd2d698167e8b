/*
 * Each test starts the game through Host with a settings string, then drives the canvas, GameState
 * and ticks and checks the static state or the painted pixels. GameState and Stage fields are
 * static, so values such as scriptTimer and currentState carry over from one start to the next
 * within a test.
 */
import static org.junit.Assert.*;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The canvas's jobs, each through the started MIDlet's canvas and GameState.
 */
public class GameTest
{
    private static int right()
    {
        // The key code behind game action RIGHT, which GameState.tick turns into direction 1, a
        // move of 3 pixels a tick.
        return GameState.canvas.getKeyCode( Canvas.RIGHT );
    }
    
    
    /**
     * Rows of the painted screen that hold anything but black.
     */
    private static int inkRows( int[] aPixels, int w )
    {
        int rows = 0;
        // The pixel count divided by the width gives the number of rows; each row is counted once,
        // at its first non-black pixel.
        for( int y = 0; y < aPixels.length / w; y++ )
        {
            for( int x = 0; x < w; x++ )
            {
                if( aPixels[ y * w + x ] != 0 )
                {
                    rows++;
                    break;
                }
            }
        }
        return rows;
    }
    
    
    @Test
    public void hidingPausesAndShowingResumesUnlessIgnoreVisibility() throws Exception
    {
        Host.start( "", false );
        Host.play();
        int timer = GameState.scriptTimer;
        GameState.canvas.hideNotify();
        Host.ticks( 1 );
        assertEquals( timer, GameState.scriptTimer );
        GameState.canvas.showNotify();
        Host.ticks( 1 );
        assertEquals( timer + 1, GameState.scriptTimer );
        // There is no play call after this restart: the static state is still 5, and scriptTimer
        // goes on from timer + 1, so one tick that is not stopped gives timer + 2.
        Host.start( "Ignore-Visibility: true\n", false );
        GameState.canvas.hideNotify();
        Host.ticks( 1 );
        assertEquals( timer + 2, GameState.scriptTimer );
    }
    
    
    @Test
    public void keysMoveThePlayerButPressesAreDroppedInTheRejectedShape() throws Exception
    {
        Host.start( "Use-Orientation: true\n", false );
        Host.play();
        Stage.autoPlayDone = true;
        Sprite player = Stage.player;
        GameCanvas.landscapeMode = true;
        GameState.canvas.keyPressed( right() );
        GameCanvas.landscapeMode = false;
        Host.ticks( 1 );
        // The press made in the rejected shape was dropped, so the player is still at its start x
        // of 120; one tick with the key held then gives 120 + 3 = 123.
        assertEquals( 120, player.posX );
        GameState.canvas.keyPressed( right() );
        Host.ticks( 1 );
        assertEquals( 123, player.posX );
        GameCanvas.landscapeMode = true;
        GameState.canvas.keyReleased( right() );
        GameCanvas.landscapeMode = false;
        Host.ticks( 1 );
        assertEquals( 123, player.posX );
    }
    
    
    @Test
    public void theRejectedShapeStopsTicksFromState5Only() throws Exception
    {
        Host.start( "Use-Orientation: true\n", false );
        Host.play();
        assertEquals( 5, GameState.currentState );
        GameState.linkExitTimer = 5;
        GameCanvas.landscapeMode = true;
        Host.ticks( 1 );
        // In state 5 the rejected shape stops the whole tick, link countdown included; in state 4
        // the tick runs, counts 5 down to 4 and stays in state 4, because tick loads the stage
        // only when the shape is accepted.
        assertEquals( 5, GameState.linkExitTimer );
        GameState.currentState = 4;
        Host.ticks( 1 );
        assertEquals( 4, GameState.linkExitTimer );
        assertEquals( 4, GameState.currentState );
        // This clears the countdown so a later tick cannot destroy the MIDlet.
        GameState.linkExitTimer = 0;
    }
    
    
    @Test
    public void theRejectedShapeShowsTheRotateMessageOverBlack() throws Exception
    {
        Host.start( "Use-Orientation: true\n", false );
        Host.play();
        // With no screen motion the shift is 0, so the green fill starts at pixel 0.
        assertEquals( 0x4A7A3A, Host.paint( 176, 220 )[ 0 ] );
        GameCanvas.landscapeMode = true;
        int[] screen = Host.paint( 176, 220 );
        assertEquals( 0, screen[ 0 ] );
        assertTrue( inkRows( screen, 176 ) > 0 );
        Host.start( "Use-Orientation: true\nUse-Back-Buffer: true\n", false );
        GameState.canvas.sizeChanged( 220, 176 );
        // the first paint redraws the pending view; the message stays in the buffer from then on
        Host.paint( 220, 176 );
        screen = Host.paint( 220, 176 );
        assertEquals( 0, screen[ 0 ] );
        assertTrue( inkRows( screen, 220 ) > 0 );
    }
    
    
    @Test
    public void sizeChangesPauseInTheRejectedShapeAndLayOutTheRotateTextInState4() throws Exception
    {
        Host.start( "Use-Orientation: true\n", false );
        Host.play();
        int timer = GameState.scriptTimer;
        GameState.canvas.sizeChanged( 220, 176 );
        assertEquals( 220, GameState.screenWidth );
        GameState.tick();
        assertEquals( timer, GameState.scriptTimer );
        GameState.canvas.sizeChanged( 176, 220 );
        Host.ticks( 1 );
        assertEquals( timer + 1, GameState.scriptTimer );
        GameState.currentState = 4;
        // At 60 pixels wide the rotate text breaks into more lines, so the centred page inks more
        // rows than at 176.
        GameState.canvas.sizeChanged( 60, 220 );
        int narrow = inkRows( Host.paint( 60, 220 ), 60 );
        GameState.canvas.sizeChanged( 176, 220 );
        assertTrue( narrow > inkRows( Host.paint( 176, 220 ), 176 ) );
    }
    
    
    @Test
    public void touchReleasesTheHeldKeyWithTouchReleasesKeys() throws Exception
    {
        Host.start( "", false );
        Host.play();
        Stage.autoPlayDone = true;
        GameState.canvas.keyPressed( right() );
        GameState.canvas.pointerReleased( 0, 0 );
        Host.ticks( 1 );
        // Without Touch-Releases-Keys, the pointer release leaves the key held and one tick moves
        // 120 to 123.
        assertEquals( 123, Stage.player.posX );
        Host.start( "Touch-Releases-Keys: true\n", false );
        GameState.canvas.pointerReleased( 0, 0 );
        Host.ticks( 1 );
        assertEquals( 123, Stage.player.posX );
    }
    
    
    @Test
    public void exitAndTheLinkEndTheMIDlet() throws Exception
    {
        GameMIDlet midlet = Host.start( "", false );
        GameState.canvas.commandAction( GameState.exitCommand, GameState.canvas );
        // Exit calls destroyApp and notifyDestroyed, after which the MIDlet has no context.
        assertNull( MIDletBridge.getMIDletContext( midlet ) );
        midlet = Host.start( "Link-URL: http://localhost/\n", false );
        GameState.canvas.commandAction( GameState.linkCommand, GameState.canvas );
        assertNull( MIDletBridge.getMIDletContext( midlet ) );
        midlet = Host.start( "Link-URL: http://localhost/\nStay-After-Link: true\n", false );
        GameState.canvas.commandAction( GameState.linkCommand, GameState.canvas );
        // With Stay-After-Link the MIDlet is expected to stay through nine ticks and end on the
        // tenth, when the countdown reaches 0 and calls exit.
        Host.ticks( 9 );
        assertNotNull( MIDletBridge.getMIDletContext( midlet ) );
        Host.ticks( 1 );
        assertNull( MIDletBridge.getMIDletContext( midlet ) );
    }
}
