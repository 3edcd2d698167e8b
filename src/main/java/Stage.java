/*
 * The static stage: the map, its sprites and scenes, the camera and its limits, the screen motion,
 * the script runner and the painting. Coordinates are pixels; the map is in tiles of 12 pixels.
 */
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public final class Stage
{
    public static int mapWidth;
    public static int mapHeight;
    public static Sprite[] sprites;
    public static Sprite player;
    /**
     * Each scene's row of sprite slots, indexes into sprites.
     */
    public static int[][] sceneSprites;
    /**
     * Each scene's script steps.
     */
    public static byte[][][] sceneSteps;
    /**
     * Sprites added by the script, null until the first.
     */
    public static Vector dynamicSprites;
    /**
     * The top left of the view.
     */
    public static int cameraX;
    public static int cameraY;
    public static boolean limitsEnabled;
    public static boolean limitsLocked;
    public static int limitLeft;
    public static int limitTop;
    public static int limitRight;
    public static int limitBottom;
    /**
     * Set once the intro is over and the player is under the keys.
     */
    public static boolean autoPlayDone;
    public static boolean menuTextActive;
    public static boolean buildingsHidden;
    public static int bgSpeedX;
    public static int bgSpeedY;
    /**
     * Where a timed viewport step takes the camera, and the scriptTimer value it arrives at.
     */
    public static int targetX;
    public static int targetY;
    public static int viewportTime;
    /**
     * The vertical shift of the view, in 1/256 pixel: type 0 goes from 0 towards motionDistance,
     * type 1 back towards 0, motionStep a tick.
     */
    public static boolean motionActive;
    public static int motionDistance;
    public static int motionStep;
    private static int motionOffset;
    private static byte motionType;
    private static int mapIndex;
    private static int sceneIndex;
    private static int stepIndex;
    /**
     * The open step, null when none.
     */
    private static ScriptParser step;
    
    /**
     * Reads resource "/map" + aMapIndex; the README gives its layout.
     */
    public static void load( int aMapIndex )
    {
        mapIndex = aMapIndex;
        try
        {
            DataInputStream dis = new DataInputStream( Stage.class.getResourceAsStream( "/map" + aMapIndex ) );
            mapWidth = dis.readShort();
            mapHeight = dis.readShort();
            GameState.frameCounts = new int[ dis.readByte() ];
            for( int i = 0; i < GameState.frameCounts.length; i++ )
            {
                GameState.frameCounts[ i ] = dis.readByte();
            }
            sprites = new Sprite[ dis.readShort() ];
            for( int i = 0; i < sprites.length; i++ )
            {
                sprites[ i ] = new Sprite( dis.readByte(), ( dis.readShort() * 12 ) / 100, ( dis.readShort() * 12 ) / 100, i );
                sprites[ i ].visible = dis.readBoolean();
            }
            player = sprites[ dis.readShort() ];
            sceneSprites = new int[ dis.readByte() ][];
            sceneSteps = new byte[ sceneSprites.length ][][];
            for( int scene = 0; scene < sceneSprites.length; scene++ )
            {
                sceneSprites[ scene ] = new int[ dis.readByte() ];
                for( int i = 0; i < sceneSprites[ scene ].length; i++ )
                {
                    sceneSprites[ scene ][ i ] = dis.readShort();
                }
                sceneSteps[ scene ] = new byte[ dis.readShort() ][];
                for( int i = 0; i < sceneSteps[ scene ].length; i++ )
                {
                    sceneSteps[ scene ][ i ] = new byte[ dis.readShort() ];
                    dis.readFully( sceneSteps[ scene ][ i ] );
                }
            }
            dis.close();
        }
        catch( Exception e )
        {
        }
        dynamicSprites = null;
        cameraX = 0;
        cameraY = 0;
    }
    
    
    public static void startScene( int aSceneIndex )
    {
        sceneIndex = aSceneIndex;
        stepIndex = 0;
        step = null;
    }
    
    
    /**
     * Runs the script, then moves each sprite that isn't frozen by its velocity and steps its
     * animation, and moves the screen motion on.
     */
    public static void tick()
    {
        while( step == null || stepOver() )
        {
            if( stepIndex >= sceneSteps[ sceneIndex ].length )
            {
                step = null;
                break;
            }
            step = new ScriptParser( sceneSteps[ sceneIndex ][ stepIndex++ ], mapIndex, sceneIndex );
            if( step.stepDone != 1 ) break;
            step = null;
        }
        for( int i = 0; i < sprites.length; i++ )
        {
            moveSprite( sprites[ i ] );
        }
        for( int i = 0; dynamicSprites != null && i < dynamicSprites.size(); i++ )
        {
            moveSprite( ( Sprite )dynamicSprites.elementAt( i ) );
        }
        if( motionActive && motionType == 0 )
        {
            motionOffset = Math.min( motionOffset + motionStep, motionDistance );
            motionActive = motionOffset < motionDistance;
        }
        else if( motionActive )
        {
            motionOffset = Math.max( motionOffset - motionStep, 0 );
            motionActive = motionOffset > 0;
        }
    }
    
    
    /**
     * Carries the open step on by a tick and tells whether it is over.
     */
    private static boolean stepOver()
    {
        switch( step.commandType )
        {
            case 2:
            {
                // each moving axis stops once the sprite's tile reaches the target on it
                Sprite s = step.currentSprite;
                if( s.velocityX > 0 ? s.posX / 12 >= step.operands[ 0 ] : s.posX / 12 <= step.operands[ 0 ] )
                {
                    s.velocityX = 0;
                }
                if( s.velocityY > 0 ? s.posY / 12 >= step.operands[ 1 ] : s.posY / 12 <= step.operands[ 1 ] )
                {
                    s.velocityY = 0;
                }
                return s.velocityX == 0 && s.velocityY == 0;
            }
            case 4:
                if( player.waitForViewport )
                {
                    // arrives when scriptTimer reaches viewportTime
                    int ticksLeft = Math.max( 1, viewportTime - GameState.scriptTimer + 1 );
                    scrollBy( ( targetX - cameraX ) / ticksLeft, ( targetY - cameraY ) / ticksLeft );
                    player.waitForViewport = ticksLeft > 1;
                    return ticksLeft == 1;
                }
                return true;
            case 16:
                return !motionActive;
            case 18:
                return !menuTextActive;
        }
        return true;
    }
    
    
    private static void moveSprite( Sprite s )
    {
        if( s.frozen ) return;
        s.posX += s.velocityX;
        s.posY += s.velocityY;
        if( !s.frameHeld && ++s.animTicks >= s.animSpeed )
        {
            s.animTicks = 0;
            s.frame = ( s.frame + 1 ) % GameState.frameCounts[ s.typeId ];
        }
    }
    
    
    /**
     * Moves the camera, kept inside the map and, while limitsEnabled, inside the limits.
     */
    public static void scrollBy( int dx, int dy )
    {
        // ScriptParser keeps the limits inside the map
        int left = limitsEnabled ? limitLeft : 0;
        int top = limitsEnabled ? limitTop : 0;
        int right = ( limitsEnabled ? limitRight : mapWidth * 12 ) - GameState.screenWidth;
        int bottom = ( limitsEnabled ? limitBottom : mapHeight * 12 ) - GameState.screenHeight;
        cameraX = Math.max( left, Math.min( right, cameraX + dx ) );
        cameraY = Math.max( top, Math.min( bottom, cameraY + dy ) );
    }
    
    
    /**
     * Scrolls so that the sprite sits at the view offset, within the same bounds as scrollBy.
     */
    public static void focusOn( Sprite aSprite )
    {
        scrollBy( aSprite.posX - GameState.viewOffsetX - cameraX, aSprite.posY - GameState.viewOffsetY - cameraY );
    }
    
    
    public static void hideObjects()
    {
        for( int i = 0; i < sprites.length; i++ )
        {
            if( sprites[ i ] != player )
            {
                sprites[ i ].visible = false;
            }
        }
    }
    
    
    public static Sprite createSprite( int aTypeId, int x, int y, int aId )
    {
        return new Sprite( aTypeId, x, y, aId );
    }
    
    
    public static void startScreenMotion( byte aType )
    {
        motionType = aType;
        if( aType == 0 )
        {
            motionOffset = 0;
        }
        motionActive = true;
    }
    
    
    /**
     * A plain background and each visible sprite as a one-tile block, the view shifted down by the
     * screen motion.
     */
    public static void paint( Graphics g )
    {
        g.setColor( 0 );
        g.fillRect( 0, 0, GameState.screenWidth, GameState.screenHeight );
        int shift = motionOffset >> 8;
        g.setColor( 0x4A7A3A );
        g.fillRect( 0, shift, GameState.screenWidth, GameState.screenHeight );
        for( int i = 0; i < sprites.length; i++ )
        {
            paintSprite( g, sprites[ i ], shift );
        }
        for( int i = 0; dynamicSprites != null && i < dynamicSprites.size(); i++ )
        {
            paintSprite( g, ( Sprite )dynamicSprites.elementAt( i ), shift );
        }
    }
    
    
    private static void paintSprite( Graphics g, Sprite s, int aShift )
    {
        if( !s.visible ) return;
        g.setColor( s == player ? 0xFFFFFF : 0x806040 + 0x301020 * ( s.typeId % 4 ) );
        g.fillRect( s.posX - cameraX, s.posY - cameraY + aShift, 12, 12 );
    }
}
