package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

/**
 * Loads images from files and from the application's resources.
 */
final class ImageLoader {

    private ImageLoader() {
    }

    /**
     * Loads the image in the given file.
     *
     * @return the image, or null if there is no such file
     * @throws RuntimeException if the file cannot be read or decoded
     */
    public static Image load(String fileUrl) {
        FileConnection fc = null;
        InputStream in = null;
        try {
            fc = (FileConnection) Connector.open(IoUtils.toFileUrl(fileUrl), Connector.READ);
            if (!fc.exists()) {
                return null;
            }
            in = fc.openInputStream();
            return Image.createImage(in);
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        } finally {
            IoUtils.closeInput(in);
            IoUtils.closeConnection(fc);
        }
    }

    /**
     * Loads a resource ("/name.png") or a file.
     *
     * @return the image, or null if it cannot be read
     */
    public static Image loadImage(String path) {
        if (path == null) {
            return null;
        }
        if (path.startsWith("/")) {
            return ResourceUtil.loadImage(path);
        }
        try {
            return load(path);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
