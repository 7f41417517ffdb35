/*
 * Mutable integer rectangle kept as edges, with right and bottom exclusive: width is right - left,
 * and left >= right or top >= bottom means empty. Mutators change the rect in place, and intersect
 * writes into a caller-supplied result, so callers such as MainMenu.render can reuse preallocated
 * Rects each frame. readFrom and writeTo carry the four edges as DataInput/DataOutput ints in
 * left, top, right, bottom order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Rect {
    public int left;
    public int top;
    public int right;
    public int bottom;

    public Rect() {
        this.left = 0;
        this.top = 0;
        this.right = 0;
        this.bottom = 0;
    }

    public Rect(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public final void clear() {
        this.left = 0;
        this.top = 0;
        this.right = 0;
        this.bottom = 0;
    }

    public final void set(Rect source) {
        this.left = source.left;
        this.top = source.top;
        this.right = source.right;
        this.bottom = source.bottom;
    }

    public final void setBounds(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public final void setFromSize(int originX, int originY, int width, int height) {
        this.left = originX;
        this.top = originY;
        this.right = originX + width;
        this.bottom = originY + height;
    }

    public final void offset(int dx, int dy) {
        this.left += dx;
        this.right += dx;
        this.top += dy;
        this.bottom += dy;
    }

    /**
     * Grows each side outward: (10,10,20,20) inflated by (2,3) becomes (8,7,22,23); negative
     * amounts shrink it.
     */
    public final void inflate(int dx, int dy) {
        this.left -= dx;
        this.right += dx;
        this.top -= dy;
        this.bottom += dy;
    }

    public final int getWidth() {
        return this.right - this.left;
    }

    public final int getHeight() {
        return this.bottom - this.top;
    }

    public final boolean isEmpty() {
        return this.left >= this.right || this.top >= this.bottom;
    }

    /**
     * Edges that only touch do not overlap: spans 0..10 and 10..20 give false, because right 10 <=
     * other left 10.
     */
    public final boolean intersects(Rect other) {
        if (this.top >= other.bottom) {
            return false;
        } else if (this.left >= other.right) {
            return false;
        } else if (this.right <= other.left) {
            return false;
        } else if (this.bottom <= other.top) {
            return false;
        }
        return true;
    }

    /**
     * Example: (0,0,128,127) with (33,110,60,130) gives (33,110,60,127) and true. Disjoint inputs
     * still write a result, with left above right, and return false. result may be a or b itself,
     * since all four values are computed before any field is set.
     */
    public static boolean intersect(Rect a, Rect b, Rect result) {
        result.setBounds(
                Math.max(a.left, b.left),
                Math.max(a.top, b.top),
                Math.min(a.right, b.right),
                Math.min(a.bottom, b.bottom));
        return !result.isEmpty();
    }

    /**
     * Reads in the same order writeTo writes. If an IOException occurs, it is passed on to the
     * caller; fields read before it keep their new values and the rest keep their old ones.
     */
    public void readFrom(DataInputStream in) throws IOException {
        try {
            left = in.readInt();
            top = in.readInt();
            right = in.readInt();
            bottom = in.readInt();
        } catch (IOException ex) {
            Utils.log(ex.toString());
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * An IOException is logged and not passed on, unlike readFrom, so the stream may hold fewer
     * than four ints.
     */
    public void writeTo(DataOutputStream out) {
        try {
            out.writeInt(left);
            out.writeInt(top);
            out.writeInt(right);
            out.writeInt(bottom);
        } catch (IOException ex) {
            Utils.log(ex.toString());
            ex.printStackTrace();
        }
    }
}
