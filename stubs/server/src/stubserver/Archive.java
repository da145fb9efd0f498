/*
 * Part of the replacement backend (stand-in for the app's API server, which can't be had).
 * Binary answers built in memory with plain Java: the edition resources archive (a plain ustar
 * tar, which the app's DownloadResourcesManager hands to Decompress.unTar) and small solid-colour
 * PNG images for covers, avatars and other pictures.
 */
package stubserver;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeSet;

import javax.imageio.ImageIO;

final class Archive {

    private Archive() {
    }

    /** A tar of the given entries (path inside the archive -> bytes), with a directory entry for each folder. */
    static byte[] tar(Map<String, byte[]> files, long mtime) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TreeSet<String> dirs = new TreeSet<>();
        for (String name : files.keySet()) {
            for (int i = name.indexOf('/'); i > 0; i = name.indexOf('/', i + 1)) {
                dirs.add(name.substring(0, i + 1));
            }
        }
        for (String dir : dirs) {
            out.writeBytes(header(dir, 0, '5', mtime));
        }
        for (Map.Entry<String, byte[]> e : files.entrySet()) {
            byte[] body = e.getValue();
            out.writeBytes(header(e.getKey(), body.length, '0', mtime));
            out.writeBytes(body);
            out.writeBytes(new byte[(512 - body.length % 512) % 512]);
        }
        out.writeBytes(new byte[1024]); // two zero blocks end the archive
        return out.toByteArray();
    }

    private static byte[] header(String name, long size, char type, long mtime) {
        byte[] h = new byte[512];
        put(h, 0, name, 100);
        put(h, 100, type == '5' ? "0000755" : "0000644", 8);
        put(h, 108, "0000000", 8);
        put(h, 116, "0000000", 8);
        put(h, 124, String.format("%011o", size), 12);
        put(h, 136, String.format("%011o", mtime), 12);
        h[156] = (byte) type;
        put(h, 257, "ustar", 6);
        put(h, 263, "00", 2);
        put(h, 265, "stub", 32);
        put(h, 297, "stub", 32);
        for (int i = 148; i < 156; i++) {
            h[i] = ' ';
        }
        int sum = 0;
        for (byte b : h) {
            sum += b & 0xff;
        }
        put(h, 148, String.format("%06o", sum), 6); // six octal digits, NUL, then the space already there
        h[154] = 0;
        return h;
    }

    private static void put(byte[] h, int off, String s, int len) {
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        if (b.length > len) {
            throw new IllegalArgumentException("tar field too long: " + s);
        }
        System.arraycopy(b, 0, h, off, b.length);
    }

    /** A solid-colour PNG of w x h pixels. */
    static byte[] png(int w, int h, int rgb) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** A colour picked from a key, so each book, user or shelf gets its own. */
    static int colour(int key) {
        float hue = (key * 0.618034f) % 1f;
        return Color.HSBtoRGB(hue, 0.55f, 0.85f) & 0xffffff;
    }
}
