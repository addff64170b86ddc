package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Downloads a cover image on its own thread and reports to the listener: 203 with the bytes (null
 * when there are none), or 204 with the failure.
 */
public final class CoverLoader extends Thread {
    private final String url;
    private final Callback2 listener;

    public CoverLoader(String url, Callback2 listener) {
        this.url = url;
        this.listener = listener;
    }

    public final void run() {
        try {
            HttpConnection connection = (HttpConnection) Connector.open(url);
            try {
                InputStream in = connection.openInputStream();
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[1024];
                    for (int n; (n = in.read(buffer)) > 0; ) data.write(buffer, 0, n);
                } finally {
                    in.close();
                }
                listener.invoke(this, 203, data.size() == 0 ? null : data.toByteArray());
            } finally {
                connection.close();
            }
        } catch (Throwable t) {
            listener.invoke(this, 204, t);
        }
    }
}
