/*
 * Checks script commands on stage 0 against the static Stage and GameState that every test shares.
 * One MIDlet is started once with its ticks stopped, and each test begins with the stage freshly
 * loaded and scroll limits off. Commands with an immediate effect go through run and are asserted
 * as soon as it returns. Commands that span ticks replace scene 0's steps and end with the marker,
 * and the test ticks by hand: the tick on which slot 1 disappears shows when the step before the
 * marker finished.
 */
import static org.junit.Assert.*;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The script's jobs on stage 0, each step run by ScriptParser as Stage's runner calls it.
 */
public class ScriptTest
{
    /**
     * A step: the command byte, then each value as a byte ('b') or a short ('s') by aLayout.
     */
    private static byte[] step( int aCommand, String aLayout, int... aValues ) throws Exception
    {
        // DataOutputStream writes big-endian, a short as two bytes, so step(8, "s", 1) gives the
        // bytes 8, 0, 1. Any layout letter but 'b' writes a short, and aLayout must be at least as
        // long as aValues or charAt throws.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream( bytes );
        dos.writeByte( aCommand );
        for( int i = 0; i < aValues.length; i++ )
        {
            if( aLayout.charAt( i ) == 'b' ) dos.writeByte( aValues[ i ] );
            else dos.writeShort( aValues[ i ] );
        }
        return bytes.toByteArray();
    }
    
    
    private static ScriptParser run( int aCommand, String aLayout, int... aValues ) throws Exception
    {
        // The single step is the whole script, and the assertions that follow rely on its effect
        // being in place once the constructor returns.
        return new ScriptParser( step( aCommand, aLayout, aValues ), 0, 0 );
    }
    
    
    /**
     * Hides scene slot 1: a step that shows when the script got past the steps before it.
     */
    private static byte[] marker() throws Exception
    {
        return step( 8, "s", 1 );
    }
    
    
    @BeforeClass
    public static void start() throws Exception
    {
        Host.start( "", false );
    }
    
    
    @Before
    public void play()
    {
        // With no steps, scene 0 runs nothing, so only the commands a test issues change the
        // stage.
        Host.play();
        Stage.limitsEnabled = false;
    }
    
    
    @Test
    public void scrollLimitsKeepTheCameraInsideAndTheResetFreesIt() throws Exception
    {
        // 2000 scales to 240 pixels, as in the move test, so the right and bottom stops are 240
        // less the 176 by 220 view. Going back, the camera stops at 0 although the left limit is
        // -50, and this holds even though the @Before step set limitsEnabled false.
        run( 0, "ssss", -50, 0, 2000, 2000 );
        Stage.scrollBy( 1000, 1000 );
        assertEquals( 240 - 176, Stage.cameraX );
        assertEquals( 240 - 220, Stage.cameraY );
        Stage.scrollBy( -1000, -1000 );
        assertEquals( 0, Stage.cameraX );
        // After the reset the map bounds the camera: 40 and 32 tiles of 12 pixels, less the view.
        run( 1, "" );
        Stage.scrollBy( 1000, 1000 );
        assertEquals( 40 * 12 - 176, Stage.cameraX );
        assertEquals( 32 * 12 - 220, Stage.cameraY );
    }
    
    
    @Test
    public void moveSpriteAbsolutelyOrWalkToTheTargetTile() throws Exception
    {
        Sprite player = Stage.player;
        // Sprite 0 is the player, and absolute mode places it at once: 500 and 600 land on 60 and
        // 72 pixels.
        run( 2, "bsss", 1, 0, 500, 600 );
        assertEquals( 60, player.posX );
        assertEquals( 72, player.posY );
        // from tile 10 to tile 20 at 4 pixels a tick
        Host.play( step( 2, "bsssss", 0, 0, 2000, 1000, 8, 0 ), marker() );
        player = Stage.player;
        // The walk step holds the script for 30 ticks, leaving slot 1 shown. On the 31st the
        // player stands at 240 facing 1, and the marker has run.
        Host.ticks( 30 );
        assertTrue( Stage.sprites[ 1 ].visible );
        Host.ticks( 1 );
        assertEquals( 240, player.posX );
        assertEquals( 1, player.direction );
        assertFalse( Stage.sprites[ 1 ].visible );
    }
    
    
    @Test
    public void finishAutoplayHandsThePlayerToTheKeysAndTheCameraFollows() throws Exception
    {
        Stage.autoPlayDone = false;
        // While autoplay is not done, the held key leaves the player at 120 for this tick.
        GameState.canvas.keyPressed( GameState.canvas.getKeyCode( Canvas.DOWN ) );
        Host.ticks( 1 );
        assertEquals( 120, Stage.player.posY );
        run( 3, "s", 0 );
        Host.ticks( 1 );
        // The key is released only after the tick, so it is down while the player moves 3 pixels.
        // Releasing it keeps later tests on the shared canvas from inheriting a held key.
        GameState.canvas.keyReleased( GameState.canvas.getKeyCode( Canvas.DOWN ) );
        assertEquals( 123, Stage.player.posY );
        assertEquals( 2, Stage.player.direction );
        assertEquals( 123 - 110, Stage.cameraY );
    }
    
    
    @Test
    public void viewportJumpsWithEaseOrArrivesAfterItsTime() throws Exception
    {
        // with ease, to a point: the view's middle lands on it
        run( 4, "bbss", 1, 0, 2500, 2000 );
        // 2500 and 2000 give the point 300, 240; subtracting half the view, 88 and 110, gives the
        // camera.
        assertEquals( 300 - 88, Stage.cameraX );
        assertEquals( 240 - 110, Stage.cameraY );
        // timed, to scene slot 1 at 300, 180: arrives 10 ticks after the step's first
        Host.play( step( 4, "bsbs", 0, 10, 2, 1 ), marker() );
        Host.ticks( 10 );
        assertTrue( Stage.cameraX > 0 && Stage.cameraX < 300 - 88 );
        assertTrue( Stage.sprites[ 1 ].visible );
        Host.ticks( 1 );
        assertEquals( 300 - 88, Stage.cameraX );
        assertEquals( 180 - 110, Stage.cameraY );
        assertFalse( Stage.sprites[ 1 ].visible );
    }
    
    
    @Test
    public void addSpriteAtAPointOrOnAScreenEdgeFoundByItsNumber() throws Exception
    {
        // Added sprites are found by the id in their second value: the direction and hide steps
        // reach ids 101 and 100. dynamicSprites keeps them in the order they were added.
        run( 5, "bsbss", 1, 100, 1, 500, 600 );
        run( 5, "bsbss", 2, 101, 2, 1, 10 );
        run( 6, "sb", 101, 3 );
        run( 8, "s", 100 );
        // no added sprite has id 102: the frame step finds none and changes none
        run( 19, "sbb", 102, 0, 1 );
        Sprite point = ( Sprite )Stage.dynamicSprites.elementAt( 0 );
        Sprite edge = ( Sprite )Stage.dynamicSprites.elementAt( 1 );
        assertEquals( 60, point.posX );
        assertEquals( 72, point.posY );
        assertFalse( point.visible );
        assertEquals( 176, edge.posX );
        assertEquals( 10, edge.posY );
        assertEquals( 3, edge.direction );
        assertFalse( edge.flipped );
    }
    
    
    @Test
    public void spriteCommandsTakeEffectAndAFrozenSpriteStays() throws Exception
    {
        Sprite s = Stage.sprites[ 1 ];
        run( 6, "sb", 1, 3 );
        assertEquals( 3, s.direction );
        run( 8, "s", 1 );
        assertFalse( s.visible );
        run( 7, "s", 1 );
        assertTrue( s.visible );
        run( 14, "s", 1 );
        assertTrue( s.aiPaused );
        run( 15, "s", 1 );
        assertFalse( s.aiPaused );
        // type 1 has two frames: at speed 2 the frame turns every second tick
        run( 13, "sb", 1, 2 );
        Host.ticks( 2 );
        assertEquals( 1, s.frame );
        run( 19, "sbb", 1, 0, 1 );
        Host.ticks( 2 );
        assertEquals( 0, s.frame );
        assertTrue( s.flipped );
        run( 13, "sb", 1, 1 );
        // Speed 1 and one pixel a tick make the freeze visible. After step 9 a tick changes
        // neither position nor frame. After step 10 the same tick moves x from 300 to 301 and
        // turns the frame.
        s.setVelocity( 1, 0 );
        run( 9, "s", 1 );
        Host.ticks( 1 );
        assertEquals( 300, s.posX );
        assertEquals( 0, s.frame );
        run( 10, "s", 1 );
        Host.ticks( 1 );
        assertEquals( 301, s.posX );
        assertEquals( 1, s.frame );
    }
    
    
    @Test
    public void screenMotionShiftsTheViewAndBackAndEndsOnArrival() throws Exception
    {
        // angle 1 of the 220 high screen in 16 time units, 4 frames: 13 pixels in 4 ticks
        Host.play( step( 16, "bsss", 0, 4, 1, 16 ), marker(), step( 16, "bs", 1, 4 ), step( 7, "s", 1 ) );
        Host.ticks( 4 );
        int[] screen = Host.paint( 176, 220 );
        // Row 12 is still black above the shifted view and row 13 holds the first stage pixel, so
        // the view moved 13 rows down in 4 ticks.
        assertEquals( 0, screen[ 12 * 176 ] );
        assertEquals( 0x4A7A3A, screen[ 13 * 176 ] );
        assertTrue( Stage.sprites[ 1 ].visible );
        Host.ticks( 1 );
        // The marker runs one tick after arrival. The back motion then takes 4 more ticks to bring
        // the stage colour to the top row, and step 7 shows slot 1 again.
        assertFalse( Stage.sprites[ 1 ].visible );
        Host.ticks( 4 );
        assertEquals( 0x4A7A3A, Host.paint( 176, 220 )[ 0 ] );
        Host.ticks( 1 );
        assertTrue( Stage.sprites[ 1 ].visible );
    }
    
    
    @Test
    public void menuTextShowsTheTablesStringAndKeysPageThroughAndCloseIt() throws Exception
    {
        Host.play( step( 18, "s", 0 ), marker() );
        Host.ticks( 1 );
        assertTrue( Stage.menuTextActive );
        // the box, three quarters down the screen, holds the text in white
        int[] screen = Host.paint( 176, 220 );
        assertEquals( 0x000080, screen[ 165 * 176 ] );
        int text = 0;
        for( int i = 165 * 176; i < screen.length; i++ )
        {
            if( screen[ i ] == 0xFFFFFF ) text++;
        }
        assertTrue( text > 0 );
        int presses = 0;
        // Each FIRE press pages on without a tick. The cap of 10 ends the loop if the text never
        // closes, and needing 2 or more presses shows that the string spans pages.
        while( Stage.menuTextActive && presses < 10 )
        {
            GameState.canvas.keyPressed( GameState.canvas.getKeyCode( Canvas.FIRE ) );
            presses++;
        }
        assertTrue( presses >= 2 );
        // The script waits on the text, so the marker runs only on the tick after it closes.
        assertTrue( Stage.sprites[ 1 ].visible );
        Host.ticks( 1 );
        assertFalse( Stage.sprites[ 1 ].visible );
    }
    
    
    @Test
    public void buildingsHideObjectsAndBackgroundSpeed() throws Exception
    {
        run( 23, "b", 0 );
        assertTrue( Stage.buildingsHidden );
        run( 25, "" );
        assertTrue( Stage.player.visible );
        assertFalse( Stage.sprites[ 1 ].visible );
        run( 26, "bbb", 1, 50, -50 );
        assertEquals( 88, Stage.bgSpeedX );
        assertEquals( 110, Stage.bgSpeedY );
    }
    
    
    @Test
    public void theScriptGoesOnPastStepsThatOnlyRecordValues() throws Exception
    {
        // This script has an empty step, steps of commands 11 to 24, and a five-value step 26.
        // None of them stops the script for good, so the marker hides slot 1 on the eighth tick.
        Host.play( step( 11, "" ), step( 12, "" ), step( 17, "s", 5 ), step( 20, "sb", 1, 1 ), step( 21, "ss", 1, 5 ), step( 22, "" ), step( 24, "s", 5 ), new byte[ 0 ], step( 26, "bbbbb", 0, 1, 1, 2, 2 ), step( 4, "bb", 1, 1 ), marker() );
        Host.ticks( 7 );
        assertTrue( Stage.sprites[ 1 ].visible );
        Host.ticks( 1 );
        assertFalse( Stage.sprites[ 1 ].visible );
    }
}
