/*
 * Stand-in camera and microphone for the messenger (these machines have neither): a blank
 * 160x120 white PNG picture, and one second of silence as an 8 kHz 8-bit mono WAV recording.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

public class StandInCapture implements unnamed.Capture {

    public byte[] capture(String kind) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if ("picture".equals(kind)) {
                BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
                java.awt.Graphics g = img.getGraphics();
                g.setColor(java.awt.Color.WHITE);
                g.fillRect(0, 0, 160, 120);
                ImageIO.write(img, "png", out);
                return out.toByteArray();
            }
            int n = 8000;
            out.write("RIFF".getBytes());
            le(out, 36 + n, 4);
            out.write("WAVEfmt ".getBytes());
            le(out, 16, 4);
            le(out, 1, 2);
            le(out, 1, 2);
            le(out, 8000, 4);
            le(out, 8000, 4);
            le(out, 1, 2);
            le(out, 8, 2);
            out.write("data".getBytes());
            le(out, n, 4);
            for (int i = 0; i < n; i++) {
                out.write(128);
            }
            return out.toByteArray();
        } catch (java.io.IOException e) {
            return new byte[0];
        }
    }

    private static void le(ByteArrayOutputStream out, int v, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write((v >> (8 * i)) & 0xff);
        }
    }
}
