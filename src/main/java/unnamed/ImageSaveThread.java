/*
 * Saves a screenshot on its own thread: encodes the image as PNG and writes it to the folder from
 * the settings (settings[2]: a file:/// folder URL, or empty for the first file system root) as
 * captureN.png, the first N not yet taken.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Image;

public class ImageSaveThread extends Thread {

    private final String path;
    private final Image image;

    /**
     * The canvas, the amount (settings[1]) and the notify flag GameCanvas passes are not needed
     * to write the file.
     */
    public ImageSaveThread(GameCanvas canvas, String path, Image image, int amount, boolean notify) {
        this.path = path;
        this.image = image;
    }

    public void run() {
        try {
            String dir = path;
            if (dir == null || dir.length() == 0) {
                Enumeration roots = FileSystemRegistry.listRoots();
                dir = "file:///" + (String) roots.nextElement();
            }
            if (!dir.endsWith("/")) {
                dir = dir + "/";
            }
            byte[] png = encodePng(image);
            for (int n = 1; n < 10000; n++) {
                FileConnection fc = (FileConnection) Connector.open(dir + "capture" + n + ".png");
                try {
                    if (!fc.exists()) {
                        fc.create();
                        OutputStream out = fc.openOutputStream();
                        out.write(png);
                        out.close();
                        return;
                    }
                } finally {
                    fc.close();
                }
            }
        } catch (Throwable e) {
            // No file system or no room: the capture is dropped.
        }
    }

    /** The image as a PNG: 8-bit RGB rows in stored (uncompressed) deflate blocks. */
    public static byte[] encodePng(Image img) throws java.io.IOException {
        int w = img.getWidth();
        int h = img.getHeight();
        int[] row = new int[w];
        byte[] raw = new byte[(w * 3 + 1) * h];
        int pos = 0;
        for (int y = 0; y < h; y++) {
            img.getRGB(row, 0, w, 0, y, w, 1);
            raw[pos++] = 0;
            for (int x = 0; x < w; x++) {
                raw[pos++] = (byte) (row[x] >> 16);
                raw[pos++] = (byte) (row[x] >> 8);
                raw[pos++] = (byte) row[x];
            }
        }
        ByteArrayOutputStream zlib = new ByteArrayOutputStream();
        zlib.write(0x78);
        zlib.write(1);
        int a = 1;
        int b = 0;
        for (int i = 0; i < raw.length; i += 65535) {
            int len = Math.min(65535, raw.length - i);
            zlib.write(i + len == raw.length ? 1 : 0);
            zlib.write(len);
            zlib.write(len >> 8);
            zlib.write(~len);
            zlib.write(~len >> 8);
            zlib.write(raw, i, len);
        }
        for (int i = 0; i < raw.length; i++) {
            a = (a + (raw[i] & 0xff)) % 65521;
            b = (b + a) % 65521;
        }
        writeInt(zlib, (b << 16) | a);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] { (byte) 137, 80, 78, 71, 13, 10, 26, 10 });
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        writeInt(ihdr, w);
        writeInt(ihdr, h);
        ihdr.write(new byte[] { 8, 2, 0, 0, 0 });
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "IDAT", zlib.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        writeInt(out, data.length);
        byte[] typeBytes = type.getBytes();
        out.write(typeBytes, 0, 4);
        out.write(data, 0, data.length);
        int crc = 0xffffffff;
        for (int i = 0; i < 4 + data.length; i++) {
            crc ^= (i < 4 ? typeBytes[i] : data[i - 4]) & 0xff;
            for (int j = 0; j < 8; j++) {
                crc = (crc >>> 1) ^ (0xedb88320 & -(crc & 1));
            }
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
