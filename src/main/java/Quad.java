/**
 * Builds a flat width-by-height rectangle at Z 0 from two triangles, (1, 2, 3) and (3, 4, 1), over
 * corners at plus or minus half the size; vertex 0 is used by no face. Texture slots 0 to 3 give
 * (0,0), (0,255), (255,255) and (255,0). Halves are cast to byte, so sizes above 255 wrap.
 */
public class Quad extends Model {
    private static final short[] indexSetA = {1, 3};
    private static final short[] indexSetB = {2, 4};
    private static final short[] indexSetC = {3, 1};
    private static final short[] indexSetD = {0, 2};
    private static final short[] indexSetE = {1, 3};
    private static final short[] indexSetF = {2, 0};
    private static final byte[] offsetSetA = {0, 0, -1, -1};
    private static final byte[] offsetSetB = {0, -1, -1, 0};

    public Quad(int width, int height) {
        this.width = width;
        this.height = height;
        this.depth = 0;
        this.vertexX = new byte[]{0, (byte) (-width / 2), (byte) (-width / 2), (byte) (width / 2), (byte) (width / 2)};
        this.vertexY = new byte[]{0, (byte) (height / 2), (byte) (-height / 2), (byte) (-height / 2), (byte) (height / 2)};
        this.vertexZ = new byte[5];
        this.vertexA = indexSetA;
        this.vertexB = indexSetB;
        this.vertexC = indexSetC;
        this.texIndexA = indexSetD;
        this.texIndexB = indexSetE;
        this.texIndexC = indexSetF;
        this.texU = offsetSetA;
        this.texV = offsetSetB;
    }

    /**
     * Bit 1, else bit 2, puts vertex 0's X on the left or right edge; bit 4, else bit 8, puts its
     * Y at plus or minus half the height; an unset pair resets it to 0.
     */
    public void setOrientation(int orientation) {
        if ((orientation & 1) != 0) {
            this.vertexX[0] = this.vertexX[1];
        } else if ((orientation & 2) != 0) {
            this.vertexX[0] = this.vertexX[3];
        } else {
            this.vertexX[0] = 0;
        }
        if ((orientation & 4) != 0) {
            this.vertexY[0] = this.vertexY[1];
        } else if ((orientation & 8) != 0) {
            this.vertexY[0] = this.vertexY[2];
        } else {
            this.vertexY[0] = 0;
        }
    }
}
