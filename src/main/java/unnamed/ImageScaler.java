package unnamed;

import java.io.IOException;

/**
 * Makes scaled copies of image files (avatars) through the phone's image processing service.
 */
final class ImageScaler {

    /** ScaleClient aspect values: the whole image fitted in the box, or cut to fill it. */
    private static final int FULL_IMAGE = 3;
    private static final int PARTIAL_VIEW = 4;

    private static ScaleClient client;

    private ImageScaler() {
    }

    /**
     * Opens the connection to the image processing service, if it is not open.
     */
    public static synchronized void init() {
        if (client == null) {
            try {
                client = ScaleClient.open();
            } catch (IOException e) {
                client = null;
            }
        }
    }

    /**
     * Has the service write a copy of the image file scaled into width x height, its aspect kept.
     *
     * @param crop whether the image is cut to fill the box rather than fitted whole
     * @return the file url of the copy, or null if it could not be made
     */
    public static synchronized String scale(String fileUrl, int width, int height, boolean crop) {
        init();
        if (client == null || fileUrl == null) {
            return null;
        }
        try {
            return client.scale(fileUrl, width, height, crop ? PARTIAL_VIEW : FULL_IMAGE, 0);
        } catch (IOException e) {
            client.stop();
            client = null;
        } catch (Exception e) {
        }
        return null;
    }
}
