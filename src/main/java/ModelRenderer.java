/*
 * Renders a Model into an image in three steps. transformVertices scales each vertex by scale/128,
 * rotates it with the m00 to m22 entries and divides by depth to get per-vertex screen
 * coordinates. A bounds step then shifts those coordinates so the smallest X and Y become 0.
 * renderImage then calls drawFaces, which culls back faces, sorts the rest by depth, fills them
 * through the shared drawer and outlines edges next to hidden faces; renderTextured instead
 * rasterizes into a short buffer that is encoded and decoded as an Image. The screen, depth,
 * visibility and sort arrays are shared between these steps, so transformVertices must run first.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Projects a Model through a fixed-point matrix where 4096 is 1.0, then draws flat
 * faces with outlines or rasterizes a texture.
 */
public class ModelRenderer {
    /**
     * Perspective gain in bits: projected offsets are dx << precisionShift divided by depth, so 6
     * scales by 64. Static, so every renderer shares it.
     */
    public static int precisionShift = 6;
    /**
     * Per-vertex projected coordinates written by transformVertices; createBuffer or computeBounds
     * then shifts them so the minimum X and Y become 0.
     */
    protected int[] screenX;
    protected int[] screenY;
    /**
     * Per-vertex depth relative to cameraDist, used as the perspective divisor and averaged into
     * sortKeys.
     */
    protected int[] depth;
    protected int faceCount;
    protected int vertexCount;
    public Model model;
    public int defaultColor = -1;
    public int fillColor;
    public int backColor = -1;
    protected Drawer drawer;
    /**
     * Every use shifts the product right by 7, so 128 means 1:1; a model width of 40 with scale
     * 256 gives scaledWidth 80.
     */
    private int scale;
    public int scaledWidth;
    public int scaledHeight;
    public int scaledDepth;
    public int centerX;
    public int centerY;
    public int cameraDist = 1044480;
    public int offsetY;
    public int angle;
    public int shade;
    /**
     * Highest face index; findAdjacentFace starts its backward search here.
     */
    public short lastFace;
    /**
     * Number of leading sortKeys entries filled by the latest computeFaceVisibility; later entries
     * are stale.
     */
    protected int visibleCount;
    /**
     * Sorting these longs ascending orders faces by average depth and breaks ties by face index.
     */
    public long[] sortKeys;
    /**
     * Per face, the face sharing edge A-B (neighborA), B-C (neighborB) or C-A (neighborC), or
     * faceCount when no other face shares it.
     */
    protected short[] neighborA;
    protected short[] neighborB;
    protected short[] neighborC;
    /**
     * One slot per face plus an extra slot at index faceCount that is never set, so it stays false
     * and a missing neighbor reads as hidden.
     */
    protected boolean[] visible;
    /**
     * Static counters advanced once per drawFaces call: frameTick wraps through 0 to 255, cycle
     * through 0 to 15.
     */
    public static int frameTick = 0;
    public static int cycle = 0;
    /**
     * transformVertices reads only m00 to m22; setRotation rewrites the first and third rows,
     * including m03 and m23.
     */
    public int m00;
    public int m01;
    public int m02;
    public int m03;
    public int m10;
    public int m11;
    public int m12;
    public int m13;
    public int m20;
    public int m21;
    public int m22;
    public int m23;

    public ModelRenderer(Model model, int scale) {
        this.scale = scale;
        // The drawer is read once here, so later changes to BaseCanvas.drawer do not reach this
        // renderer.
        this.drawer = BaseCanvas.drawer;
        setModel(model);
    }

    public void setModel(Model model) {
        this.model = model;
        // Face count comes from vertexA and vertex count from vertexX; the other face and vertex
        // arrays are read with the same indices.
        this.faceCount = model.vertexA.length;
        this.vertexCount = model.vertexX.length;
        this.screenX = new int[this.vertexCount];
        this.screenY = new int[this.vertexCount];
        this.depth = new int[this.vertexCount];
        // The face tables are rebuilt for the new model when it is drawn.
        this.visible = null;
        // Clearing neighborA makes drawFaces rebuild all three neighbor tables.
        this.neighborA = null;
        this.scaledWidth = (model.width * this.scale) >> 7;
        this.scaledHeight = (model.height * this.scale) >> 7;
        this.scaledDepth = (model.depth * this.scale) >> 7;
        // Each model change starts from the identity matrix, discarding earlier setRotation calls.
        resetTransform();
    }

