package de.lorbelio.nfobrowser.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stream that supports random access read operation on input
 */
abstract class RandomAccessInputStream extends InputStream {

    // ---------------------------------------------------------------------------
    // virtual methods
    // ---------------------------------------------------------------------------
    abstract void seek(long offset) throws IOException;

    /**
     * Total size in bytes, for use with seek().
     */
    abstract long length();

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        if (read(b) < 0)
            return -1; // end of stream
        return b[0] & 0xff; // max 255
    }

}
