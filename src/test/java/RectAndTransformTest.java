/*
 * Checks Rect intersection and the combining of two turn-and-flip transforms that sprites are
 * drawn with.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The clipping and transform rules every sprite is drawn through. */
public class RectAndTransformTest {
    @Test
    public void intersectionKeepsTheOverlapAndEdgesDoNotTouch() {
        Rect a = new Rect();
        // From left 33, top 110, width 20 and height 10 the right edge is 53 and the bottom 120;
        // against b the overlap runs from 40 to 53 and 110 to 115, so 13 by 5.
        a.setFromSize(33, 110, 20, 10);
        Rect b = new Rect(40, 100, 128, 115);
        Rect out = new Rect();
        assertTrue(Rect.intersect(a, b, out));
        assertEquals(40, out.left);
        assertEquals(110, out.top);
        assertEquals(13, out.getWidth());
        assertEquals(5, out.getHeight());
        assertTrue(Rect.intersect(a, b, a));
        assertEquals(13, a.getWidth());

        // Its left edge equals a's right edge of 53, and a shared edge counts as no overlap.
        Rect touching = new Rect(53, 110, 60, 120);
        a.setFromSize(33, 110, 20, 10);
        assertFalse(a.intersects(touching));
        assertFalse(Rect.intersect(a, touching, out));
    }

    @Test
    public void aZeroTransformLeavesTheOtherAndTurnsAddUpModuloAFullCircle() {
        assertEquals(0x2000 | 0x5A, Utils.combineTransform(0, 0x2000 | 0x5A));
        assertEquals(0x10E, Utils.combineTransform(0x10E, 0));
        // The & 0x1FE keeps only the turn: 270 plus 180 is 450, which wraps to 90.
        assertEquals(0x5A, Utils.combineTransform(0x10E, 0xB4) & 0x1FE);
        assertEquals(0x10E, Utils.combineTransform(0x5A, 0xB4) & 0x1FE);
        assertEquals(0, Utils.combineTransform(0xB4, 0xB4) & 0x1FE);
        assertEquals("turns without flips give no flip", 0xB4, Utils.combineTransform(0x5A, 0x5A));
        assertEquals("a flip in one of the two stays", 0x2000 | 0xB4, Utils.combineTransform(0x2000 | 0x5A, 0x5A));
    }
}
