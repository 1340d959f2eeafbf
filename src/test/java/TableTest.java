import static org.junit.Assert.*;

import org.junit.Test;

/** The road's curves (LookupTable, CubicSpline, InterpolatedTable), its segments and nodes. */
public class TableTest {
    private static final int KEY = 1 << 15;

    @Test
    public void oneKeyTableIsConstant() {
        InterpolatedTable width = new InterpolatedTable("\u0000", "\n", 90 * KEY);
        assertEquals(40960, width.valueAt(0));
        assertEquals(40960, width.valueAt(12345678));
        assertEquals(40960, width.valueAt(-5));
        assertEquals(0, width.slopeAt(5000));
    }

    @Test
    public void interpolatedTableBlendsClampsAndWraps() {
        InterpolatedTable t = new InterpolatedTable("\u0000\u0002", "\u0000\u0008", 0);
        assertEquals(3, t.table.length);
        assertEquals(8192, t.valueAt(KEY / 2));
        assertEquals(16384, t.valueAt(KEY));
        assertEquals("clamped below", 0, t.valueAt(-KEY));
        assertEquals("clamped above", 32768, t.valueAt(5 * KEY));
        assertEquals(2048, t.slopeAt(KEY + 100));
        assertEquals(0, t.slopeAt(5 * KEY));
        InterpolatedTable wrapped = new InterpolatedTable("\u0000\u0002", "\u0000\u0008", 2 * KEY);
        assertEquals(wrapped.valueAt(KEY / 2), wrapped.valueAt(2 * KEY + KEY / 2));
        assertEquals(wrapped.valueAt(3 * KEY / 2), wrapped.valueAt(-KEY / 2));
        InterpolatedTable late = new InterpolatedTable("\u0002\u0004", "\u0000\u0008", 0);
        assertEquals("first key above zero", 16384, late.valueAt(3 * KEY));
        assertEquals(32768, late.valueAt(4 * KEY));
    }

    @Test
    public void valuesAreSignedBytes() {
        InterpolatedTable t = new InterpolatedTable("\u0000\u0001", "\u00ec\u0014", 0);
        assertEquals(-20 << 12, t.valueAt(0));
        assertEquals(20 << 12, t.valueAt(KEY));
    }

    @Test
    public void splineFollowsARampWithItsSlopeInFixedPoint() {
        CubicSpline ramp = new CubicSpline("\u0000\u0008", "\u0000\u0008", 0);
        assertEquals(18432, ramp.valueAt(4 * KEY + KEY / 2), 16);
        assertEquals(512, ramp.slopeAt(4 * KEY + KEY / 2), 8);
        CubicSpline flat = new CubicSpline("\u0000\u0008", "\u0005\u0005", 0);
        assertEquals(20480, flat.valueAt(3 * KEY), 16);
        assertEquals(0, flat.slopeAt(3 * KEY));
        assertEquals("clamped past the end", flat.valueAt(8 * KEY), flat.valueAt(20 * KEY));
        CubicSpline lap = new CubicSpline("\u0000\u0004\u0008", "\u0000\n\u0000", 8 * KEY);
        assertEquals(lap.valueAt(3 * KEY + 77), lap.valueAt(11 * KEY + 77));
        assertEquals(lap.valueAt(7 * KEY), lap.valueAt(-KEY));
    }

    @Test
    public void segmentInterpolatesPositionsAndKeepsItsEnds() {
        RoadSegment s0 = new RoadSegment();
        RoadSegment s1 = new RoadSegment();
        s0.distance = 100;
        s1.distance = 200;
        s1.worldX = 4096;
        s0.worldY = 4096;
        s1.width = 8192;
        s0.roadColor = 1;
        s0.leftColor = 2;
        s0.rightColor = 3;
        s1.roadColor = 9;
        s1.node = new Node();
        RoadSegment mid = new RoadSegment();
        assertEquals(2048, mid.interpolate(s0, s1, 150));
        assertEquals(150, mid.distance);
        assertEquals(2048, mid.worldX);
        assertEquals(2048, mid.worldY);
        assertEquals(4096, mid.width);
        assertSame(s1.node, mid.node);
        assertEquals(1, mid.roadColor);
        assertEquals(2, mid.leftColor);
        assertEquals(3, mid.rightColor);
        s1.distance = 100;
        assertEquals("equal distances copy s0", 0, mid.interpolate(s0, s1, 100));
        assertEquals(0, mid.worldX);
    }

    @Test
    public void nodesLinkInOrderAndUnlink() {
        Node a = new Node();
        Node b = new Node();
        Node c = new Node();
        assertSame(c, a.insertAfter(b).insertAfter(c));
        assertSame(b, a.next);
        assertSame(a, b.prev);
        assertSame(c, b.next);
        assertSame(b, c.prev);
        assertSame(c, b.unlink());
        assertSame(c, a.next);
        assertSame(a, c.prev);
        assertSame("keeps its own links", a, b.prev);
        assertNull(c.unlink());
        assertNull(a.next);
        a.insertAfter(c);
        a.insertAfter(b);
        assertSame("inserted before c", b, c.prev);
    }
}
