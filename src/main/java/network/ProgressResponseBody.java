/*
 * Reports download progress by sending every read of the wrapped body through a forwarding source.
 * That source keeps a running byte total and calls the listener after each read. Content type and
 * length come straight from the wrapped body. The counting source is built on the first source()
 * call and handed back on later calls.
 */
package network;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * Wraps a response body and reports how much of it was read; done is true once it is read to its
 * end.
 */
public class ProgressResponseBody extends ResponseBody {

    public interface ProgressListener {
        void onProgress(long bytesRead, long contentLength, boolean done);
    }

    private final ResponseBody body;
    private final ProgressListener listener;
    private BufferedSource source;

    public ProgressResponseBody(ResponseBody body, ProgressListener listener) {
        this.body = body;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public long contentLength() {
        return body.contentLength();
    }

    @Override
    public BufferedSource source() {
        // The source is built lazily and cached so that all callers share one counter. A fresh
        // wrapper on each call would restart total at zero.
        if (source == null) {
            source = Okio.buffer(new ForwardingSource(body.source()) {
                long total = 0;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long read = super.read(sink, byteCount);
                    // End of stream returns -1, which must not be added to the total. After 1000
                    // bytes, the final read reports (1000, length, true).
                    total += read != -1 ? read : 0;
                    // The total is cumulative across reads, while contentLength is asked of the
                    // wrapped body on each call.
                    listener.onProgress(total, body.contentLength(), read == -1);
                    return read;
                }
            });
        }
        return source;
    }
}
