import javax.microedition.lcdui.Image;

/** Loads PNG resources from the application's jar. */
public class ImageLoader {
    /** Throws a RuntimeException when the image cannot be read. */
    public static Image load(String path) {
        try {
            return Image.createImage(path);
        } catch (java.io.IOException e) {
            throw new RuntimeException(path);
        }
    }
}
