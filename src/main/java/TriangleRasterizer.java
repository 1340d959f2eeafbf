/**
 * Scan-converts one textured triangle into a short pixel buffer of the given width and height. The
 * vertices are first ordered so that vertex 0 is topmost, with vertex 1 on the left edge and
 * vertex 2 on the right. A loop then walks rows downward, stepping both edges with integer error
 * terms and carrying u and v along them, and fills each row between the edges. When the shorter
 * edge ends, it is replaced by the edge between vertices 1 and 2.
 */
public class TriangleRasterizer {
    // Fills a triangle in a 16-bit pixel buffer, sampling a 64x64 texture with affine u/v coordinates
    public static final void fillTriangle(short[] target, int width, int height, short[] texture, int x0, int y0, int x1, int y1, int x2, int y2, int u0, int v0, int u1, int v1, int u2, int v2) {
        // A negative cross product means the opposite winding. Swapping vertices 0 and 1 reverses
        // it, and the rotation below keeps the winding.
        if ((x0 - x2) * (y2 - y1) - (y2 - y0) * (x1 - x2) < 0) {
            int tmpX = x0;
            x0 = x1;
            x1 = tmpX;
            int tmpY = y0;
            y0 = y1;
            y1 = tmpY;
            int tmpU = u0;
            u0 = u1;
            u1 = tmpU;
            int tmpV = v0;
            v0 = v1;
            v1 = tmpV;
        }
        // rotate the vertices so that the first one is the topmost
        if (y2 <= y0 && y1 > y2) {
            int tmpX = x0;
            x0 = x2;
            x2 = x1;
            x1 = tmpX;
            int tmpY = y0;
            y0 = y2;
            y2 = y1;
            y1 = tmpY;
            int tmpU = u0;
            u0 = u2;
            u2 = u1;
            u1 = tmpU;
            int tmpV = v0;
            v0 = v2;
            v2 = v1;
            v1 = tmpV;
        } else if (y1 < y0) {
            int tmpX = x0;
            x0 = x1;
            x1 = x2;
            x2 = tmpX;
            int tmpY = y0;
            y0 = y1;
            y1 = y2;
            y2 = tmpY;
            int tmpU = u0;
            u0 = u1;
            u1 = u2;
            u2 = tmpU;
            int tmpV = v0;
            v0 = v1;
            v1 = v2;
            v2 = tmpV;
        }
        int midY = y1 < y2 ? y1 : y2;
        int bottomY = y1 < y2 ? y2 : y1;
        // Phase 0 is a flat top, where the left edge is replaced at once. Phase 1 is a flat bottom
        // or both edges already switched, so the loop returns on reaching midY. In phase 2 the
        // left edge ends first; in phase 3 the right edge ends first. The row at the bottom vertex
        // is never filled.
        int phase = y0 == y1 ? 0 : (y1 == y2 ? 1 : (y1 < y2 ? 2 : 3));
        int y = y0;
        int leftX = x0;
        int leftDx = x1 - x0;
        // A zero-height edge uses 1 as its height to avoid dividing by zero.
        int leftDy = y1 - y0 == 0 ? 1 : y1 - y0;
        int leftDy2 = 2 * leftDy;
        int leftError = 0;
        int leftStep = leftDx / leftDy;
        int leftSign = leftDx < 0 ? -1 : 1;
        // Each edge moves step pixels per row, plus one more in the sign direction when the error
        // passes dy. For dx 7 and dy 3, step is 2 and errorStep is 2, so the rows advance 2, 3, 2.
        int leftErrorStep = 2 * leftSign * (leftDx - leftStep * leftDy);
        int rightX = x0;
        int rightDx = x2 - x0;
        int rightDy = y2 - y0 == 0 ? 1 : y2 - y0;
        int rightDy2 = 2 * rightDy;
        int rightError = 0;
        int rightStep = rightDx / rightDy;
        int rightSign = rightDx < 0 ? -1 : 1;
        int rightErrorStep = 2 * rightSign * (rightDx - rightStep * rightDy);
        int leftU = u0;
        // u and v carry 16 fraction bits; the per-row deltas are truncated by integer division.
        int leftDu = (u1 - u0) / leftDy;
        int leftV = v0;
        int leftDv = (v1 - v0) / leftDy;
        int rightU = u0;
        int rightDu = (u2 - u0) / rightDy;
        int rightV = v0;
        int rightDv = (v2 - v0) / rightDy;
        while(true) {
            if (y >= midY) {
                if (phase == 1) {
                    return;
                }

                if (phase == 3) {
                    rightX = x2;
                    int dx = x1 - x2;
                    rightDy = y1 - y2 == 0 ? 1 : y1 - y2;
                    rightDy2 = 2 * rightDy;
                    rightError = 0;
                    rightStep = dx / rightDy;
                    rightSign = dx < 0 ? -1 : 1;
                    rightErrorStep = 2 * rightSign * (dx - rightStep * rightDy);
                    rightU = u2;
                    rightDu = (u1 - u2) / rightDy;
                    rightV = v2;
                    rightDv = (v1 - v2) / rightDy;
                } else {
                    leftX = x1;
                    int dx = x2 - x1;
                    leftDy = y2 - y1 == 0 ? 1 : y2 - y1;
                    leftDy2 = 2 * leftDy;
                    leftError = 0;
                    leftStep = dx / leftDy;
                    leftSign = dx < 0 ? -1 : 1;
                    leftErrorStep = 2 * leftSign * (dx - leftStep * leftDy);
                    leftU = u1;
                    leftDu = (u2 - u1) / leftDy;
                    leftV = v1;
                    leftDv = (v2 - v1) / leftDy;
                }

                midY = bottomY;
                phase = 1;
            }

            if (y >= 0 && y < height) {
                int span = rightX - leftX;
                int u = leftU;
                int du = (rightU - u) / (span == 0 ? 1 : span);
                int v = leftV;
                int dv = (rightV - v) / (span == 0 ? 1 : span);
                // Pixels from leftX up to rightX-1 are filled. A negative leftX skips those pixels
                // and advances u and v to match, and a rightX past width trims the end.
                int offset = y * width + leftX;
                if (leftX < 0) {
                    span += leftX;
                    offset -= leftX;
                    u -= leftX * du;
                    v -= leftX * dv;
                }

                if (rightX > width) {
                    span -= rightX - width;
                }

                while(--span >= 0) {
                    // Only bits 16 to 21 of u and v are used, so the texture repeats every 64
                    // texels and must hold at least 4096 entries.
                    short texel = texture[(u >> 16 & 0x3f) + ((v >> 16 & 0x3f) << 6)];
                    target[offset++] = texel;
                    u += du;
                    v += dv;
                }
            }

            ++y;
            leftU += leftDu;
            leftV += leftDv;
            rightU += rightDu;
            rightV += rightDv;
            leftX += leftStep;
            leftError += leftErrorStep;
            if (leftError > leftDy) {
                leftX += leftSign;
                leftError -= leftDy2;
            }

            rightX += rightStep;
            rightError += rightErrorStep;
            if (rightError > rightDy) {
                rightX += rightSign;
                rightError -= rightDy2;
            }
        }
    }
}
