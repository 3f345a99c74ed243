package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

/**
 * Reads the thumbnail of a file for a list item while the item is shown: the picture itself for
 * an image file of at most the queue's maximum size, else the icon resource.
 */
public final class QueueTask {
    private final EventQueue queue;
    private final FileEntry file;
    private final String iconPath;
    private final ImageCallback callback;
    int priority;
    boolean cancelled = false;
    public Image image = null;

    QueueTask(EventQueue queue, FileEntry file, String iconPath, ImageCallback callback, int priority) {
        this.queue = queue;
        this.file = file;
        this.iconPath = iconPath;
        this.callback = callback;
        this.priority = priority;
    }

    /** Queues the task while its item is visible; a hidden item's task is skipped. */
    public final void setVisible(boolean visible) {
        if (visible) {
            this.priority |= 0x20;
            if (this.image == null) {
                EventQueue.enqueue(this.queue, this);
            }
        } else {
            this.priority &= ~0x20;
        }
    }

    final void execute() {
        if (this.cancelled || this.image != null) {
            return;
        }
        Image img = null;
        String mime = this.file != null ? this.file.getMimeType() : null;
        if (mime != null && mime.startsWith("image/")) {
            img = readImage(this.file.getUrl(), EventQueue.getMaxSize(this.queue));
        }
        if (img == null && this.iconPath != null) {
            img = ResourceUtil.loadImage(this.iconPath);
        }
        if (!this.cancelled && img != null) {
            this.callback.onImage(img);
        }
        // a pause between reads keeps the list responsive
        try {
            Thread.sleep(EventQueue.getTimeout(this.queue));
        } catch (InterruptedException e) {
        }
    }

    private static Image readImage(String url, int maxSize) {
        FileConnection fc = null;
        InputStream in = null;
        try {
            fc = (FileConnection) Connector.open(url, Connector.READ);
            if (fc.fileSize() > maxSize) {
                return null;
            }
            in = fc.openInputStream();
            return Image.createImage(in);
        } catch (IOException e) {
            return null;
        } catch (RuntimeException e) {
            return null;
        } finally {
            IoUtils.closeInput(in);
            IoUtils.closeConnection(fc);
        }
    }
}