    /**
     * w and h only add their halves to the result; both render methods pass 0 and leave placement
     * to the bounds step.
     */
    protected void transformVertices(int w, int h) {
        int w2 = w >> 1;
        int h2 = h >> 1;
        int r00 = this.m00;
        int r01 = this.m01;
        int r02 = this.m02;
        int r10 = this.m10;
        int r11 = this.m11;
        int r12 = this.m12;
        int r20 = this.m20;
        int r21 = this.m21;
        int r22 = this.m22;
        int v = this.vertexCount - 1;
        while (v >= 0) {
            int vx = (this.model.vertexX[v] * this.scale) >> 7;
            int vy = (this.model.vertexY[v] * this.scale) >> 7;
            int vz = (this.model.vertexZ[v] * this.scale) >> 7;
            // The matrix entries carry a factor of 4096, so the shift by 12 returns to model
            // units; the identity matrix leaves tx equal to vx.
            int tx = ((vx * r00) + (vy * r01) + (vz * r02)) >> 12;
            int ty = ((vx * r10) + (vy * r11) + (vz * r12)) >> 12;
            int tz = ((vx * r20) + (vy * r21) + (vz * r22)) >> 12;
            int dx = tx - this.centerX;
            int dy = ty - this.centerY;
            int dz = tz - this.cameraDist;
            this.depth[v] = dz;
            // With precisionShift 6, dx 1000 and dz 2000 give 32, plus w2. When tz equals
            // cameraDist, dz is 0 and the division throws ArithmeticException.
            this.screenX[v] = ((dx << precisionShift) / dz) + w2;
            this.screenY[v] = ((-dy << precisionShift) / dz) + h2;
            v--;
        }
    }

    /**
     * Quadratic in face count: each edge of every face scans all other faces. drawFaces runs it
     * once per model.
     */
    protected void buildNeighbors() {
        this.neighborA = new short[this.faceCount];
        this.neighborB = new short[this.faceCount];
        this.neighborC = new short[this.faceCount];
        this.lastFace = (short) (this.faceCount - 1);
        for (int i = 0; i < this.faceCount; i++) {
            this.neighborA[i] = findAdjacentFace(i, this.model.vertexA[i], this.model.vertexB[i]);
            this.neighborB[i] = findAdjacentFace(i, this.model.vertexB[i], this.model.vertexC[i]);
            this.neighborC[i] = findAdjacentFace(i, this.model.vertexC[i], this.model.vertexA[i]);
        }
    }

    /**
     * Returns the highest-indexed face other than face containing both edge vertices, reading
     * negative entries by their absolute value, or faceCount if none does. In a Quad, face 0's
     * edge from vertex 3 to vertex 1 lies in face 1, so neighborC[0] is 1.
     */
    protected short findAdjacentFace(int face, int edgeA, int edgeB) {
        if (edgeA < 0) {
            edgeA = -edgeA;
        }
        if (edgeB < 0) {
            edgeB = -edgeB;
        }
        int t = this.lastFace;
        while (t >= 0) {
            if (t != face) {
                int ta = this.model.vertexA[t];
                int tb = this.model.vertexB[t];
                int tc = this.model.vertexC[t];
                if (ta < 0) {
                    ta = -ta;
                }
                if (tb < 0) {
                    tb = -tb;
                }
                if (tc < 0) {
                    tc = -tc;
                }
                if ((edgeA == ta || edgeA == tb || edgeA == tc) && (edgeB == ta || edgeB == tb || edgeB == tc)) {
                    return (short) t;
                }
            }
            t--;
        }
        return (short) this.faceCount;
    }

