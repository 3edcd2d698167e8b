/*
 * The game's font. No glyph art ships, so it draws with a device Font in a colour of its own.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameFont
{
    private final Font font;
    private final int colour;
    
    public GameFont( Font aFont, int aColour )
    {
        font = aFont;
        colour = aColour;
    }
    
    
    public final int getLineHeight()
    {
        return font.getHeight();
    }
    
    
    public final int charsWidth( char[] aChars, int aOffset, int aLength )
    {
        return font.charsWidth( aChars, aOffset, aLength );
    }
    
    
    /**
     * Sets the clip, the colour and the font on g, then draws the chars at x, y by the anchor.
     */
    public final void drawChars( Graphics g, char[] aChars, int aOffset, int aLength, int x, int y, int aClipX, int aClipY, int aClipW, int aClipH, int anchor )
    {
        g.setClip( aClipX, aClipY, aClipW, aClipH );
        g.setColor( colour );
        g.setFont( font );
        g.drawChars( aChars, aOffset, aLength, x, y, anchor );
    }
}
