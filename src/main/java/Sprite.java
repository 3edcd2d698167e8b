/*
 * One thing on the stage: its place in pixels, facing, flags and animation. Stage moves it by its
 * velocity and steps its animation each tick, unless it is frozen.
 */
public final class Sprite
{
    public int id;
    public int typeId;
    /**
     * Pixels; the top left of the sprite's tile.
     */
    public int posX;
    public int posY;
    /**
     * 0 up, 1 right, 2 down, 3 left.
     */
    public byte direction;
    public boolean visible;
    /**
     * A frozen sprite neither moves nor animates.
     */
    public boolean frozen;
    /**
     * aiPaused, scripted and timer are kept as the script sets them.
     */
    public boolean aiPaused;
    public boolean scripted;
    /**
     * Set on the player while a timed viewport step moves the camera.
     */
    public boolean waitForViewport;
    public int timer;
    /**
     * Pixels a tick.
     */
    public int velocityX;
    public int velocityY;
    /**
     * Ticks a frame.
     */
    public int animSpeed = 1;
    public int animTicks;
    public int frame;
    /**
     * A held frame stays until the next setAnimSpeed.
     */
    public boolean frameHeld;
    public boolean flipped;
    
    public Sprite( int aTypeId, int aX, int aY, int aId )
    {
        typeId = aTypeId;
        posX = aX;
        posY = aY;
        id = aId;
    }
    
    
    public final void setPosition( int aX, int aY )
    {
        posX = aX;
        posY = aY;
    }
    
    
    public final void setVelocity( int aVelocityX, int aVelocityY )
    {
        velocityX = aVelocityX;
        velocityY = aVelocityY;
    }
    
    
    public final void setAnimSpeed( int aSpeed )
    {
        animSpeed = aSpeed;
        frameHeld = false;
    }
    
    
    /**
     * Shows that frame, mirrored when aFlip. With aHold it stays until the next setAnimSpeed, else
     * the animation goes on from it.
     */
    public final void setFrame( int aFrame, boolean aHold, boolean aFlip )
    {
        frame = aFrame;
        frameHeld = aHold;
        flipped = aFlip;
        animTicks = 0;
    }
}
