/*
 * Builds a tar archive byte by byte, once plain and once gzip-compressed, and checks
 * Decompress.unTar on both. The archive holds a nested file, a file whose name passes 100 bytes
 * through a GNU @LongLink entry, a 700-byte binary file spanning two data blocks, and a "../"
 * entry. The test reads back each extracted file, checks that nothing landed outside the target
 * folder, and deletes the folder before the next archive.
 */
package com.fenteno.androidapp.utils;

import static com.fenteno.androidapp.AppTestSupport.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

/** utils.Decompress on a resources archive made here: plain and gzip tar, long names, escaping entries. */
@RunWith(RobolectricTestRunner.class)
public class DecompressTest {

    /**
     * Writes one 512-byte ustar header and then the data padded to a multiple of 512. The header
     * holds the name in its first 100 bytes, cut off past that, the size as 11 octal digits at
     * offset 124, the type flag at 156 and the magic at 257. For 700 bytes the padding is (512 -
     * 188) % 512 = 324, giving 1024 in all; 512 bytes get no padding.
     */
    private static void entry(ByteArrayOutputStream tar, String name, char type, byte[] data) {
        byte[] header = new byte[512];
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(n, 0, header, 0, Math.min(100, n.length));
        // A 3-byte body gives "00000000003".
        System.arraycopy(String.format("%011o", data.length).getBytes(StandardCharsets.US_ASCII), 0, header, 124, 11);
        header[156] = (byte) type;
        System.arraycopy("ustar".getBytes(StandardCharsets.US_ASCII), 0, header, 257, 5);
        tar.writeBytes(header);
        tar.writeBytes(data);
        tar.writeBytes(new byte[(512 - data.length % 512) % 512]);
    }

    @Test
    public void unTarExtractsNestedAndLongNamesAndSkipsEntriesThatLeaveTheFolder() throws IOException {
        // The name is 6 + 120 + 4 = 130 bytes, more than the 100-byte header field can hold.
        String longName = "fonts/" + "a".repeat(120) + ".ttf";
        byte[] image = new byte[700];
        // The last byte is nonzero, so a short or all-zero copy of the file would not match.
        image[699] = 7;
        ByteArrayOutputStream tar = new ByteArrayOutputStream();
        entry(tar, "css/style.css", '0', "p{}".getBytes(StandardCharsets.UTF_8));
        // The 'L' entry carries the full name, ending in NUL, for the next entry, whose own header
        // holds only the first 100 bytes.
        entry(tar, "././@LongLink", 'L', (longName + "\0").getBytes(StandardCharsets.UTF_8));
        entry(tar, longName.substring(0, 100), '0', "font".getBytes(StandardCharsets.UTF_8));
        entry(tar, "../escape.txt", '0', "out".getBytes(StandardCharsets.UTF_8));
        entry(tar, "images/cover.png", '0', image);
        // Two zero blocks end the archive.
        tar.writeBytes(new byte[1024]);
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write(tar.toByteArray());
        }

        File files = app().getFilesDir();
        // Both archives go through the same extraction and checks.
        for (byte[] archive : new byte[][]{tar.toByteArray(), gz.toByteArray()}) {
            File tmp = new File(files, "tmp");
            Files.write(tmp.toPath(), archive);
            File into = new File(files, "res");
            Decompress.unTar(tmp.getPath(), into.getPath() + "/");

            assertEquals("p{}", new String(Files.readAllBytes(new File(into, "css/style.css").toPath()), StandardCharsets.UTF_8));
            assertEquals("font", new String(Files.readAllBytes(new File(into, longName).toPath()), StandardCharsets.UTF_8));
            assertArrayEquals(image, Files.readAllBytes(new File(into, "images/cover.png").toPath()));
            // escape.txt would appear in the files folder, the parent of res, if the "../" entry
            // had been followed.
            assertFalse(new File(files, "escape.txt").exists());
            // Removed so the second archive is extracted into an empty folder.
            Utils.deleteRecursive(into);
        }
    }
}
