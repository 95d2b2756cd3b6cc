/*
 * Wraps an input stream and counts the bytes that pass through read and skip, reporting the
 * absolute position (bytes counted plus the starting offset) to a progress handler each time more
 * than 100 KB have been counted since the last report. The handler is also polled for cancellation
 * at those same points, and a cancel closes the stream. Mark is refused, while reset is only
 * possible over a file stream, where it seeks the file back to the starting offset and zeroes the
 * counters.
 */
package com.lorberia.sdk.data;

import android.util.Log;

import com.lorberia.sdk.tasks.IProgressUpdate;

import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ProgressInputStream extends FilterInputStream {

    private final long _size;
    private volatile long _startOffset;
    private volatile long _bytesRead;
    private volatile long _lastReported;
    private IProgressUpdate _updateHandler;

    public ProgressInputStream(InputStream in, long size, long startOffset, IProgressUpdate handler) {
        super(in);
        _size = size;
        _bytesRead = 0;
        _lastReported = 0;
        _updateHandler = handler;
        _startOffset = startOffset;
    }

    public void close() throws IOException {
        super.close();
        _updateHandler = null;
    }

    public long getSize() {
        return _size;
    }

    public long getBytesRead() {
        return _bytesRead;
    }

    public int read() throws IOException {
        int value = super.read();
        if (value >= 0) {
            updateProgress(1);
        }
        return value;
    }

    public int read(byte[] b) throws IOException {
        // Byte-array reads are still counted exactly once, because FilterInputStream routes this
        // call to the three-argument read overridden below.
        return super.read(b);
    }

    public int read(byte[] b, int off, int len) throws IOException {
        // An end-of-stream result of -1 passes through uncounted, since updateProgress ignores
        // values that are not positive.
        return (int) updateProgress(super.read(b, off, len));
    }

    public long skip(long n) throws IOException {
        return updateProgress(super.skip(n));
    }

    public void mark(int readlimit) {
        throw new UnsupportedOperationException();
    }

    public void reset() throws IOException {
        if (!(in instanceof FileInputStream)) {
            throw new UnsupportedOperationException();
        }
        FileInputStream fin = (FileInputStream)in;
        fin.getChannel().position(_startOffset);
        _bytesRead = 0;
        _lastReported = 0;
    }

    public boolean markSupported() {
        return false;
    }

    private long updateProgress(long bytes) {
        if (bytes > 0) {
            _bytesRead += bytes;
            // Example: with a start offset of 5000, the first report fires once 102401 bytes have
            // been counted and sends 107401 to the handler.
            if (_bytesRead - _lastReported > (1024 * 100)) {
                if (_updateHandler != null) {
                    if (_updateHandler.isCancelled()) {
                        try {
                            close();
                        } catch (IOException e) {
                            Log.e("WearableSDK", "ProcessInputStream::updateProgress() - Error closing stream on cancel:" + e);
                            bytes = 0;
                        }
                    } else {
                        _updateHandler.updateProgress(_bytesRead + _startOffset);
                        _lastReported = _bytesRead;
                    }
                }
            }
        }
        return bytes;
    }
}
