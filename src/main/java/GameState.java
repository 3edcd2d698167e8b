/*
 * The game's static state: states 4 (the rotate text) and 5 (playing), pause, ticks, keys,
 * commands, painting, text layout and the resources (strings and int tables).
 */
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState
{
    /**
     * 4: the rotate text, until the screen has a shape the game accepts; 5: playing.
     */
    public static int currentState = 4;
    public static boolean ignoreVisibility = false;
    public static boolean stayAfterLink = false;
    public static boolean touchReleasesKeys = false;
    public static boolean useBackBuffer = false;
    /**
     * Counted down each tick when above 0; the MIDlet is destroyed on reaching 0.
     */
    public static int linkExitTimer = 0;
    /**
     * Ticks since the script step began.
     */
    public static int scriptTimer = 0;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Where a script point lands in the view: its middle.
     */
    public static int viewOffsetX;
    public static int viewOffsetY;
    public static Image backBuffer;
    public static Graphics backBufferGraphics;
    public static GameMIDlet midlet;
    public static GameCanvas canvas;
    public static final Command exitCommand = new Command( "Exit", Command.EXIT, 1 );
    public static final Command linkCommand = new Command( "Link", Command.SCREEN, 2 );
    /**
     * The JAD's Link-URL, which linkCommand opens.
     */
    public static String linkUrl;
    /**
     * Frames of each sprite type, read with the stage.
     */
    public static int[] frameCounts;
    private static String[] strings;
    public static String rotateText = getString( 0 );
    public static GameFont font = new GameFont( Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL ), 0xFFFFFF );
    public static GameFont rotateFont = new GameFont( Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM ), 0xFFFF00 );
    /**
     * [0] the text, [1][i] line i's start, [2][i] its length, as layoutText gives them.
     */
    public static char[][] rotateMessage;
    private static boolean paused;
    /**
     * Pending redraws: 8 the whole view, 1 the text box.
     */
    private static int renderId;
    /**
     * The page that state 4 draws, and its font.
     */
    private static char[][] page;
    private static GameFont pageFont;
    /**
     * The menu text's lines, font, box and anchor, and its page's first line.
     */
    private static char[][] menuLines;
    private static GameFont menuFont;
    private static int menuX, menuY, menuWidth, menuHeight, menuAnchor, menuFirstLine;
    /**
     * The key held down, 0 for none.
     */
    private static int heldKey;
    
    public static void pauseGame( boolean aPause )
    {
        paused = aPause;
    }
    
    
    public static void resumeGame()
    {
        paused = false;
        setRenderId( 8 );
    }
    
    
    /**
     * State 5: a press while the menu text shows turns its page or, after the last, closes it; any
     * other press holds that key. A release of the held key, or of code 0, lets it go.
     */
    public static void handleKey( int aKeyCode, boolean aPressed )
    {
        if( currentState != 5 ) return;
        if( aPressed && Stage.menuTextActive )
        {
            menuFirstLine += menuHeight / menuFont.getLineHeight();
            if( menuFirstLine >= menuLines[ 1 ].length )
            {
                Stage.menuTextActive = false;
            }
            setRenderId( 8 );
        }
        else if( aPressed )
        {
            heldKey = aKeyCode;
        }
        else if( aKeyCode == heldKey || aKeyCode == 0 )
        {
            heldKey = 0;
        }
    }
    
    
    public static void tick()
    {
        if( linkExitTimer > 0 && --linkExitTimer == 0 ) exit();
        if( paused ) return;
        if( currentState == 4 )
        {
            if( !( GameCanvas.useOrientation && GameCanvas.landscapeMode ) )
            {
                Stage.load( 0 );
                Stage.startScene( 0 );
                currentState = 5;
                setRenderId( 8 );
            }
            return;
        }
        if( heldKey != 0 && Stage.autoPlayDone && !Stage.player.frozen )
        {
            // the canvas's game actions UP, RIGHT, DOWN, LEFT face 0, 1, 2, 3
            int action = canvas.getGameAction( heldKey );
            int direction = ( action == Canvas.UP ) ? 0 : ( action == Canvas.RIGHT ) ? 1 : ( action == Canvas.DOWN ) ? 2 : ( action == Canvas.LEFT ) ? 3 : -1;
            if( direction >= 0 )
            {
                Stage.player.direction = ( byte )direction;
                Stage.player.setPosition( Stage.player.posX + ( direction == 1 ? 3 : direction == 3 ? -3 : 0 ), Stage.player.posY + ( direction == 2 ? 3 : direction == 0 ? -3 : 0 ) );
                Stage.focusOn( Stage.player );
            }
        }
        Stage.tick();
        scriptTimer++;
        setRenderId( 8 );
    }
    
    
    public static void setRenderId( int aId )
    {
        renderId |= aId;
    }
    
    
    /**
     * With the back buffer, redraws it only while a redraw is pending and then copies it to g;
     * without, draws straight onto g.
     */
    public static void paintGame( Graphics g )
    {
        if( !useBackBuffer )
        {
            draw( g );
            return;
        }
        if( renderId != 0 )
        {
            renderId = 0;
            draw( backBufferGraphics );
        }
        g.setClip( 0, 0, screenWidth, screenHeight );
        g.drawImage( backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT );
    }
    
    
    private static void draw( Graphics g )
    {
        g.setClip( 0, 0, screenWidth, screenHeight );
        if( currentState == 4 )
        {
            g.setColor( 0 );
            g.fillRect( 0, 0, screenWidth, screenHeight );
            int lineHeight = pageFont.getLineHeight();
            drawLines( g, page, pageFont, 0, page[ 1 ].length, screenWidth >> 1, ( screenHeight >> 1 ) - ( page[ 1 ].length >> 1 ) * lineHeight, 0, 0, screenWidth, screenHeight, Graphics.HCENTER );
            return;
        }
        Stage.paint( g );
        if( Stage.menuTextActive )
        {
            g.setColor( 0x000080 );
            g.fillRect( menuX, menuY, menuWidth, menuHeight );
            int x = ( ( menuAnchor & Graphics.HCENTER ) != 0 ) ? menuX + ( menuWidth >> 1 ) : menuX;
            drawLines( g, menuLines, menuFont, menuFirstLine, menuHeight / menuFont.getLineHeight(), x, menuY, menuX, menuY, menuWidth, menuHeight, menuAnchor );
        }
    }
    
    
    private static void drawLines( Graphics g, char[][] aLines, GameFont aFont, int aFirst, int aCount, int x, int y, int aClipX, int aClipY, int aClipW, int aClipH, int anchor )
    {
        for( int i = aFirst; i < aFirst + aCount && i < aLines[ 1 ].length; i++ )
        {
            aFont.drawChars( g, aLines[ 0 ], aLines[ 1 ][ i ], aLines[ 2 ][ i ], x, y, aClipX, aClipY, aClipW, aClipH, anchor | Graphics.TOP );
            y += aFont.getLineHeight();
        }
    }
    
    
    public static void setScreenSize( int w, int h )
    {
        screenWidth = w;
        screenHeight = h;
        viewOffsetX = w / 2;
        viewOffsetY = h / 2;
        if( useBackBuffer )
        {
            backBuffer = Image.createImage( w, h );
            backBufferGraphics = backBuffer.getGraphics();
        }
        rotateMessage = breakLines( rotateText, null, font, w );
        setRenderId( 8 );
    }
    
    
    /**
     * Breaks the text and suffix into lines no wider than the screen and keeps them, with the font,
     * as the page that state 4 draws.
     */
    public static char[][] layoutText( String aText, String aSuffix, GameFont aFont )
    {
        page = breakLines( aText, aSuffix, aFont, screenWidth );
        pageFont = aFont;
        return page;
    }
    
    
    /**
     * Lays the text out for width w; the box (x, y, w, h) shows the lines that fit in h, a page at
     * a time, with that font and anchor.
     */
    public static void showMenuText( String aText, String aSuffix, GameFont aFont, int x, int y, int w, int h, int anchor )
    {
        menuLines = breakLines( aText, aSuffix, aFont, w );
        menuFont = aFont;
        menuX = x;
        menuY = y;
        menuWidth = w;
        menuHeight = h;
        menuAnchor = anchor;
        menuFirstLine = 0;
    }
    
    
    /**
     * Breaks text + suffix at spaces into lines no wider than aWidth: [0] the chars, [1][i] line
     * i's start, [2][i] its length. A word wider than aWidth stands on a line of its own.
     */
    private static char[][] breakLines( String aText, String aSuffix, GameFont aFont, int aWidth )
    {
        char[] chars = ( aSuffix == null ? aText : aText + aSuffix ).toCharArray();
        char[] starts = new char[ chars.length ];
        char[] lengths = new char[ chars.length ];
        int count = 0;
        int next = 0;
        while( next < chars.length )
        {
            int start = next;
            int end = start;
            while( next < chars.length )
            {
                int wordEnd = next;
                while( wordEnd < chars.length && chars[ wordEnd ] != ' ' ) wordEnd++;
                if( end > start && aFont.charsWidth( chars, start, wordEnd - start ) > aWidth ) break;
                end = wordEnd;
                next = wordEnd + 1;
            }
            starts[ count ] = ( char )start;
            lengths[ count++ ] = ( char )( end - start );
        }
        char[][] lines = { chars, new char[ count ], new char[ count ] };
        System.arraycopy( starts, 0, lines[ 1 ], 0, count );
        System.arraycopy( lengths, 0, lines[ 2 ], 0, count );
        return lines;
    }
    
    
    public static void handleCommand( Command aCommand )
    {
        if( aCommand == exitCommand )
        {
            exit();
        }
        else if( aCommand == linkCommand )
        {
            GameCanvas.openLink( midlet, linkUrl );
        }
    }
    
    
    private static void exit()
    {
        midlet.destroyApp( true );
        midlet.notifyDestroyed();
    }
    
    
    /**
     * Resource "/" + aId: an int count, then that many big-endian ints.
     */
    public static int[] loadIntTable( int aId )
    {
        int[] table = null;
        try
        {
            DataInputStream dis = new DataInputStream( GameState.class.getResourceAsStream( "/" + aId ) );
            table = new int[ dis.readInt() ];
            for( int i = 0; i < table.length; i++ )
            {
                table[ i ] = dis.readInt();
            }
            dis.close();
        }
        catch( Exception e )
        {
        }
        return table;
    }
    
    
    /**
     * Line aId of the resource "/strings" (UTF-8, one string a line).
     */
    public static String getString( int aId )
    {
        if( strings == null )
        {
            Vector lines = new Vector();
            try
            {
                InputStreamReader reader = new InputStreamReader( GameState.class.getResourceAsStream( "/strings" ), "UTF-8" );
                StringBuffer line = new StringBuffer();
                for( int c = reader.read(); c != -1; c = reader.read() )
                {
                    if( c == '\n' )
                    {
                        lines.addElement( line.toString() );
                        line.setLength( 0 );
                    }
                    else
                    {
                        line.append( ( char )c );
                    }
                }
                reader.close();
            }
            catch( Exception e )
            {
            }
            strings = new String[ lines.size() ];
            lines.copyInto( strings );
        }
        return strings[ aId ];
    }
}
