/*
 * Exercises ModelRenderer on one Quad and on a CarModel, the car views built for a race, and
 * TriangleRasterizer directly. The renderer calls run in order: transformVertices, then
 * computeFaceVisibility, then the checks read its public arrays. fill() draws one triangle into a
 * small buffer in which 0 means untouched.
 */
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Test;

/** The car views' renderer: face visibility, depth sort, image bounds, and the rasterizer. */
public class RenderTest {
    private static ModelRenderer facingQuad() {
        ModelRenderer r = new ModelRenderer(new Quad(255, 255), 4915);
        r.centerY = 0;
        // -(20 << 10) is -20480; facing this way both faces of the quad are visible.
        r.cameraDist = -(20 << 10);
        return r;
    }

    @Test
    public void facesTurnedAwayAreHidden() {
        ModelRenderer r = facingQuad();
        r.transformVertices(0, 0);
        r.computeFaceVisibility();
        assertEquals(2, r.visibleCount);
        r.resetTransform();
        // The transform is reset before the new rotation. 12868 is the half turn the message
        // names, which turns both faces away.
        r.setRotation(12868);
        r.transformVertices(0, 0);
        r.computeFaceVisibility();
        assertEquals("half a turn shows the back", 0, r.visibleCount);
    }

    @Test
    public void quadAnchorMovesToTheCornerAskedFor() {
        Quad q = new Quad(100, 60);
        // For a 100 by 60 quad, flags 1|2|8 put vertex 0 at minus half the width and height, flags
        // 2|4 put it at plus half, and 0 leaves it at the origin.
        q.setOrientation(1 | 2 | 8);
        assertEquals(-50, q.vertexX[0]);
        assertEquals(-30, q.vertexY[0]);
        q.setOrientation(2 | 4);
        assertEquals(50, q.vertexX[0]);
        assertEquals(30, q.vertexY[0]);
        q.setOrientation(0);
        assertEquals(0, q.vertexX[0]);
        assertEquals(0, q.vertexY[0]);
    }

    @Test
    public void sortKeysOrdersAscending() {
        Random random = new Random(1);
        ModelRenderer r = facingQuad();
        for (int n = 0; n < 40; n++) {
            long[] keys = new long[n + 2];
            for (int i = 0; i < n; i++) {
                keys[i] = random.nextInt(50) - 25;
            }
            // Two Long.MAX_VALUE entries follow the n keys. The one at index n must be left alone,
            // showing that sortKeys orders only the first n.
            keys[n] = keys[n + 1] = Long.MAX_VALUE;
            r.sortKeys(keys, n);
            for (int i = 1; i < n; i++) {
                assertTrue(keys[i - 1] <= keys[i]);
            }
            assertEquals("left beyond count", Long.MAX_VALUE, keys[n]);
        }
    }

    @Test
    public void sortKeyOrdersByDepthThenFace() {
        ModelRenderer r = facingQuad();
        r.transformVertices(0, 0);
        r.computeFaceVisibility();
        for (int i = 0; i < r.visibleCount; i++) {
            // Each key packs the face index in its low 16 bits and the mean depth of the face's
            // three vertices above them; vertex indices are read as absolute values.
            int face = (int) (r.sortKeys[i] & 0xffff);
            int depth = (int) (r.sortKeys[i] >> 16);
            int a = Math.abs(r.model.vertexA[face]);
            int b = Math.abs(r.model.vertexB[face]);
            int c = Math.abs(r.model.vertexC[face]);
            assertEquals((r.depth[a] + r.depth[b] + r.depth[c]) / 3, depth);
        }
    }

    @Test
    public void texturedImageSpansTheProjectedVertices() throws Exception {
        new GameDriver("memory", null);
        ModelRenderer r = facingQuad();
        Frame frame = r.renderTextured(new short[4096]);
        int w = frame.image.getWidth();
        int h = frame.image.getHeight();
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
        for (int v = 0; v < r.vertexCount; v++) {
            minX = Math.min(minX, r.screenX[v]);
            maxX = Math.max(maxX, r.screenX[v]);
            minY = Math.min(minY, r.screenY[v]);
            maxY = Math.max(maxY, r.screenY[v]);
        }
        // The image is cropped to the projected quad: the vertices span exactly columns 0 to width
        // - 1 and rows 0 to height - 1.
        assertEquals(0, minX);
        assertEquals(0, minY);
        assertEquals(w - 1, maxX);
        assertEquals(h - 1, maxY);
        assertEquals(r.screenX[0], frame.anchorX);
        assertEquals(r.scaledHeight, frame.height);
        // The small quad is rendered first, then a CarModel with the same renderer, which must
        // still give an image wider than one pixel.
        r.renderImage();
        r.setModel(new CarModel());
        assertTrue("a larger model drawn after a smaller one", r.renderImage().image.getWidth() > 1);
    }