    /**
     * Back-face test on projected coordinates: the 2D cross product of (A - B) and (C - B) must be
     * non-negative, so zero-area faces count as visible. Each visible face gets a sort key.
     */
    protected void computeFaceVisibility() {
        // Allocated once per model, sized by its face count.
        if (this.visible == null) {
            this.visible = new boolean[(this.faceCount + 1)];
            this.sortKeys = new long[this.faceCount];
        }
        this.visibleCount = 0;
        for (int i = 0; i < this.faceCount; i++) {
            int ia = this.model.vertexA[i];
            int ib = this.model.vertexB[i];
            int ic = this.model.vertexC[i];
            if (ia < 0) {
                ia = -ia;
            }
            if (ib < 0) {
                ib = -ib;
            }
            if (ic < 0) {
                ic = -ic;
            }
            if (((this.screenX[ia] - this.screenX[ib]) * (this.screenY[ic] - this.screenY[ib])) - ((this.screenY[ia] - this.screenY[ib]) * (this.screenX[ic] - this.screenX[ib])) >= 0) {
                this.visible[i] = true;
                // average depth in the high bits, face index in the low 16 bits
                this.sortKeys[this.visibleCount] = (long) (((this.depth[ia] + this.depth[ib]) + this.depth[ic]) / 3);
                // Division by 3 truncates toward zero: depths -300, -303 and -306 average to -303,
                // giving key -303 << 16 | i. Negative averages still sort correctly because the
                // shift keeps the sign and leaves the low bits zero.
                this.sortKeys[this.visibleCount] = this.sortKeys[this.visibleCount] << 16;
                this.sortKeys[this.visibleCount++] |= i;
            } else {
                this.visible[i] = false;
            }
        }
    }

    public Frame renderImage() {
        // The order matters: createBuffer shifts the coordinates that drawFaces then draws with.
        transformVertices(0, 0);
        Image buffer = createBuffer();
        drawFaces(buffer.getGraphics());
        return new Frame(buffer, this);
    }

    public Frame renderTextured(short[] texture) {
        transformVertices(0, 0);
        // Same shift as createBuffer, but only the size is returned, since the pixels go into a
        // short array rather than an Image.
        int[] dims = computeBounds();
        int w = dims[0];
        int h = dims[1];
        short[] buffer = new short[(w * h)];
        rasterizeTexture(buffer, w, h, texture);
        byte[] png = BaseCanvas.encodeImage(buffer, w, h);
        // Dropping the buffer and requesting a collection before decoding gives the VM a chance to
        // reclaim the raw pixels before the Image is allocated.
        buffer = null;
        System.gc();
        Image frame = Image.createImage(png, 0, png.length);
        return new Frame(frame, this);
    }

    /**
     * With X running from -5 to 10, the vertices move to 0 through 15 and the image is 16 wide.
     */
    private Image createBuffer() {
        int maxX = -2147483647;
        int minX = Integer.MAX_VALUE;
        int maxY = -2147483647;
        int minY = Integer.MAX_VALUE;
        int v = this.vertexCount - 1;
        while (v >= 0) {
            if (this.screenX[v] < minX) {
                minX = this.screenX[v];
            }
            if (this.screenX[v] > maxX) {
                maxX = this.screenX[v];
            }
            if (this.screenY[v] < minY) {
                minY = this.screenY[v];
            }
            if (this.screenY[v] > maxY) {
                maxY = this.screenY[v];
            }
            v--;
        }
        for (int v2 = this.vertexCount - 1; v2 >= 0; v2--) {
            this.screenX[v2] -= minX;
            this.screenY[v2] -= minY;
        }
        return this.drawer.createImage((maxX - minX) + 1, (maxY - minY) + 1, 0);
    }

