/*
 * Static helpers that the drawing, input and storage code call directly. They share no state
 * except the Random, which is seeded from the clock when the class loads, so separate runs
 * generally draw different sequences. Anchors throughout use the low two bits for the horizontal
 * axis and the next two for the vertical, as alignOffset and its callers show.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Utils implements Constants {
    private static final int ANGLE_MASK = 510;
    private static Random random = new Random(System.currentTimeMillis());

    public static void log(String s) {
    }

    /**
     * Opens and closes the stream only to test for it; a null stream or any exception gives false.
     */
    public static boolean resourceExists(Class base, String name) {
        boolean found = false;
        try {
            java.io.InputStream in = base.getResourceAsStream(name);
            found = null != in;
            if (found) in.close();
        } catch (Exception e) {
        }
        return found;
    }

    public static Image loadImage(String name) {
        Image img = null;
        try {
            // Collecting garbage before both measurements makes before minus the later
            // freeMemory() approximate the memory the decoded image takes. On IOException the
            // method returns null.
            System.gc();
            long before = Runtime.getRuntime().freeMemory();
            log(new StringBuffer().append("loading image: ").append(name).append(" ").append(Runtime.getRuntime().freeMemory()).append("/").append(Runtime.getRuntime().totalMemory()).toString());
            img = Image.createImage(name);
            System.gc();
            log(new StringBuffer().append("loaded image: ").append(name).append(" ").append(Runtime.getRuntime().freeMemory()).append("/").append(Runtime.getRuntime().totalMemory()).append(" used=").append(before - Runtime.getRuntime().freeMemory()).toString());
            log("");
        } catch (IOException e) {
            log(e.toString());
            e.printStackTrace();
        }
        return img;
    }

    public static void resetClip(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public static void setClip(Graphics g, Rect r) {
        g.setClip(r.left, r.top, r.getWidth(), r.getHeight());
    }

    // bit 1 centres, bit 2 aligns to the far edge
    public static int alignOffset(int anchor, int size) {
        if ((anchor & 1) != 0) {
            // Integer division rounds toward zero, so centring a 7-pixel size gives -3; bit 1 is
            // tested first and wins if both bits are set.
            return -size / 2;
        }
        if ((anchor & 2) != 0) {
            return -size;
        }
        return 0;
    }

    // merges two flip/rotation transforms; rotations add up modulo 360
    public static int combineTransform(int a, int b) {
        int result = 0;
        // A zero transform returns the other argument unchanged, including any bits the later
        // steps would ignore.
        if (a == 0) {
            return b;
        }
        if (b == 0) {
            return a;
        }
        // A flip in one of the two sets it, and flips in both cancel out.
        if ((a & 0x2000) != (b & 0x2000)) {
            result |= 0x2000;
        }
        if ((a & 0x4000) != (b & 0x4000)) {
            result |= 0x4000;
        }
        // For example, a = 0x5A | 0x2000 and b = 0x10E give one flip and 90 + 270 = 360, which
        // wraps to 0, so the result is 0x2000 alone. A rotation part outside the three codes adds
        // nothing to the angle.
        int angle = 0;
        if ((a & ANGLE_MASK) == 0x10E) {
            angle += 270;
        } else if ((a & ANGLE_MASK) == 0xB4) {
            angle += 180;
        } else if ((a & ANGLE_MASK) == 0x5A) {
            angle += 90;
        }
        if ((b & ANGLE_MASK) == 0x10E) {
            angle += 270;
        } else if ((b & ANGLE_MASK) == 0xB4) {
            angle += 180;
        } else if ((b & ANGLE_MASK) == 0x5A) {
            angle += 90;
        }
        angle %= 360;
        if (angle == 90) {
            result |= 0x5A;
        } else if (angle == 180) {
            result |= 0xB4;
        } else if (angle == 270) {
            result |= 0x10E;
        }
        return result;
    }

    public static void drawText(String text, Graphics g, int x, int y, int anchor, int color) {
        Font f = g.getFont();
        int w = f.stringWidth(text);
        int h = f.getHeight();
        x += alignOffset(anchor, w);
        y += alignOffset(anchor >> 2, h);
        // The black copy one pixel right and down is drawn first, so the coloured text covers it
        // and it shows as a shadow; the graphics colour is left set to color.
        g.setColor(0);
        g.drawString(text, x + 1, y + 1, 0);
        g.setColor(color);
        g.drawString(text, x, y, 0);
    }

    public static void drawSmallText(String text, Graphics g) {
        g.setFont(Constants.fontMediumBold);
        // Anchor 1 centres the text horizontally on x = 64, with its top at y = 1.
        drawText(text, g, 64, 1, 1, colorWhite);
    }

    public static void drawHudText(String text, Graphics g) {
        g.setFont(Constants.fontSmallBold);
        // Anchor 8 gives 8 >> 2 = 2, so the text's bottom sits at y = 127 and its left at x = 2.
        drawText(text, g, 2, 127, 8, colorWhite);
    }

    public static void drawRightText(String text, Graphics g) {
        g.setFont(Constants.fontSmallBold);
        // Anchor 10 sets bit 2 for x and, through 10 >> 2 = 2, for y, so the text's bottom-right
        // corner is at (125, 127).
        drawText(text, g, 125, 127, 10, colorWhite);
    }

    public static void drawCenterSmall(String text, Graphics g) {
        g.setFont(Constants.fontMediumBold);
        // Anchor 5 centres the text on (64, 64) in both directions.
        drawText(text, g, 64, 64, 5, 11579647);
    }

    public static void drawCenterLarge(String text, Graphics g) {
        g.setFont(Constants.fontMedium);
        drawText(text, g, 64, 64, 5, 11579647);
    }

    /**
     * The listed codes map to fixed results, and -6 and KEY_NUM5 both give FIRE. Any other code
     * goes through the canvas's getGameAction.
     */
    public static int mapKey(int code, Canvas canvas) {
        switch (code) {
            case -7:
                return 0;
            case -6:
                return Canvas.FIRE;
            case Canvas.KEY_NUM2:
                return Canvas.UP;
            case Canvas.KEY_NUM4:
                return Canvas.LEFT;
            case Canvas.KEY_NUM5:
                return Canvas.FIRE;
            case Canvas.KEY_NUM6:
                return Canvas.RIGHT;
            case Canvas.KEY_NUM8:
                return Canvas.DOWN;
            default:
                return canvas.getGameAction(code);
        }
    }

    public static void deleteStore(String name) {
        log(new StringBuffer().append("deleteRS(").append(name).append(")").toString());
        try {
            // The existence check comes first because deleteRecordStore throws
            // RecordStoreNotFoundException for a missing name; any RecordStoreException is logged
            // and swallowed.
            if (storeExists(name)) {
                RecordStore.deleteRecordStore(name);
            }
        } catch (RecordStoreException e) {
            log(e.toString());
            e.printStackTrace();
        }
    }

    public static boolean storeExists(String name) {
        log(new StringBuffer().append("hasRS(").append(name).append(")").toString());
        boolean exists = false;
        try {
            // listRecordStores returns null when the suite owns no stores; names are compared
            // exactly, case included.
            String[] stores = RecordStore.listRecordStores();
            if (stores != null) {
                for (int i = 0; i < stores.length; i++) {
                    if (stores[i].equals(name)) {
                        exists = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            log(e.toString());
            e.printStackTrace();
        }
        log(new StringBuffer().append("hasRS() return ").append(exists).toString());
        return exists;
    }

    public static int randomInt(int upper) {
        if (upper < 0) {
            return 0;
        }
        // Returns a value from 0 to upper inclusive: the mask clears the sign bit, so the
        // remainder is never negative, and upper 5 gives 0 to 5. For upper = Integer.MAX_VALUE,
        // upper + 1 wraps to Integer.MIN_VALUE, and the masked value comes back unchanged.
        return (random.nextInt() & Integer.MAX_VALUE) % (upper + 1);
    }
}
