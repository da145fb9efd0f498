/*
 * Holds a fixed number of bytes as separate byte arrays of at most chunkSize bytes each, so no
 * single array is larger than one chunk. The constructor sizes every chunk up front; fillFrom then
 * reads exactly totalSize bytes from a stream into the chunks in order, and writeTo writes them
 * back out in the same order.
 */
package com.fenteno.androidapp.utils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A byte buffer split into several chunks of at most chunkSize bytes.
 */
public final class ChunkedByteBlob {

    private final int totalSize;
    private final int totalChunks;
    private final byte[][] chunks;
    private final int chunkSize;

    public ChunkedByteBlob(final int totalSize, final int chunkSize) {

	if (totalSize <= 0)
	    throw new IllegalArgumentException("totalSize is <= 0: "
		    + totalSize);

	if (totalSize < chunkSize)
	    throw new IllegalArgumentException("totalSize " + totalSize
		    + " is < chunkSize " + chunkSize);

	this.totalSize = totalSize;
	this.chunkSize = chunkSize;
	// Rounds up, so the last chunk holds the remainder: totalSize 10 with chunkSize 4 gives 3
	// chunks of 4, 4 and 2 bytes.
	this.totalChunks = (int) Math.ceil((double) totalSize
		/ (double) chunkSize);
	this.chunks = new byte[this.totalChunks][];

	int idx = 0;
	int bytesLeft = totalSize;
	// Each pass takes a full chunk until fewer than chunkSize bytes remain, giving the final,
	// shorter chunk.
	while (bytesLeft > 0) {
	    final int thisChunkSize = Math.min(bytesLeft, chunkSize);
	    bytesLeft -= thisChunkSize;
	    this.chunks[idx] = new byte[thisChunkSize];
	    idx++;
	}
    }

    public int totalSize() {
	return this.totalSize;
    }

    public int totalChunks() {
	return this.totalChunks;
    }

    public byte[] chunk(final int idx) {
	return this.chunks[idx];
    }

    public void fillFrom(final InputStream in) throws IOException {

	for (int chunkNum = 0; chunkNum < totalChunks(); chunkNum++) {
	    final int chunkSize = this.chunk(chunkNum).length;
	    boolean complete = false;
	    int bytesRead = 0;

	    // A single read may return fewer bytes than asked, so reading repeats at the current
	    // offset until the chunk is full.
	    while (!complete) {
		final int thisBytesRead = in.read(this.chunk(chunkNum),
			bytesRead, chunkSize - bytesRead);

		if (thisBytesRead < 0) {
		    // Premature EOF
		    throw new EOFException("unexpected EOF");
		}

		bytesRead += thisBytesRead;
		if (bytesRead >= chunkSize) {
		    complete = true;
		}
	    }
	}
    }

    public void writeTo(final OutputStream out) throws IOException {
	for (byte[] data : this.chunks) {
	    out.write(data, 0, data.length);
	}
    }
}
