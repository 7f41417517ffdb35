/*
 * Draws one rectangular region of a shared Image, optionally flipped or rotated through Nokia's
 * DirectGraphics. The constructor stores the source region in drawRect and swaps its width and
 * height for a quarter turn. computeBounds and draw place a box of that size using the anchor bits
 * read by Utils.alignOffset. draw clips to that box intersected with the caller's clip, then draws
 * the whole image shifted so that only the source region shows.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite implements Constants {
    public final Image image;
    private final Rect clipRect = new Rect();
    public final Rect drawRect = new Rect();
    private final int transform;
    /**
     * 510 keeps the rotation values 90, 180 and 270 (0x5A, 0xB4, 0x10E) and drops the flip bits
     * 0x2000 and 0x4000.
     */
    private static final int TRANSFORM_MASK = 510;

    public Sprite(Image img, int srcX, int srcY, int w, int h) {
        this(img, srcX, srcY, w, h, 0);
    }

    public Sprite(Image img, int srcX, int srcY, int w, int h, int transform) {
        image = img;
        int mode = transform & TRANSFORM_MASK;
        // a quarter turn swaps width and height
        if (mode == 0x5A || mode == 0x10E) {
            drawRect.setFromSize(srcX, srcY, h, w);
        } else {
            drawRect.setFromSize(srcX, srcY, w, h);
        }
        this.transform = transform;
    }

    public final int getWidth() {
        return drawRect.getWidth();
    }

    public final int getHeight() {
        return drawRect.getHeight();
    }

    /**
     * The box's left comes from the low anchor bits and its top from anchor >> 2; for example,
     * anchor 5 with a 20 by 10 sprite at (64, 64) gives a box starting at (54, 59).
     */
    public final void computeBounds(int x, int y, int anchor, int transform, Rect out) {
        out.setFromSize(x + Utils.alignOffset(anchor, drawRect.getWidth()), y + Utils.alignOffset(anchor >> 2, drawRect.getHeight()), drawRect.getWidth(), drawRect.getHeight());
    }

    /**
     * Synchronized because clipRect is one scratch field reused by every call. Nothing is drawn
     * unless Rect.intersect returns true, and the graphics clip is then left set to that narrowed
     * rectangle.
     */
    public synchronized void draw(Graphics g, int x, int y, int anchor, int transform, Rect clip) {
        int drawX = x + Utils.alignOffset(anchor, drawRect.getWidth());
        int drawY = y + Utils.alignOffset(anchor >> 2, drawRect.getHeight());
        computeBounds(x, y, anchor, transform, clipRect);
        if (Rect.intersect(clipRect, clip, clipRect)) {
            g.setClip(clipRect.left, clipRect.top, clipRect.getWidth(), clipRect.getHeight());
            // The offsets follow the transform the image is drawn with, this sprite's own
            // combined with the one passed in.
            int combined = Utils.combineTransform(this.transform, transform);
            int mode = combined & TRANSFORM_MASK;
            int rotation = 0;
            if (mode == 0x5A) {
                rotation = 90;
            } else if (mode == 0xB4) {
                rotation = 180;
            } else if (mode == 0x10E) {
                rotation = 270;
            }
            int imgW = image.getWidth();
            int imgH = image.getHeight();
            boolean flipX = (combined & DirectGraphics.FLIP_HORIZONTAL) != 0;
            boolean flipY = (combined & DirectGraphics.FLIP_VERTICAL) != 0;
            int offsetX;
            int offsetY;
            // shift the whole image so that the source region lands at the draw position
            switch (rotation) {
                case 90:
                    offsetX = -drawRect.top;
                    offsetY = -(imgW - drawRect.right);
                    break;
                case 180:
                    offsetX = -(imgW - drawRect.right);
                    offsetY = -(imgH - drawRect.bottom);
                    break;
                case 270:
                    offsetX = -(imgH - drawRect.bottom);
                    offsetY = -drawRect.left;
                    break;
                default:
                    // Without rotation, a horizontal flip moves the region's left edge to imgW -
                    // right; with imgW 100 and a region spanning x 10 to 30, the offset is -10
                    // unflipped and -70 flipped.
                    offsetX = -drawRect.left + (flipX ? drawRect.left - (imgW - drawRect.right) : 0);
                    offsetY = -drawRect.top + (flipY ? drawRect.top - (imgH - drawRect.bottom) : 0);
                    break;
            }
            // A combined transform of 0 needs no DirectGraphics call and uses plain MIDP
            // drawImage, where anchor 0 means top-left.
            if (combined == 0) {
                g.drawImage(image, drawX + offsetX, drawY + offsetY, 0);
            } else {
                DirectUtils.getDirectGraphics(g).drawImage(image, drawX + offsetX, drawY + offsetY, 0, combined);
            }
        }
    }
}
