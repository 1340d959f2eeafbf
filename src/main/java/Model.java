/**
 * A 3D model: vertices as signed bytes, faces as vertex indices (a negative index flags the
 * face, its absolute value is the vertex), and texture coordinates for each face corner.
 */
public abstract class Model {
    public int width;
    public int height;
    public int depth;
    public byte[] vertexX;
    public byte[] vertexY;
    public byte[] vertexZ;
    public short[] vertexA;
    public short[] vertexB;
    public short[] vertexC;
    public short[] texIndexA;
    public short[] texIndexB;
    public short[] texIndexC;
    public byte[] texU;
    public byte[] texV;
    /** Face colours, picked by textureIndex; when null, flat faces use the renderer's default. */
    public int[] textures;
    public short[] textureIndex;
}
