/*
 * Fetches a contact profile for one key and stores its avatar as image files, with one shared
 * instance per key while a fetch is pending. download starts the fetch on the first call and
 * blocks callers until write runs. The fetch writes the avatar bytes to a temp file opened by
 * openOutput, then calls write with the profile, or onEvent on failure. write keeps, deletes or
 * replaces the stored avatar, then marks the instance finished, drops it from the table and wakes
 * the waiters.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class FileDownloader implements StreamChannel {

    /**
     * Maps each key to its pending downloader. An entry is removed once write finishes, so a later
     * getInstance for that key creates a fresh instance.
     */
    private static final Hashtable instances = new Hashtable();
    private Profile result;
    private String fileKey;
    private String tempPath;
    private FileConnection tempConnection = null;
    private OutputStream tempStream = null;
    private String expectedTag;
    private boolean busy, finished;

    public static synchronized FileDownloader getInstance(String inputKey) {
        if (inputKey == null) return null;
        FileDownloader instance;
        if ((instance = (FileDownloader) instances.get(inputKey)) == null) {
            instance = new FileDownloader(inputKey);
            instances.put(inputKey, instance);
        }
        return instance;
    }

    private FileDownloader(String inputKey) {
        fileKey = inputKey;
        busy = false;
        finished = false;
    }

    public final boolean isBusy() {
        return busy;
    }

    /**
     * Only the first call, while neither busy nor finished, starts fetchProfile; later calls just
     * wait. The finished check before wait covers a fetch that has already completed. An interrupt
     * ends the wait early, and the method may then return null.
     */
    public final Profile download(XmppSession conn, String expectedTag)
            throws StatusException {
        if (conn == null) return null;
        synchronized (this) {
            if (!busy && !finished) {
                busy = true;
                this.expectedTag = expectedTag;
                result = null;
                tempPath = null;
                conn.fetchProfile(fileKey, this);
            }
            if (!finished) {
                try {
                    wait();
                } catch (InterruptedException e) { }
            }
        }
        return result;
    }

    /**
     * Opens a fresh temp file beside the avatar path, deleting any earlier one; on IOException the
     * returned stream may be null.
     */
    public final OutputStream openOutput() {
        try {
            tempPath = FileEntry.toFileUrl(
                    Contact2.avatarPath(fileKey) + "-temp");
            tempConnection = (FileConnection) Connector.open(tempPath,
                    Connector.READ_WRITE);
            if (tempConnection.exists())
                tempConnection.delete();
            tempConnection.create();
            tempStream = tempConnection.openOutputStream();
        } catch (IOException e) { }
        return tempStream;
    }

    /**
     * Closes the temp file, saves the profile, and then handles the avatar. A hash equal to
     * expectedTag keeps the stored avatar and drops the temp file. No temp file or no profile
     * deletes the avatar, and an unknown MIME type deletes both.
     */
    public final void write(Profile profile) {
        try {
            result = profile;
            IoUtils.closeOutput(tempStream);
            IoUtils.closeConnection(tempConnection);
            String tag = null;
            if (profile != null) {
                tag = profile.avatarHash;
                Contact2.saveProfile(fileKey, profile);
            }
            if (tag != null && tag.equals(expectedTag)) {
                MiscUtil.deleteFile(tempPath);
                return;
            }
            if (tempPath == null || profile == null) {
                Contact2.deleteAvatar(fileKey);
                return;
            }
            // A differing hash replaces the existing avatar, so the old one is removed first.
            if (expectedTag != null) Contact2.deleteAvatar(fileKey);
            // file extension for the avatar's mime type
            String ext = FileEntry.extensionForMime(profile.avatarMime);
            if (ext == null) {
                // unknown mime
                Contact2.deleteAvatar(fileKey);
                MiscUtil.deleteFile(tempPath);
                return;
            }
            // must convert image
            try {
                // The temp file is renamed to carry the MIME extension, then scaled to 96 by 96
                // for avatarPath and to the avatar size for avatarThumbPath. A missing or empty
                // temp file deletes the avatar instead. Any exception here is swallowed.
                String newPath = tempPath + '.' + ext;
                FileConnection fc = (FileConnection) Connector.open(tempPath);
                if (!fc.exists() || fc.fileSize() <= 0) {
                    fc.close();
                    Contact2.deleteAvatar(fileKey);
                    MiscUtil.deleteFile(tempPath);
                    return;
                }
                MiscUtil.deleteFile(newPath); // remove if exists
                // rename takes a bare file name, hence only the part after the last slash.
                fc.rename(newPath.substring(newPath.lastIndexOf('/') + 1));
                fc.close();
                final String newPath96 =
                        ImageScaler.scale(newPath, 96, 96, false);
                final String newPathLarge = ImageScaler.scale(newPath,
                        MiscUtil.getAvatarWidth(),
                        MiscUtil.getAvatarHeight(), false);
                MiscUtil.deleteFile(newPath);
                MiscUtil.copyFile(newPath96,
                        Contact2.avatarPath(fileKey), true);
                MiscUtil.deleteFile(newPath96);
                MiscUtil.copyFile(newPathLarge,
                        Contact2.avatarThumbPath(fileKey), true);
                MiscUtil.deleteFile(newPathLarge);
            } catch (final Exception ignored) { }
        } finally {
            // Runs on every path, including early returns and exceptions, so waiters in download
            // are always woken.
            finished = true;
            busy = false;
            instances.remove(fileKey);
            synchronized (this) {
                notifyAll();
            }
        }
    }

    /**
     * Treated as a failed fetch: write(null) deletes the avatar and releases the waiters.
     */
    public final void onEvent() {
        write(null);
    }
}
