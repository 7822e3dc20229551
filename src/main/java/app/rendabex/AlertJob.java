/*
 * Background helpers shared by the widget and the news alarm: the flag that tells whether the
 * app's screen is in front, and the HTTP GET that fetches prices.
 */
package app.rendabex;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class AlertJob {
    /** True while MainActivity is resumed; NewsAlarm then posts no note. */
    static volatile boolean foreground;

    /**
     * Body of a GET as UTF-8 text; throws on a failed request or an error status. When the system
     * property "orvew.api" holds a base such as http://127.0.0.1:8765, the request goes there
     * with the URL's own path and query.
     */
    static String get(String url) throws Exception {
        URL u = new URL(url);
        String api = System.getProperty("orvew.api");
        if (api != null && !api.isEmpty()) u = new URL(api + u.getFile());
        HttpURLConnection h = (HttpURLConnection) u.openConnection();
        h.setConnectTimeout(5000); h.setReadTimeout(8000);
        try (InputStream in = h.getInputStream()) {   // an error status throws here
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
            return out.toString(StandardCharsets.UTF_8.name());
        } finally { h.disconnect(); }
    }
}
