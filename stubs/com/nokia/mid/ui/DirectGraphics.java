// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. drawImage hands the
// manipulation (flips 0x2000 / 0x4000, then a counter-clockwise turn of 90, 180 or 270) on to
// MIDP 2.0's Graphics.drawRegion with the javax.microedition.lcdui.game.Sprite transform that
// moves the pixels the same way.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;

    /** MIDP transforms, each with where it sends the x and y axes: {transform, xx, xy, yx, yy}. */
    private static final int[][] TRANSFORMS = {
        {Sprite.TRANS_NONE, 1, 0, 0, 1}, {Sprite.TRANS_ROT90, 0, 1, -1, 0},
        {Sprite.TRANS_ROT180, -1, 0, 0, -1}, {Sprite.TRANS_ROT270, 0, -1, 1, 0},
        {Sprite.TRANS_MIRROR, -1, 0, 0, 1}, {Sprite.TRANS_MIRROR_ROT90, 0, -1, -1, 0},
        {Sprite.TRANS_MIRROR_ROT180, 1, 0, 0, -1}, {Sprite.TRANS_MIRROR_ROT270, 0, 1, 1, 0}};

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), toTransform(manipulation), x, y,
                anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    /** Images of the x axis (xx, xy) and y axis (yx, yy), flipped first and then turned. */
    static int toTransform(int manipulation) {
        int xx = (manipulation & FLIP_HORIZONTAL) != 0 ? -1 : 1, xy = 0, yx = 0;
        int yy = (manipulation & FLIP_VERTICAL) != 0 ? -1 : 1;
        // one counter-clockwise quarter turn on a y-down screen sends (x, y) to (y, -x)
        for (int turns = (manipulation & 0x1FF) / 90; turns > 0; turns--) {
            int t = xx; xx = xy; xy = -t;
            t = yx; yx = yy; yy = -t;
        }
        for (int i = 0; i < TRANSFORMS.length; i++) {
            int[] m = TRANSFORMS[i];
            if (m[1] == xx && m[2] == xy && m[3] == yx && m[4] == yy) {
                return m[0];
            }
        }
        return Sprite.TRANS_NONE;
    }
}