    private int[] computeBounds() {
        int maxX = -2147483647;
        int minX = Integer.MAX_VALUE;
        int maxY = -2147483647;
        int minY = Integer.MAX_VALUE;
        int v = this.vertexCount - 1;
        while (v >= 0) {
            if (this.screenX[v] < minX) {
                minX = this.screenX[v];
            }
            if (this.screenX[v] > maxX) {
                maxX = this.screenX[v];
            }
            if (this.screenY[v] < minY) {
                minY = this.screenY[v];
            }
            if (this.screenY[v] > maxY) {
                maxY = this.screenY[v];
            }
            v--;
        }
        for (int v2 = this.vertexCount - 1; v2 >= 0; v2--) {
            this.screenX[v2] -= minX;
            this.screenY[v2] -= minY;
        }
        return new int[]{(maxX - minX) + 1, (maxY - minY) + 1};
    }

    protected void drawFaces(Graphics g) {
        int va;
        int vb;
        int vc;
        // Built lazily once per model; setModel clears them.
        if (this.neighborA == null) {
            buildNeighbors();
        }
        g.setColor(this.fillColor);
        // Must precede the sort, since it fills sortKeys and visibleCount.
        computeFaceVisibility();
        sortKeys(this.sortKeys, this.visibleCount);
        cycle++;
        if (cycle >= 16) {
            cycle = 0;
        }
        frameTick++;
        if (frameTick > 255) {
            frameTick = 0;
        }
        // Walking from the end draws the largest average depth first, so faces with smaller depth
        // paint over it.
        int f = this.visibleCount - 1;
        while (f >= 0) {
            int face = (int) (this.sortKeys[f] & 65535);
            int rawA = this.model.vertexA[face];
            int rawB = this.model.vertexB[face];
            int rawC = this.model.vertexC[face];
            if (rawA < 0) {
                va = -rawA;
            } else {
                va = rawA;
            }
            if (rawB < 0) {
                vb = -rawB;
            } else {
                vb = rawB;
            }
            if (rawC < 0) {
                vc = -rawC;
            } else {
                vc = rawC;
            }
            int ax = this.screenX[va];
            int bx = this.screenX[vb];
            int cx = this.screenX[vc];
            int ay = this.screenY[va];
            int by = this.screenY[vb];
            int cy = this.screenY[vc];
            // With a textures table, the face's textureIndex selects the value passed as the
            // triangle color; otherwise defaultColor is used.
            if (this.model.textures != null) {
                this.drawer.drawTriangle(g, ax, ay, bx, by, cx, cy, this.model.textures[this.model.textureIndex[face]]);
            } else {
                this.drawer.drawTriangle(g, ax, ay, bx, by, cx, cy, this.defaultColor);
            }
            // An edge is outlined when the face across it is back-facing or absent.
            if (!this.visible[this.neighborA[face]]) {
                g.drawLine(ax, ay, bx, by);
            }
            if (!this.visible[this.neighborB[face]]) {
                g.drawLine(bx, by, cx, cy);
            }
            if (!this.visible[this.neighborC[face]]) {
                g.drawLine(cx, cy, ax, ay);
            }
            f--;
        }
    }

    /**
     * Same culling and order as drawFaces but without outlines, so the neighbor tables are never
     * needed.
     */
    protected void rasterizeTexture(short[] buffer, int w, int h, short[] texture) {
        computeFaceVisibility();
        sortKeys(this.sortKeys, this.visibleCount);
        for (int f = this.visibleCount - 1; f >= 0; f--) {
            int face = (int) (this.sortKeys[f] & 65535);
            int va = this.model.vertexA[face];
            int vb = this.model.vertexB[face];
            int vc = this.model.vertexC[face];
            if (va < 0) {
                va = -va;
            }
            if (vb < 0) {
                vb = -vb;
            }
            if (vc < 0) {
                vc = -vc;
            }
            int ax = this.screenX[va];
            int bx = this.screenX[vb];
            int cx = this.screenX[vc];
            int ay = this.screenY[va];
            int by = this.screenY[vb];
            int cy = this.screenY[vc];
            short tia = this.model.texIndexA[face];
            short tib = this.model.texIndexB[face];
            short tic = this.model.texIndexC[face];
            byte[] tu = this.model.texU;
            byte[] tv = this.model.texV;
            // & 255 reads a byte of -1 as 255, which becomes 255 << 14 = 4177920.
            int au = (tu[tia] & 255) << 14;
            int av = (tv[tia] & 255) << 14;
            int bu = (tu[tib] & 255) << 14;
            int bv = (tv[tib] & 255) << 14;
            int cu = (tu[tic] & 255) << 14;
            int cv = (tv[tic] & 255) << 14;
            TriangleRasterizer.fillTriangle(buffer, w, h, texture, ax, ay, bx, by, cx, cy, au, av, bu, bv, cu, cv);
        }
    }

