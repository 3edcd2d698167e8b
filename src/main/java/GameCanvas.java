/*
 * Wraps a full-screen MIDP canvas that passes visibility, key, pointer, command, paint and tick
 * events to the static GameState. When useOrientation is set, landscapeMode marks the screen shape
 * the game does not accept. While it is set, input, ticks and painting are cut back, and a rotate
 * message is drawn instead, except in GameState state 4. The constructor and sizeChanged work out
 * landscapeMode with the same rule, so changing one means changing the other.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, CommandListener
{
    /**
     * These are read in the constructor, so they must be set before the canvas is built.
     */
    public static boolean useOrientation = false;
    public static boolean portraitFirst = false;
    
    /**
     * With portraitFirst, a tall screen sets this; without it, a wide one does. A square screen
     * always clears it.
     */
    public static boolean landscapeMode = false;
    
    public GameCanvas()
    {
        // Full-screen mode is switched on first, so that getWidth and getHeight below give the
        // full-screen size.
        setFullScreenMode( true );
        if( useOrientation )
        {
            if( portraitFirst )
            {
                if( getWidth() < getHeight() )
                {
                    landscapeMode = true;
                }
                else
                {
                    landscapeMode = false;
                }
            }
            else
            {
                if( getWidth() > getHeight() )
                {
                    landscapeMode = true;
                }
                else
                {
                    landscapeMode = false;
                }
            }
            
        }
    }
    
    /**
     * A hidden canvas pauses the game unless GameState.ignoreVisibility is set. sizeChanged also
     * calls this to pause on a rotate.
     */
    public final void hideNotify()
    {
        if( !GameState.ignoreVisibility )
        {
            GameState.pauseGame( true );
        }
    }
    
    
    public final void showNotify()
    {
        if( !GameState.ignoreVisibility )
        {
            GameState.resumeGame();
        }
    }
    
    
    public final void keyPressed( int keyCode )
    {
        // Presses are dropped while in the rejected shape outside state 4. Releases are always
        // passed on, so a key held before rotating does not stay down.
        if( useOrientation && landscapeMode && GameState.currentState != 4 ) return;
        GameState.handleKey( keyCode, true );
    }
    
    
    public final void keyReleased( int keyCode )
    {
        GameState.handleKey( keyCode, false );
    }
    
    
    /**
     * If platformRequest throws, the MIDlet is always destroyed. On success it is destroyed only
     * when stayAfterLink is clear; otherwise linkExitTimer is set to 10 for the game to count
     * down.
     */
    public static void openLink( MIDlet aMIDlet, String aLink )
    {
        try
        {
            aMIDlet.platformRequest( aLink );
            if( GameState.stayAfterLink )
            {
                GameState.linkExitTimer = 10;
            }
            else
            {
                aMIDlet.notifyDestroyed();
            }
        }
        catch( Exception e )
        {
            aMIDlet.notifyDestroyed();
        }
    }
    
    
    public final void run()
    {
// Ticks only stop in the rejected shape when currentState is 5 or more. States below 5 keep
// running.
if( !useOrientation || ( !landscapeMode ) || ( landscapeMode && GameState.currentState < 5 ) ) 
  {
    GameState.tick();
      }  
        
    }

    
    public final void paint( Graphics g )
    {
// This branch paints the black screen and the rotate message, in place of the game, whenever input
// is blocked.
if ( GameCanvas.useOrientation && landscapeMode && GameState.currentState != 4)
        {
            // clear the screen and draw the orientation message
            Graphics target = g;
        if( GameState.useBackBuffer )
        {
            target = GameState.backBufferGraphics;
        }
            target.setColor( 0 );
            int w = getWidth();
            int h = getHeight();
            target.setClip( 0, 0, w, h );
            target.fillRect( 0, 0, w, h );
        if( GameState.rotateMessage != null )
              {
                int lineHeight=GameState.font.getLineHeight();
                // Centers the block of lines vertically. With h=320, three lines and lineHeight
                // 16: 160 - (3>>1)*16 = 144, so the lines start at 144, 160 and 176.
                int lineY=(h>>1)-(GameState.rotateMessage[1].length >>1)*lineHeight;
                for(int i=0;i<GameState.rotateMessage[1].length ;i++)
                {
                    GameState.font.drawChars(target,GameState.rotateMessage[0],GameState.rotateMessage[1][i],GameState.rotateMessage[2][i],(w>>1),lineY,0,0,w,h,Graphics.HCENTER|Graphics.TOP);
                    lineY+=lineHeight;
                }
              }
        // Without a back buffer the message was drawn straight on g, so it returns here. With one,
        // paintGame(g) still runs after the buffer was overwritten.
        if(!GameState.useBackBuffer)
            {
                return;
            }
        }
        GameState.paintGame( g );
    }

    
    public final void commandAction( Command cmd, Displayable displayable )
    {
        GameState.handleCommand( cmd );
    }


    
    public final void sizeChanged( int w, int h )
    {
        if( useOrientation )
        {
            if( portraitFirst )
            {
                if( w < h )
                {
                    landscapeMode = true;
                }
                else
                {
                    landscapeMode = false;
                }
            }
            else
            {
                if( w > h )
                {
                    landscapeMode = true;
                }
                else
                {
                    landscapeMode = false;
                }
            }
            // In state 4 only the screen size and the rotate text layout are refreshed. In other
            // states the game also pauses or resumes to follow the new shape.
            if(GameState.currentState == 4 )
            {
            GameState.setScreenSize( w, h );
            GameState.layoutText( GameState.rotateText, "", GameState.rotateFont );
            }
            else
            {
                GameState.setScreenSize( w, h );
            if( landscapeMode )
                {
                    hideNotify();
                }
                else
                {
                    showNotify();
                }
            }
        }
        else
        {
            GameState.setScreenSize( w, h );
        }
    }
    
    
    public final void pointerDragged( int x, int y )
    {
        if( useOrientation && landscapeMode && GameState.currentState != 4) return;
    }
    
    
    public final void pointerPressed( int x, int y )
    {
        // The pointer handlers do nothing beyond this early return. Only release carries any
        // behavior.
        if( useOrientation && landscapeMode && GameState.currentState != 4) return;
    }
    
    
    public final void pointerReleased( int x, int y )
    {
        // A touch release sends a release of key code 0 when touchReleasesKeys is set. It ignores
        // the orientation state.
        if( GameState.touchReleasesKeys )
        {
            GameState.handleKey( 0, false );
        }
    }
    
    
}
