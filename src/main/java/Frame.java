/*
 * Holds one sprite image with placement metrics copied from a ModelRenderer's current fields at
 * construction, so the renderer must already hold the values that belong to that image. draw
 * places the image relative to its anchor.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Frame {
    public Image image;
    public int frameX;
    public int frameY;
    public int frameWidth;
    public int frameHeight;
    public int cropX;
    public int cropY;
    public int width;
    public int height;
    public int originX;
    public int anchorX;
    public int anchorY;

    public Frame(Image image, ModelRenderer renderer) {
        this.image = image;
        this.frameX = renderer.centerX;
        this.frameY = renderer.centerY;
        this.frameWidth = renderer.cameraDist;
        this.frameHeight = renderer.offsetY;
        this.cropX = renderer.angle;
        this.cropY = renderer.shade;
        this.width = renderer.scaledWidth;
        this.height = renderer.scaledHeight;
        this.originX = renderer.scaledDepth;
        this.anchorX = renderer.screenX[0];
        this.anchorY = renderer.screenY[0];
    }

    /**
     * Leaves every field zero and image null; callers must fill them before draw.
     */
    public Frame() {
    }

    /**
     * The image's top-left lands at (x - anchorX, y - anchorY).
     */
    public void draw(Graphics graphics, int x, int y) {
        graphics.drawImage(this.image, x - this.anchorX, y - this.anchorY, Graphics.TOP | Graphics.LEFT);
    }
}
