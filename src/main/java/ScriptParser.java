/*
 * Decodes one binary script step in the constructor and applies it at once to the static Stage,
 * GameState and Sprite data. The first byte selects the command, and the remaining big-endian
 * fields depend on it. Coordinates usually come scaled by 12/100. Commands that finish right away
 * set stepDone to 1. The others record values in operands, currentSprite and Stage flags such as
 * waitForViewport and leave stepDone at 0. findSprite maps the script's sprite numbers to live
 * Sprite objects for the current scene.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

public final class ScriptParser
{
    /**
     * The constructor stores this value and nothing else here reads it.
     */
    public int mapIndex;
    /**
     * Stays -1 unless the constructor is given a non-negative scene. findSprite uses it to pick
     * the scene's row of sprite slots.
     */
    public int sceneIndex = -1;
    public byte[][] byteTables;
    public int spawnId = -1;
    /**
     * The first byte of the data, which selects the case below. It is -1 if the data is empty.
     */
    public int commandType;
    /**
     * Set to 1 only by commands that finish inside the constructor.
     */
    public int stepDone;
    /**
     * Holds per-command values for steps that do not finish at once. Its length and meaning depend
     * on commandType.
     */
    public int[] operands;
    Sprite currentSprite;
    /**
     * Loaded on first use by command 18 and shared by every parser afterward.
     */
    private static int[] stringTable;


    
    /**
     * Parses and runs a single command. Any read or runtime exception ends parsing quietly, and
     * fields keep whatever was set before it.
     */
    public ScriptParser( byte[] data, int mapIndex, int sceneIndex )
    {
        this.mapIndex = mapIndex;
        if( sceneIndex >= 0 )
        {
            this.sceneIndex = sceneIndex;
        }
        try
        {
            DataInputStream dis = new DataInputStream( new ByteArrayInputStream( data ) );
            this.commandType = dis.read();
            switch( this.commandType )
            {
                case 0:
                    // set scroll limits
                {
                    // The four limits arrive as shorts and are scaled by 12/100 with truncation.
                    // For example, sx=250 gives 3000/100 = 30, and sx=-50 gives -6, which is then
                    // clamped to 0.
                    short sx = dis.readShort();
                    short sy = dis.readShort();
                    short ex = dis.readShort();
                    short ey = dis.readShort();
                    Stage.limitsEnabled = true;
                    Stage.limitLeft = ( sx * 12 ) / 100;
                    Stage.limitTop = ( sy * 12 ) / 100;
                    Stage.limitRight = ( ex * 12 ) / 100;
                    Stage.limitBottom = ( ey * 12 ) / 100;
                    
                    Stage.limitTop = ( Stage.limitTop < 0 ) ? 0 : Stage.limitTop;
                    Stage.limitLeft = ( Stage.limitLeft < 0 ) ? 0 : Stage.limitLeft;
                    // Right and bottom are capped at the map size times 12. Left and top only have
                    // to be non-negative.
                    Stage.limitRight = ( Stage.limitRight > Stage.mapWidth * 12 ) ? Stage.mapWidth * 12 : Stage.limitRight;
                    Stage.limitBottom = ( Stage.limitBottom > Stage.mapHeight * 12 ) ? Stage.mapHeight * 12 : Stage.limitBottom;
                    
                    this.stepDone = 1;
                }
                break;
                case 1:
                    // reset scroll limits
                    Stage.limitsEnabled = false;
                    // Clears the lock as well as the limits, so a later command 0 starts from an
                    // unlocked state.
                    Stage.limitsLocked = false;
                    this.stepDone = 1;
                    break;
                case 2: // move sprite
                {
                    // Absolute moves place the sprite in one step. Relative moves read two more
                    // speed shorts and set a velocity, and the step then stays open.
                    boolean absolute = dis.readBoolean();
                    short spriteIndex = dis.readShort();
                    short dx = dis.readShort();
                    short dy = dis.readShort();
                    this.currentSprite = findSprite( spriteIndex );
                    this.currentSprite.scripted = true;
                    GameState.scriptTimer = 0;
                    if( absolute )
                    {
                        this.currentSprite.setPosition( ( dx * 12 ) / 100, ( dy * 12 ) / 100 );
                        this.stepDone = 1;
                    }
                    else // relative
                    {
                        this.operands = new int[ 2 ];
                        // The target is kept as raw value/100, which is compared with the sprite
                        // position divided by 12. For example, dx=4000 gives 40, matching posX
                        // 480.
                        this.operands[ 0 ] = dx / 100;
                        this.operands[ 1 ] = dy / 100;
                        // Speeds are halved (×12/24) and made positive, and their sign is then
                        // chosen by which side of the target the sprite is on. A raw 40 gives 20,
                        // or -20 when the sprite is to the right of the target.
                        int speedX = Math.abs( ( dis.readShort() * 12 ) / 24 );
                        int speedY = Math.abs( ( dis.readShort() * 12 ) / 24 );
                        // The larger speed picks the axis, and ties go to horizontal. Moving right
                        // gives 1, left 3, down 2 and up 0.
                        int facing = ( speedX >= speedY ) ? 0 : 1;
                        int tileX = this.currentSprite.posX / 12;
                        int tileY = this.currentSprite.posY / 12;
                        speedX = ( tileX > this.operands[ 0 ] ) ? -speedX : speedX;
                        
                        speedY = ( tileY > this.operands[ 1 ] ) ? -speedY : speedY;
                        
                        // face along the dominant axis of movement
                        if( facing == 0 )
                        {
                            facing = ( speedX > 0 ) ? 1 : 3;
                        }
                        else
                        {
                            facing = ( speedY > 0 ) ? 2 : 0;
                        }
                        this.currentSprite.direction = ( byte )facing;
                        
                        // The player animates at speed 1 while moved by script; every other sprite
                        // uses 12.
                        if( this.currentSprite == Stage.player )
                        {
                            this.currentSprite.setAnimSpeed( 1 );
                        }
                        else
                        {
                            this.currentSprite.setAnimSpeed( 12 );
                        }
                        this.currentSprite.setVelocity( speedX, speedY );
                    }
                    this.currentSprite.scripted = true;
                    GameState.scriptTimer = 0;
                }
                break;
                case 3:// finish autoplay
                {
                    // This short is read to consume it; its value is not used.
                    dis.readShort();
                    Stage.autoPlayDone = true;
                    this.stepDone = 1;
                }
                
                break;
                case 4:// set viewport
                {
                    // The time short is present only when easeIn is false, so the byte layout
                    // differs between the two modes.
                    boolean easeIn = dis.readBoolean();
                    short time = 0;
                    
                    if( !easeIn )
                    {
                        time = dis.readShort();
                    }
                    byte type = dis.readByte();
                    if( type == 0 )
                    {
                        //Coordinates X Y passed
                        int x = ( dis.readShort() * 12 ) / 100;
                        int y = ( dis.readShort() * 12 ) / 100;
                        // The view offset is subtracted, and the camera target is clamped to
                        // between 0 and map size times 12 minus the screen size. For example, a
                        // map width of 100 and a screen of 240 allow x up to 960.
                        x = x - GameState.viewOffsetX;
                        y = y - GameState.viewOffsetY;
                        
                        int maxX = ( Stage.mapWidth * 12 - GameState.screenWidth );
                        int maxY = ( Stage.mapHeight * 12 - GameState.screenHeight );
                        
                        x = ( x < 0 ) ? 0 : x;
                        y = ( y < 0 ) ? 0 : y;
                        x = ( x > maxX ) ? maxX : x;
                        y = ( y > maxY ) ? maxY : y;
                        Stage.targetX = x;
                        Stage.targetY = y;
                        // easeIn jumps the camera by the full difference and ends the step.
                        // Otherwise the target, the time and the player's waitForViewport flag are
                        // left set, and stepDone stays 0.
                        if( easeIn )
                        {
                            Stage.scrollBy( Stage.targetX - Stage.cameraX, Stage.targetY - Stage.cameraY );
                            this.stepDone = 1;
                        }
                        else
                        {
                            this.operands = new int[ 1 ];
                            this.operands[ 0 ] = type;
                            Stage.viewportTime = time;
                            Stage.player.waitForViewport = true;
                            
                            
                        }
                    }
                    else if( type == 1 )
                    {
                        // nothing to read for this type
                    }
                    else if( type == 2 )
                    {
                        //Sprite ID so focus the viewport to that ID
                        int spriteIndex = dis.readShort();
                        // Here the sprite position is taken without the 12/100 scaling that stored
                        // coordinates get, because it is already in camera units.
                        this.currentSprite = findSprite( spriteIndex );
                        
                        int x = this.currentSprite.posX;
                        int y = this.currentSprite.posY;
                        
                        x = x - GameState.viewOffsetX;
                        y = y - GameState.viewOffsetY;
                        
                        int maxX = ( Stage.mapWidth * 12 - GameState.screenWidth );
                        int maxY = ( Stage.mapHeight * 12 - GameState.screenHeight );
                        
                        x = ( x < 0 ) ? 0 : x;
                        y = ( y < 0 ) ? 0 : y;
                        x = ( x > maxX ) ? maxX : x;
                        y = ( y > maxY ) ? maxY : y;
                        Stage.targetX = x;
                        Stage.targetY = y;
                        
                        
                        
                        if( easeIn )
                        {
                            // focusOn is given the sprite itself, while targetX and targetY still
                            // receive the clamped values computed above.
                            Stage.focusOn( this.currentSprite );
                            this.stepDone = 1;
                        }
                        else
                        {
                            this.operands = new int[ 1 ];
                            this.operands[ 0 ] = type;
                            Stage.viewportTime = time;
                            Stage.player.waitForViewport = true;
                            
                        }
                    }
                    
                    // This render id and the script timer reset are applied for every viewport
                    // type, including type 1, which reads nothing more.
                    GameState.setRenderId( 8 );
                    
                    GameState.scriptTimer = 0;
                    
                }
                break;
                case 5:// add sprite
                {
                    int spriteTypeId = dis.read();
                    int spriteId = dis.readShort();
                    int type = dis.read();
                    
                    // Type 1 gives an absolute scaled position. Type 2 places the sprite on an
                    // edge of the current screen, with an offset along that edge. Any other type
                    // leaves the position at (-1, -1).
                    int x = -1, y = -1;
                    if( type == 1 )
                    {
                        x = dis.readShort();
                        x = ( x * 12 ) / 100;
                        y = dis.readShort();
                        y = ( y * 12 ) / 100;
                    }
                    else if( type == 2 )
                    {
                        int edge = dis.readShort();
                        int offset = dis.readShort();
                        // The edge to place the sprite on, 0 to 3 from the top clockwise. Top and
                        // bottom add the offset to x; left and right add it to y.
                        switch( edge )
                        {
                            case 0: // TOP
                                x = Stage.cameraX + offset;
                                y = Stage.cameraY;
                                break;
                            case 1: // RIGHT
                                x = Stage.cameraX + GameState.screenWidth;
                                y = Stage.cameraY + offset;
                                break;
                            case 2: // BOTTOM
                                x = Stage.cameraX + offset;
                                y = Stage.cameraY + GameState.screenHeight;
                                break;
                            case 3: // LEFT
                                x = Stage.cameraX;
                                y = Stage.cameraY + offset;
                                break;
                        }
                    }
                    
                    Sprite s = Stage.createSprite( spriteTypeId, x, y, spriteId );
                    s.visible = true;
                    s.timer = -1;
                    // The list is created on first use. findSprite depends on it for any id of 100
                    // or more.
                    if( Stage.dynamicSprites == null ) Stage.dynamicSprites = new Vector();
                    Stage.dynamicSprites.addElement( s );
                    this.stepDone = 1;
                }
                break;
                case 6:// set sprite facing
                {
                    int spriteIndex = dis.readShort();
                    byte direction = dis.readByte();
                    // The direction byte is stored as-is, using the same 0–3 values as the facing
                    // logic in command 2.
                    this.currentSprite = findSprite( spriteIndex );
                    this.currentSprite.direction = direction;
                    
                    this.stepDone = 1;
                }
                break;
                case 7:// show sprite
                {
                    int spriteIndex = dis.readShort();
                    this.currentSprite = findSprite( spriteIndex );
                    this.currentSprite.visible = true;
                    this.stepDone = 1;
                }
                break;
                case 8:// hide sprite
                {
                    int spriteIndex = dis.readShort();
                    this.currentSprite = findSprite( spriteIndex );
                    this.currentSprite.visible = false;
                    this.stepDone = 1;
                }
                break;
                case 9:// freeze sprite
                {
                    int spriteIndex = dis.readShort();
                    this.currentSprite = findSprite( spriteIndex );
                    this.currentSprite.frozen = true;
                    this.stepDone = 1;
                }
                break;
                case 10:// unfreeze sprite
                {
                    int spriteIndex = dis.readShort();
                    this.currentSprite = findSprite( spriteIndex );
                    this.currentSprite.frozen = false;
                    this.stepDone = 1;
                    // Unfreezing the player also sets render id 8, the same value the viewport
                    // command uses.
                    if( this.currentSprite == Stage.player )
                    {
                        GameState.setRenderId( 8 );
                    }
                }
                break;
                case 11:
                {
                    this.stepDone = 1;
                }
                break;
                case 12:
                {
                    this.stepDone = 1;
                }
                break;
                case 13:
                    // set animation speed
                {
                    int spriteIndex = dis.readShort();
                    byte speed = dis.readByte();
                    this.currentSprite = findSprite( spriteIndex );
                    this.currentSprite.setAnimSpeed( speed );
                    this.stepDone = 1;
                }
                break;
                case 14:// pause sprite AI
                {
                    int spriteIndex = dis.readShort();
                    this.currentSprite = findSprite( spriteIndex );
                    this.currentSprite.aiPaused = true;
                    this.stepDone = 1;
                }
                
                break;
                case 15:// resume sprite AI
                {
                    int spriteIndex = dis.readShort();
                    this.currentSprite = findSprite( spriteIndex );
                    this.currentSprite.aiPaused = false;
                    this.stepDone = 1;
                }
                
                break;
                case 16:// start screen motion
                {
                    
                    // startScreenMotion runs before the rest of the fields are read, whatever the
                    // motion type.
                    byte motionType = dis.readByte();
                    
                    Stage.startScreenMotion( motionType );
                    if( motionType == 0 )
                    {
                        short totalFrames = dis.readShort();
                        short angle = dis.readShort();
                        short totalTime = dis.readShort();
                        // The distance is the angle times the screen height rounded up to even,
                        // shifted left 8 bits, divided by the total time, and then split per
                        // frame. For example, angle 2, height 321, time 16 and 4 frames:
                        // 2*322=644, <<8=164864, /16=10304, /4=2576.
                        Stage.motionDistance = ( angle * ( GameState.screenHeight + GameState.screenHeight % 2 ) );
                        Stage.motionDistance = ( Stage.motionDistance << 8 ) / totalTime;
                        Stage.motionStep = Stage.motionDistance / totalFrames;
                        Stage.motionActive = true;
                    }
                    else if( motionType == 1 )
                    {
                        short totalFrames = dis.readShort();
                        // Type 1 reuses the motionDistance left from an earlier type 0 command and
                        // only sets a new step size.
                        Stage.motionStep = Stage.motionDistance / totalFrames;
                        
                    }
                }
                break;
                case 17:
                {
                    // Only records the code in operands; stepDone stays 0.
                    short sceneCode = dis.readShort();
                    this.operands = new int[ 1 ];
                    this.operands[ 0 ] = sceneCode;
                    
                }
                break;
                case 18:// show menu text
                {
                    Stage.menuTextActive = true;
                    // The table maps the script's offset to a string id. It is loaded once, when
                    // the first type 18 command appears.
                    if( stringTable == null ) stringTable = GameState.loadIntTable( 622985561 );
                    short offset = dis.readShort();
                    String message = GameState.getString( stringTable[ offset ] );
                    
                    Stage.autoPlayDone = false;
                    int h = GameState.font.getLineHeight();
                    // The text box is three lines tall and starts three quarters of the way down
                    // the screen. A height of 320 puts it at y=240.
                    h = h * 3;//show 3 strings at 1 time
                    GameState.showMenuText( message, null, GameState.font, 0, GameState.screenHeight - ( GameState.screenHeight >>> 2 ), GameState.screenWidth, h, 1 );
                    GameState.setRenderId( 1 );
                    GameState.scriptTimer = 0;
                }
                break;
                case 19:// replace frame
                {
                    int spriteIndex = dis.readShort();
                    this.currentSprite = findSprite( spriteIndex );
                    
                    byte frame = dis.readByte();
                    
                    boolean flip = dis.readBoolean();
                    
                    // The frame is applied only when a sprite was found and the frame number is
                    // below that sprite type's frameCounts entry. Out-of-range frames are skipped
                    // without notice.
                    if( this.currentSprite != null && frame >= 0 && frame < GameState.frameCounts[ this.currentSprite.typeId ] )
                    {
                        this.currentSprite.setFrame( frame, true, flip );
                    }
                }
                break;
                case 20:
                {
                    // Commands 20, 21 and 24 only record a sprite and a value in operands. They
                    // change nothing else, and stepDone stays 0.
                    int spriteIndex = dis.readShort();
                    byte flag = dis.readByte();
                    
                    this.operands = new int[ 1 ];
                    this.operands[ 0 ] = flag;
                    this.currentSprite = findSprite( spriteIndex );
                }
                break;
                case 21:
                {
                    int spriteIndex = dis.readShort();
                    this.currentSprite = findSprite( spriteIndex );
                    this.operands = new int[ 1 ];
                    this.operands[ 0 ] = dis.readShort();
                }
                break;
                case 22:
                {
                    this.stepDone = 1;
                }
                break;
                case 23:
                {
                    boolean show = dis.readBoolean();
                    // The stored flag is the inverse of the byte, so true in the data shows
                    // buildings.
                    Stage.buildingsHidden = !show;
                    this.stepDone = 1;
                }
                break;
                case 24:
                {
                    this.operands = new int[ 1 ];
                    this.operands[ 0 ] = dis.readShort();
                    
                }
                break;
                case 25:// hide stage objects
                {
                    Stage.hideObjects();
                    this.stepDone = 1;
                    
                }
                break;
                case 26:// set background speed factor
                {
                    // Absolute mode turns two signed percentages into screen fractions: x=50 with
                    // width 240 gives 120. Relative mode reads two more bytes that replace those
                    // values. Both modes then take absolute values.
                    boolean absolute = dis.readBoolean();
                    int x = dis.readByte();
                    
                    int y = dis.readByte();
                    
                    this.operands = new int[ 4 ];
                    this.operands[ 0 ] = ( x * GameState.screenWidth ) / 100;
                    this.operands[ 1 ] = ( y * GameState.screenHeight ) / 100;
                    if( !absolute )
                    {
                        this.operands[ 0 ] = dis.readByte();
                        this.operands[ 1 ] = dis.readByte();
                    }
                    if( this.operands[ 0 ] < 0 ) this.operands[ 0 ] = -this.operands[ 0 ];
                    if( this.operands[ 1 ] < 0 ) this.operands[ 1 ] = -this.operands[ 1 ];
                    // Only absolute mode applies the speeds and finishes the step. Relative mode
                    // leaves its values in operands.
                    if( absolute )
                    {
                        Stage.bgSpeedX = this.operands[ 0 ];
                        Stage.bgSpeedY = this.operands[ 1 ];
                        this.stepDone = 1;
                        
                    }
                    
                    
                }
                break;
            }
            
            dis.close();
        }
        catch( Exception e )
        {
        }
    }
    
    
    
    /**
     * Numbers below 100 are slots in the current scene's row of sceneSprites, which hold indexes
     * into Stage.sprites. Numbers of 100 or more are matched by id against the dynamic sprites
     * added by command 5.
     */
    private Sprite findSprite( int index )
    {
        if( index < 100 ) return Stage.sprites[ Stage.sceneSprites[ sceneIndex ][ index ] ];
        else
        {
            Sprite sprite = null;
            // A linear scan that stops at the first sprite whose id matches, searching in
            // insertion order. Null when none matches.
            int size = Stage.dynamicSprites.size();
            for( int i = 0; i < size; i++ )
            {
                sprite = ( Sprite )Stage.dynamicSprites.elementAt( i );
                if( sprite.id == index )
                {
                    return sprite;
                }
            }
            return null;
        }
    }
    
}
