import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing helper shared by the renderers: mutable images, filled triangles, and the count of
 * frames drawn.
 */
public class Drawer {
    /** Bit 8: triangles can be drawn, so the road is drawn as triangles. */
    public static final int TRIANGLES = 8;

    /** Frames drawn so far; the canvas counts one for each paint. */
    public int frames;

    public Image createImage(int w, int h, int color) {
        Image image = Image.createImage(w, h);
        Graphics g = image.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, w, h);
        return image;
    }

    /** Fills the triangle in color and leaves the current colour as it was. */
    public void drawTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int color) {
        int current = g.getColor();
        g.setColor(color);
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
        g.setColor(current);
    }

    public int getFlags() {
        return TRIANGLES;
    }

    public int frameCount() {
        return frames;
    }
}
