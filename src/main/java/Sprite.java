/*
 * Draws one frame of a strip image in which frames sit side by side, each frameWidth pixels wide.
 * A caller creates the sprite with its image and then calls setFrameInfo before paint, because
 * until then frameWidth and frameHeight are 0. paint shifts the whole strip so the chosen frame
 * lands at the target point, and it can clip the draw to the 128 by 128 screen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
    public Image image;

    public int frameCount;

    public int offsetX;

    public int offsetY;

    public int frameWidth;

    public int frameHeight;

    Sprite(Scene scene, Image image)
    {
        this.image = image;
    }

    public final void setFrameInfo(int frameCount, int offsetX, int offsetY, int frameWidth, int frameHeight)
    {
        this.frameCount  = frameCount;
        this.offsetX     = offsetX;
        this.offsetY     = offsetY;
        this.frameWidth  = frameWidth;
        this.frameHeight = frameHeight;
    }

    public final void paint(Graphics g, int frameIndex, int x, int y, boolean useClip, boolean centered)
    {
        int xOffset    = 0;
        int yOffset    = 0;
        // Moving the strip left by frameIndex frame widths brings that frame to x. For example,
        // with frameWidth 23 and frame 2, drawX is x minus 46.
        int drawX      = x - (this.offsetX + (frameIndex * this.frameWidth));
        int drawY      = y - this.offsetY;
        if (centered)
        {
            // The halves round down. A width of 23 gives 11, so the frame covers x minus 11
            // through x plus 11.
            xOffset = this.frameWidth >> 1;
            yOffset = this.frameHeight >> 1;
            drawX   -= xOffset;
            drawY   -= yOffset;
        }

        // Set the clip to the image bounds if required
        if (useClip)
        {
            // If the clip rect is off-screen, skip drawing entirely
            int clipX      = x - xOffset;
            int clipY      = y - yOffset;
            int clipRight  = clipX + this.frameWidth;
            int clipBottom = clipY + this.frameHeight;
            int drawWidth  = this.frameWidth;
            int drawHeight = this.frameHeight;
            // The clip keeps only the part of the frame that is on screen. For example, clipX -5
            // with width 15 becomes a 10 pixel clip starting at 0.
            if (clipX > 128)
            {
                return;
            }
            if (clipX < 0)
            {
                drawWidth += clipX;
                clipX     = 0;
            }
            if (clipY > 128)
            {
                return;
            }
            if (clipY < 0)
            {
                drawHeight += clipY;
                clipY      = 0;
            }
            if (clipRight < 0)
            {
                return;
            }
            if (clipRight > 128)
            {
                drawWidth += 128 - clipRight;
            }
            if (clipBottom < 0)
            {
                return;
            }
            if (clipBottom > 128)
            {
                drawHeight += 128 - clipBottom;
            }

            g.setClip(clipX, clipY, drawWidth, drawHeight);
        }
        g.drawImage(this.image, drawX, drawY, Graphics.TOP | Graphics.LEFT);
        if (useClip)
        {
            // Restores the full-screen clip so later draws are not cut off.
            g.setClip(0, 0, 128, 128);
        }
    }
}