    /**
     * Premultiplies the matrix by a rotation mixing its first and third rows, so calls accumulate;
     * the second row is untouched and angle keeps only the latest argument. If cosRadians and
     * sinRadians return 0 and 4096, identity becomes m00 0, m02 4096 and m20 -4096.
     */
    public void setRotation(int angle) {
        this.angle = angle;
        int c = FixedMath.cosRadians(angle);
        int s = FixedMath.sinRadians(angle);
        int n00 = (int) (((long) this.m00 * c + this.m20 * s) >> 12);
        int n01 = (int) (((long) this.m01 * c + this.m21 * s) >> 12);
        int n02 = (int) (((long) this.m02 * c + this.m22 * s) >> 12);
        int n03 = (int) (((long) this.m03 * c + this.m23 * s) >> 12);
        int n20 = (int) (((long) this.m20 * c - this.m00 * s) >> 12);
        int n21 = (int) (((long) this.m21 * c - this.m01 * s) >> 12);
        int n22 = (int) (((long) this.m22 * c - this.m02 * s) >> 12);
        int n23 = (int) (((long) this.m23 * c - this.m03 * s) >> 12);
        this.m00 = n00;
        this.m01 = n01;
        this.m02 = n02;
        this.m03 = n03;
        this.m20 = n20;
        this.m21 = n21;
        this.m22 = n22;
        this.m23 = n23;
    }

    public void resetTransform() {
        this.m00 = 4096;
        this.m03 = 0;
        this.m01 = 0;
        this.m02 = 0;
        this.m11 = 4096;
        this.m10 = 0;
        this.m13 = 0;
        this.m12 = 0;
        this.m22 = 4096;
        this.m21 = 0;
        this.m20 = 0;
        this.m23 = 0;
    }

    /**
     * Median-of-three quicksort that leaves ranges of five or fewer keys for insertionSort. The
     * pivot is parked at right - 1; keys[left] stops the downward scan and the pivot stops the
     * upward one, so neither scan needs a bounds check.
     */
    protected void quickSort(long[] keys, int left, int right) {
        if (right - left > 4) {
            int mid = (right + left) / 2;
            if (keys[left] > keys[mid]) {
                swap(keys, left, mid);
            }
            if (keys[left] > keys[right]) {
                swap(keys, left, right);
            }
            if (keys[mid] > keys[right]) {
                swap(keys, mid, right);
            }
            int j = right - 1;
            swap(keys, mid, j);
            int i = left;
            long val = keys[j];
            while (true) {
                i++;
                if (keys[i] >= val) {
                    do {
                        j--;
                    } while (keys[j] > val);
                    // Once j falls below i, the pivot moves to its final slot i and both sides are
                    // sorted recursively.
                    if (j >= i) {
                        swap(keys, i, j);
                    } else {
                        swap(keys, i, right - 1);
                        quickSort(keys, left, j);
                        quickSort(keys, i + 1, right);
                        return;
                    }
                }
            }
        }
    }

    protected void swap(long[] a, int i, int j) {
        long t = a[i];
        a[i] = a[j];
        a[j] = t;
    }

    protected void insertionSort(long[] keys, int left, int right) {
        for (int i = left + 1; i <= right; i++) {
            long k = keys[i];
            int j = i;
            while (j > left && keys[j - 1] > k) {
                keys[j] = keys[j - 1];
                j--;
            }
            keys[j] = k;
        }
    }

    /**
     * With count 0 or 1 both passes do nothing.
     */
    public void sortKeys(long[] keys, int count) {
        quickSort(keys, 0, count - 1);
        insertionSort(keys, 0, count - 1);
    }
}
