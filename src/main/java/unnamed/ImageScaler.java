package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

/**
 * Makes scaled copies of image files (avatars), written as PNG files in the private folder.
 */
final class ImageScaler {

    private static final int[] CRC_TABLE = new int[256];
    private static String folder;
    private static int counter;

    static {
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
                c = ((c & 1) != 0) ? (0xEDB88320 ^ (c >>> 1)) : (c >>> 1);
            }
            CRC_TABLE[n] = c;
        }
    }

    private ImageScaler() {
    }

    /**
     * Takes the folder for the scaled copies: the private folder as set at start.
     */
    public static synchronized void init() {
        folder = IoUtils.defaultPrefix;
        counter = 0;
    }

    /**
     * Writes a copy of the image file, scaled to fit in width x height with its aspect kept.
     *
     * @param enlarge whether a smaller image is scaled up to fill the box
     * @return the file url of the copy, or null if the image cannot be read or written
     */
    public static String scale(String fileUrl, int width, int height, boolean enlarge) {
        Image source;
        try {
            source = ImageLoader.load(fileUrl);
        } catch (RuntimeException e) {
            return null;
        }
        if (source == null) {
            return null;
        }
        int sw = source.getWidth();
        int sh = source.getHeight();
        int dw = width;
        int dh = sh * width / sw;
        if (dh > height) {
            dh = height;
            dw = sw * height / sh;
        }
        if (!enlarge && sw <= width && sh <= height) {
            dw = sw;
            dh = sh;
        }
        dw = Math.max(1, dw);
        dh = Math.max(1, dh);
        int[] src = new int[sw * sh];
        source.getRGB(src, 0, sw, 0, 0, sw, sh);
        int[] dst = new int[dw * dh];
        for (int y = 0; y < dh; y++) {
            int row = (y * sh / dh) * sw;
            for (int x = 0; x < dw; x++) {
                dst[y * dw + x] = src[row + x * sw / dw];
            }
        }
        String path;
        synchronized (ImageScaler.class) {
            if (folder == null) {
                folder = IoUtils.defaultPrefix;
            }
            path = IoUtils.toFileUrl(folder + "scaled-" + (counter++) + "-" + dw + "x" + dh + ".png");
        }
        FileConnection fc = null;
        OutputStream out = null;
        try {
            fc = (FileConnection) Connector.open(path, Connector.READ_WRITE);
            if (fc.exists()) {
                fc.delete();
            }
            fc.create();
            out = fc.openOutputStream();
            out.write(encodePng(dst, dw, dh));
            return path;
        } catch (IOException e) {
            return null;
        } finally {
            IoUtils.closeOutput(out);
            IoUtils.closeConnection(fc);
        }
    }

    /** PNG, 8-bit RGBA, with the image data in stored (uncompressed) deflate blocks. */
    private static byte[] encodePng(int[] argb, int w, int h) throws IOException {
        byte[] raw = new byte[h * (1 + w * 4)];
        int p = 0;
        for (int y = 0; y < h; y++) {
            raw[p++] = 0;
            for (int x = 0; x < w; x++) {
                int c = argb[y * w + x];
                raw[p++] = (byte) (c >> 16);
                raw[p++] = (byte) (c >> 8);
                raw[p++] = (byte) c;
                raw[p++] = (byte) (c >>> 24);
            }
        }
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        z.write(0x78);
        z.write(0x01);
        int a = 1;
        int b = 0;
        for (int i = 0; i < raw.length; i++) {
            a = (a + (raw[i] & 0xFF)) % 65521;
            b = (b + a) % 65521;
        }
        int off = 0;
        do {
            int len = Math.min(65535, raw.length - off);
            z.write((off + len == raw.length) ? 1 : 0);
            z.write(len);
            z.write(len >> 8);
            z.write(~len);
            z.write((~len) >> 8);
            z.write(raw, off, len);
            off += len;
        } while (off < raw.length);
        writeInt(z, (b << 16) | a);

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        writeInt(ihdr, w);
        writeInt(ihdr, h);
        ihdr.write(new byte[] {8, 6, 0, 0, 0});
        writeChunk(png, "IHDR", ihdr.toByteArray());
        writeChunk(png, "IDAT", z.toByteArray());
        writeChunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void writeChunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes();
        writeInt(out, data.length);
        out.write(t);
        out.write(data);
        int crc = 0xFFFFFFFF;
        for (int i = 0; i < t.length + data.length; i++) {
            int v = (i < t.length) ? t[i] : data[i - t.length];
            crc = CRC_TABLE[(crc ^ v) & 0xFF] ^ (crc >>> 8);
        }
        writeInt(out, ~crc);
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }
}
