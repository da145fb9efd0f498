package com.fenteno.androidapp.utils;

import com.jalrator.apiclient.utils.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

/**
 * Unpacks the book resources archive (images, CSS, fonts of an edition), a tar file, in plain
 * Java. Reads POSIX ustar and GNU tar: regular files and folders, the ustar name prefix and GNU
 * long names. Links and other entry types are skipped. A gzip-compressed tar is accepted too.
 */
public class Decompress {

    private static final String TAG = "Decompress";

    private static final int BLOCK = 512;

    /**
     * Extracts the tar at tarPath into the folder location, which is created when missing.
     * Entries whose path would leave the folder are skipped.
     */
    public static void unTar(String tarPath, String location) throws IOException {
        File destDir = new File(location);
        if (!destDir.isDirectory() && !destDir.mkdirs()) {
            throw new IOException("Cannot create " + location);
        }
        String destRoot = destDir.getCanonicalPath() + File.separator;

        InputStream in = new BufferedInputStream(new FileInputStream(tarPath));
        try {
            in = gunzipIfNeeded(in);
            byte[] header = new byte[BLOCK];
            String longName = null;

            while (readFully(in, header)) {
                if (isZeroBlock(header)) {
                    break; // end of archive
                }
                String name = readString(header, 0, 100);
                long size = readOctal(header, 124, 12);
                char type = (char) header[156];
                if ("ustar".equals(readString(header, 257, 5))) {
                    String prefix = readString(header, 345, 155);
                    if (prefix.length() > 0) {
                        name = prefix + "/" + name;
                    }
                }

                if (type == 'L') {
                    // GNU long name: the data is the name of the next entry.
                    byte[] data = new byte[(int) size];
                    if (!readFully(in, data)) {
                        throw new EOFException("Truncated tar: " + tarPath);
                    }
                    skipPadding(in, size);
                    longName = cString(data, 0, data.length);
                    continue;
                }
                if (longName != null) {
                    name = longName;
                    longName = null;
                }

                File target = new File(destDir, name);
                String targetPath = target.getCanonicalPath();
                boolean inside = targetPath.startsWith(destRoot) || (targetPath + File.separator).equals(destRoot);

                if (type == '5') {
                    if (inside && !target.isDirectory() && !target.mkdirs()) {
                        throw new IOException("Cannot create " + targetPath);
                    }
                    skipFully(in, size);
                    skipPadding(in, size);
                } else if ((type == '0' || type == 0 || type == '7') && inside) {
                    File parent = target.getParentFile();
                    if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                        throw new IOException("Cannot create " + parent.getPath());
                    }
                    copy(in, target, size);
                    skipPadding(in, size);
                } else {
                    Log.w(TAG, "Skipped tar entry " + name + " type " + type);
                    skipFully(in, size);
                    skipPadding(in, size);
                }
            }
        } finally {
            in.close();
        }
    }

    private static InputStream gunzipIfNeeded(InputStream in) throws IOException {
        in.mark(2);
        int b1 = in.read();
        int b2 = in.read();
        in.reset();
        if (b1 == 0x1f && b2 == 0x8b) {
            return new BufferedInputStream(new GZIPInputStream(in));
        }
        return in;
    }

    private static void copy(InputStream in, File target, long size) throws IOException {
        OutputStream out = new BufferedOutputStream(new FileOutputStream(target));
        try {
            byte[] buffer = new byte[8192];
            long left = size;
            while (left > 0) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (n < 0) {
                    throw new EOFException("Truncated tar entry " + target.getName());
                }
                out.write(buffer, 0, n);
                left -= n;
            }
        } finally {
            out.close();
        }
    }

    /**
     * Entry data is padded with zeros up to a whole 512-byte block.
     */
    private static void skipPadding(InputStream in, long size) throws IOException {
        long rest = size % BLOCK;
        if (rest != 0) {
            skipFully(in, BLOCK - rest);
        }
    }

    private static void skipFully(InputStream in, long count) throws IOException {
        while (count > 0) {
            long skipped = in.skip(count);
            if (skipped <= 0) {
                if (in.read() < 0) {
                    throw new EOFException("Truncated tar");
                }
                skipped = 1;
            }
            count -= skipped;
        }
    }

    /**
     * False when the stream ended before the first byte; a block cut short is an error.
     */
    private static boolean readFully(InputStream in, byte[] buffer) throws IOException {
        int off = 0;
        while (off < buffer.length) {
            int n = in.read(buffer, off, buffer.length - off);
            if (n < 0) {
                if (off == 0) {
                    return false;
                }
                throw new EOFException("Truncated tar block");
            }
            off += n;
        }
        return true;
    }

    private static boolean isZeroBlock(byte[] block) {
        for (byte b : block) {
            if (b != 0) {
                return false;
            }
        }
        return true;
    }

    private static String readString(byte[] header, int offset, int length) {
        return cString(header, offset, length).trim();
    }

    private static String cString(byte[] data, int offset, int length) {
        int end = offset;
        while (end < offset + length && data[end] != 0) {
            end++;
        }
        return new String(data, offset, end - offset, StandardCharsets.UTF_8);
    }

    /**
     * Sizes are octal text, ended by a space or NUL; GNU writes large sizes in base-256 with the
     * high bit of the first byte set.
     */
    private static long readOctal(byte[] header, int offset, int length) {
        if ((header[offset] & 0x80) != 0) {
            long value = 0;
            for (int i = offset + 1; i < offset + length; i++) {
                value = (value << 8) | (header[i] & 0xff);
            }
            return value;
        }
        long value = 0;
        for (int i = offset; i < offset + length; i++) {
            byte b = header[i];
            if (b == 0 || b == ' ') {
                if (value != 0) {
                    break;
                }
                continue;
            }
            value = value * 8 + (b - '0');
        }
        return value;
    }
}
