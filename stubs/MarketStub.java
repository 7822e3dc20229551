/*
 * Stand-in for the two market-data APIs the widget reads, which cannot be reached here: the
 * crypto 24-hour ticker (/api/v3/ticker/24hr?symbol=S) and the chart API (/v8/finance/chart/S).
 * It serves a price table of "SYMBOL LAST PREVIOUS" lines; an unknown symbol gets 404.
 * Run alone: java stubs/MarketStub.java PORT stubs/prices.txt, then set orvew.api to
 * http://127.0.0.1:PORT.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MarketStub {
    public static void main(String[] a) throws IOException {
        HttpServer s = start(Integer.parseInt(a[0]), Path.of(a[1]));
        System.out.println("market stand-in on http://127.0.0.1:" + s.getAddress().getPort());
    }

    /** Starts serving the table on 127.0.0.1:port (0 picks a free port). */
    public static HttpServer start(int port, Path table) throws IOException {
        Map<String, String[]> prices = new HashMap<>();
        for (String line : Files.readAllLines(table)) {
            String[] f = line.trim().split("\\s+");
            if (f.length == 3) prices.put(f[0], f);
        }
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.createContext("/api/v3/ticker/24hr", x -> {
            String q = x.getRequestURI().getRawQuery();
            String[] p = q == null || !q.startsWith("symbol=") ? null
                    : prices.get(URLDecoder.decode(q.substring(7), StandardCharsets.UTF_8));
            reply(x, p == null ? null : String.format(Locale.US,
                    "{\"symbol\":\"%s\",\"lastPrice\":\"%s\",\"priceChangePercent\":\"%.3f\"}", p[0], p[1], change(p)));
        });
        s.createContext("/v8/finance/chart/", x -> {
            String[] p = prices.get(x.getRequestURI().getPath().substring("/v8/finance/chart/".length()));
            reply(x, p == null ? null : "{\"chart\":{\"result\":[{\"meta\":{\"symbol\":\"" + p[0]
                    + "\",\"regularMarketPrice\":" + p[1] + ",\"chartPreviousClose\":" + p[2] + "}}]}}");
        });
        s.start();
        return s;
    }

    private static double change(String[] p) {
        double last = Double.parseDouble(p[1]), prev = Double.parseDouble(p[2]);
        return (last - prev) / prev * 100;
    }

    private static void reply(HttpExchange x, String body) throws IOException {
        byte[] b = (body == null ? "{\"error\":\"unknown symbol\"}" : body).getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(body == null ? 404 : 200, b.length);
        try (OutputStream o = x.getResponseBody()) { o.write(b); }
    }
}
