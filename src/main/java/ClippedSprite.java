import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Wrapper around a source {@link Image} strip that draws one cell of
 * it. The cell is selected by a column index times the sprite width,
 * offset by the stored origin.
 *
 * When clipping is requested, the sprite's rectangle is clipped to the
 * 176 x 220 screen; if it lies entirely outside, nothing is drawn.
 * The clip is reset to the full screen afterwards.
 */

public final class ClippedSprite
{

    // Source image owning the sprite's pixel data.
    public  Image  image;

    public  int    frame;
    public  int    originX;
    public  int    originY;

// Width and height of one sprite cell.
    public  int    width;
    public  int    height;






    ClippedSprite( Scene host, Image image )
    {
        this.image = image;
    }



// Update the cell of the source image that this sprite exposes.
    public final void setFrame( int frame, int originX, int originY, int width, int height )
    {
        this.frame   = frame;
        this.originX = originX;
        this.originY = originY;

        this.width   = width;
        this.height  = height;
    }




    /**
     * Draws the cell in column col at screen (x, y). /center/ offsets
     * the draw by half the cell size so x,y land on the sprite's centre;
     * /clip/ restricts drawing to the sprite's rectangle within the
     * 176 x 220 screen.
     */
    public final void draw( Graphics g, int col, int x, int y, boolean clip, boolean center )
    {
        int w = 0;
        int h = 0;

        int frameX = col * width;
        int drawX = x - ( this.originX + frameX );
        int drawY = y - this.originY;


        if( center )
        {
            w = width >> 1;
            h = height >> 1;

            drawX -= w;
            drawY -= h;
        }


        if( clip )
        {
            x -= w;
            y -= h;

            int dx = x + width;
            int dy = y + height;

            int nw = width;
            int nh = height;


            if( x > 176 )
                return;

            if( x < 0 )
            {
                nw += x;
                x = 0;
            }


            if( y > 220 )
                return;

            if( y < 0 )
            {
                nh += y;
                y = 0;
            }
            

            if( dx < 0 )
                return;

            if( dx > 176 )
                nw += ( 176 - dx );


            if( dy < 0 )
                return;

            if( dy > 220 )
                nh += ( 220 - dy );


            g.setClip( x, y, nw, nh );
        }



        g.drawImage( image, drawX, drawY, Graphics.LEFT | Graphics.TOP );


        if( clip )
            g.setClip( 0, 0, 176, 220 );
    }
}
