// Stand-in for the phone's image processing service (service "ImageProcessing", found through the
// service registry, localmsg "nokia.image-processing"): Scale reads the image file, scales it into
// the given limits (keeping its aspect unless "Unlocked") and writes it beside the original as
// <name>_<w>x<h>.<ext>, answering with that file's name. The file name (a file:/// URL's path) is
// looked up under the directory of the system property image.root (default: /).
package stub.nokia.services;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import unnamed.BinaryReader;
import unnamed.ServiceDescriptor;
import unnamed.ServiceRegistry;
import unnamed.StructWriter;

final class ImageProcessing extends Service {
    static final String NAME = "nokia.image-processing";

    ImageProcessing() {
        super(NAME, "1.0");
    }

    /** Announces the service in the registry, as a phone service does when it starts. */
    void register() {
        ServiceRegistry registry = ServiceRegistry.getInstance();
        try {
            registry.register(new ServiceDescriptor("ImageProcessing", "localmsg://" + NAME, null, null), "1.0");
        } finally {
            registry.stop();
        }
    }

    void handle(Client client, String name, BinaryReader r) throws Exception {
        StructWriter w = reply(name);
        int transId = r.readElementNamed("trans_id").getInt();
        String filename = r.readElementNamed("filename").getRawString();
        r.readElementOfType("limits", 15);
        int maxV = r.readElementNamed("max_vres").getLength();
        int maxH = r.readElementNamed("max_hres").getLength();
        r.readElementOfType("limits", -2);
        String aspect = r.readElementNamed("aspect").getString();
        String status = "Ok";
        String result = "";
        File file = new File(System.getProperty("image.root", "/"), filename);
        BufferedImage image = file.exists() ? ImageIO.read(file) : null;
        if (!file.exists()) {
            status = "FileNotFound";
        } else if (image == null) {
            status = "UnsupportedFormat";
        } else {
            int w0 = image.getWidth(), h0 = image.getHeight();
            int width = maxH, height = maxV;
            if (!"Unlocked".equals(aspect)) {
                double scale = Math.min(1.0, Math.min((double) maxH / w0, (double) maxV / h0));
                width = Math.max(1, (int) Math.round(w0 * scale));
                height = Math.max(1, (int) Math.round(h0 * scale));
            }
            BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = scaled.createGraphics();
            g.drawImage(image, 0, 0, width, height, null);
            g.dispose();
            int dot = filename.lastIndexOf('.');
            String ext = dot == -1 ? "png" : filename.substring(dot + 1);
            String base = dot == -1 ? filename : filename.substring(0, dot);
            result = base + "_" + width + "x" + height + "." + ext;
            File out = new File(file.getParentFile(), new File(result).getName());
            if (!ImageIO.write(scaled, ext.equalsIgnoreCase("jpg") ? "jpeg" : ext, out)) {
                ImageIO.write(scaled, "png", out);
            }
        }
        w.writeNamedByte("trans_id", transId);
        w.writeString("status", status);
        w.writeUtf16String("filename", result);
        send(client, w);
    }
}
