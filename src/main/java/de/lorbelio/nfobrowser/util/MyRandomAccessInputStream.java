/*
 * Adapts a jcifs SmbRandomAccessFile to RandomAccessInputStream, passing seek, bulk read and close
 * straight through; the inherited single-byte read goes through the bulk read.
 */
package de.lorbelio.nfobrowser.util;

import java.io.IOException;

import jcifs.smb.SmbException;
import jcifs.smb.SmbRandomAccessFile;

class MyRandomAccessInputStream extends RandomAccessInputStream {
    SmbRandomAccessFile mFile = null;

    public MyRandomAccessInputStream(SmbRandomAccessFile smb) {
        this.mFile = smb;
    }

    @Override
    long length()
    {
        try {
            return mFile.length();
        } catch (SmbException e) {
            e.printStackTrace();
        }
        // An SmbException from length is printed and reported as length 0.
        return 0;
    }
    @Override
    void seek(long pos) throws IOException {
        mFile.seek(pos);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return mFile.read(b, off, len);
    }

    @Override
    public void close() throws IOException {
        mFile.close();
    }
}