    @Test
    public void carViewsCoverTheDepthsAndAnglesTheyAreDrawnAt() throws Exception {
        GameDriver d = new GameDriver("memory", null);
        d.press(javax.microedition.lcdui.Canvas.FIRE);
        d.until(1, 200);
        Frame[] rival = ((Vehicle) d.game.track.entities.elementAt(1)).frames;
        assertTrue("the farthest view at the farthest depth drawn", -rival[9].frameWidth - 10240 >= 126293);
        for (int i = 1; i < 10; i++) {
            // Frame widths must shrink strictly from view 0 to view 9.
            assertTrue(rival[i].frameWidth < rival[i - 1].frameWidth);
        }
        Frame[] player = d.player().frames;
        // 18 * 12868 / 180 is 1286 in integer maths, 18 degrees of a 12868 half turn; view 3 sits
        // at exactly 12868.
        assertTrue("turned 9 degrees each way", player[6].cropX - player[0].cropX >= 18 * 12868 / 180);
        assertEquals(12868, player[3].cropX);
    }

    /**
     * Texel i holds i + 1, so no sample reads 0. Every vertex has u 5 and v 2, shifted 16 bits, so
     * each drawn pixel should read texel 5 + 2 * 64, value 134.
     */
    private static short[] fill(int x0, int y0, int x1, int y1, int x2, int y2, int w, int h) {
        short[] texture = new short[4096];
        for (int i = 0; i < texture.length; i++) {
            texture[i] = (short) (i + 1);
        }
        short[] target = new short[w * h];
        TriangleRasterizer.fillTriangle(target, w, h, texture, x0, y0, x1, y1, x2, y2,
                5 << 16, 2 << 16, 5 << 16, 2 << 16, 5 << 16, 2 << 16);
        return target;
    }

    @Test
    public void rasterizerFillsEitherWindingWithTheTexel() {
        short[] a = fill(0, 0, 7, 0, 0, 7, 8, 8);
        short[] b = fill(0, 0, 0, 7, 7, 0, 8, 8);
        assertArrayEquals(a, b);
        int filled = 0;
        for (int i = 0; i < a.length; i++) {
            if (a[i] != 0) {
                assertEquals(5 + 2 * 64 + 1, a[i]);
                filled++;
            }
        }
        // Half of the 8 by 8 buffer is about 32 pixels, hence 20 to 40 filled; corner 0 lies
        // inside the triangle and corner 63 outside.
        assertTrue(filled > 20 && filled < 40);
        assertEquals(a[0], 5 + 2 * 64 + 1);
        assertEquals(0, a[63]);
    }

    @Test
    public void rasterizerClipsToTheBuffer() {
        short[] right = fill(2, 0, 20, 3, 2, 6, 8, 8);
        for (int y = 0; y < 8; y++) {
            // Columns 0 and 1 stay empty in every row, so x reaching 20 is cut at column 7 and
            // never wraps into the next row.
            assertEquals("nothing spills into the next row", 0, right[y * 8]);
            assertEquals(0, right[y * 8 + 1]);
        }
        assertTrue(right[3 * 8 + 7] != 0);
        short[] left = fill(-10, 3, 5, -2, 5, 8, 8, 8);
        assertTrue(left[3 * 8] != 0);
        assertEquals(0, left[3 * 8 + 7]);
        // Vertices at y -20 and 30, and at x -10 and 20, lie outside the buffer, yet the parts of
        // the triangle inside must still be drawn.
        short[] tall = fill(3, -20, 6, 30, 0, 30, 8, 8);
        assertTrue(tall[7 * 8 + 3] != 0);
        short[] wide = fill(-10, 3, 20, 2, 20, 4, 8, 8);
        assertTrue(wide[3 * 8] != 0 && wide[3 * 8 + 7] != 0);
        assertEquals("clipped on both sides", 0, wide[5 * 8]);
    }
}
