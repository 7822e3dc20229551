/*
 * Drives a home-screen widget of up to four price rows, taken from a JSON list in shared
 * preferences or four default crypto pairs. Both save and onUpdate run refresh on a background
 * thread. refresh fetches each row live from Binance for crypto or Yahoo's chart API otherwise,
 * falling back per row to the last saved price for the same symbol. It writes texts and colours
 * into one RemoteViews, saves the row prices when any fetch succeeded, and pushes the view to
 * every widget instance.
 */
package app.rendabex;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RemoteViews;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Home-screen widget: sehingga 4 baris harga.
 *  Tarik semua harga+% LANGSUNG dari Binance + Yahoo di thread sampingan;
 *  GAGAL → guna harga OFFLINE terakhir (dipapar jelas "Offline"). Klik mana-mana untuk buka aplikasi. */
public class PriceWidget extends AppWidgetProvider {
    static final String PREFS = "orvew_widget";

    /** Simpan senarai widget dan segar semula widget yang ada. */
    static void save(Context c, String json) {
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("list", json).apply();
        // Network work runs off the calling thread; with no widget placed nothing is fetched.
        if (ids(c).length > 0) new Thread(() -> refresh(c.getApplicationContext())).start();  // siram terus
    }

    private static int[] ids(Context c) {
        return AppWidgetManager.getInstance(c).getAppWidgetIds(new ComponentName(c, PriceWidget.class));
    }

    /**
     * Each entry holds the view ids for name, price, change and row container; list index i maps
     * to row i.
     */
    private static final int[][] ROWS = {        // {name,price,chg,row}
        {R.id.w_n0, R.id.w_p0, R.id.w_c0, R.id.w_r0},
        {R.id.w_n1, R.id.w_p1, R.id.w_c1, R.id.w_r1},
        {R.id.w_n2, R.id.w_p2, R.id.w_c2, R.id.w_r2},
        {R.id.w_n3, R.id.w_p3, R.id.w_c3, R.id.w_r3}};

    @Override public void onUpdate(Context c, AppWidgetManager mgr, int[] widgetIds) {
        // goAsync keeps the broadcast alive after onUpdate returns; finish in finally releases it
        // even if refresh throws.
        final PendingResult pr = goAsync();
        final Context app = c.getApplicationContext();
        new Thread(() -> { try { refresh(app); } finally { pr.finish(); } }).start();
    }

    /**
     * Synchronized so refreshes started by save and onUpdate run one at a time.
     */
    static synchronized void refresh(Context c) {
        int[] ids = ids(c);
        if (ids.length == 0) return;
        SharedPreferences sp = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget);
        v.setOnClickPendingIntent(R.id.w_root,   // klik di mana-mana → buka aplikasi
                PendingIntent.getActivity(c, 3, new Intent(c, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

        // A missing, malformed or empty list falls back to the default rows.
        JSONArray list; try { list = new JSONArray(sp.getString("list", "")); } catch (Exception e) { list = defaults(); }
        if (list.length() == 0) list = defaults();
        JSONArray last; try { last = new JSONArray(sp.getString("last", "[]")); } catch (Exception e) { last = new JSONArray(); }
        JSONArray keep = new JSONArray();  // bawa harga terakhir yang sah (untuk "Offline")

        boolean allLive = false;
        for (int i = 0; i < ROWS.length; i++) {
            int[] r = ROWS[i];
            JSONObject it = list.optJSONObject(i);
            // List entries past the fourth are ignored; a missing entry hides its row.
            if (it == null) { v.setViewVisibility(r[3], View.GONE); continue; }
            v.setViewVisibility(r[3], View.VISIBLE);
            String src = it.optString("src", "crypto"), code = it.optString("s", ""), name = it.optString("l", "");
            // Example: "EURUSD=X" shows as "EURUSD" and "^GSPC" as "GSPC".
            if (name.isEmpty()) name = code.replaceAll("=X$","").replaceAll("=F$","").replace("^","");
            double[] q = quote(src, code);                       // LIVE fetch dulu
            if (q == null) {                                     // gagal → guna harga OFFLINE terakhir
                JSONObject lo = last.optJSONObject(i);
                // A saved price is reused only when the entry at the same index has the same
                // symbol, so a reordered list shows "—" instead of another symbol's price.
                if (lo != null && code.equals(lo.optString("s"))) q = new double[]{lo.optDouble("p"), lo.optDouble("c")};
            } else allLive = true;
            v.setTextViewText(r[0], name);
            v.setTextViewText(r[1], q == null ? "—" : fmt(q[0]));
            boolean hasC = q != null && !Double.isNaN(q[1]);
            // Example: −1.234 renders as "−1.23%"; a NaN change leaves the text empty.
            v.setTextViewText(r[2], hasC ? (q[1] >= 0 ? "+" : "−") + String.format(Locale.US, "%.2f%%", Math.abs(q[1])) : "");
            v.setTextColor(r[2], !hasC ? 0xFF8A8F98 : (q[1] >= 0 ? 0xFF22C58B : 0xFFF0506E));
            // A row with no price is stored as null, keeping keep aligned with row indexes.
            try { keep.put(q == null ? JSONObject.NULL : new JSONObject().put("s", code).put("p", q[0]).put("c", q[1])); } catch (Exception ignored) {}
        }
        String stamp = new SimpleDateFormat("HH:mm", Locale.US).format(new Date());
        // allLive becomes true once any row fetched live, so "Offline" appears only when every
        // fetch failed.
        v.setTextViewText(R.id.w_time, allLive ? "Updated " + stamp : "Offline · last prices");
        if (allLive) sp.edit().putString("last", keep.toString()).apply();   // simpan bila sekurang-kurangnya satu harga hidup
        AppWidgetManager.getInstance(c).updateAppWidget(ids, v);
    }

    private static JSONArray defaults() { // baris lalai kalau belum disuai
        JSONArray a = new JSONArray();
        try {
            // Labels drop the USDT suffix, so "BTCUSDT" becomes "BTC".
            for (String s : new String[]{"BTCUSDT", "ETHUSDT", "SOLUSDT", "BNBUSDT"})
                a.put(new JSONObject().put("src", "crypto").put("s", s).put("l", s.replace("USDT", "")));
        } catch (Exception ignored) {}
        return a;
    }

    /** {harga, %perubahan} — crypto: Binance; global: Yahoo v8 chart. Null kalau gagal. */
    private static double[] quote(String src, String code) {
        try {
            if ("crypto".equals(src)) {
                // The 24-hour ticker's lastPrice and priceChangePercent are used directly.
                JSONObject o = new JSONObject(AlertJob.get("https://data-api.binance.vision/api/v3/ticker/24hr?symbol=" + URLEncoder.encode(code, "UTF-8")));
                return new double[]{o.getDouble("lastPrice"), o.getDouble("priceChangePercent")};
            } else {
                JSONObject j = new JSONObject(AlertJob.get("https://query1.finance.yahoo.com/v8/finance/chart/" + URLEncoder.encode(code, "UTF-8") + "?interval=1d&range=5d"));
                JSONObject m = j.getJSONObject("chart").getJSONArray("result").getJSONObject(0).getJSONObject("meta");
                double price = m.getDouble("regularMarketPrice");
                // Previous close prefers chartPreviousClose, then previousClose; if both are
                // absent the change is NaN.
                double prev = m.optDouble("chartPreviousClose", m.optDouble("previousClose", Double.NaN));
                // Example: price 105 and previous close 100 give 5.0; a previous close of zero or
                // below also gives NaN.
                double ch = (prev > 0) ? ((price - prev) / prev) * 100 : Double.NaN;
                return new double[]{price, ch};
            }
        } catch (Exception e) { return null; }
    }

    /**
     * Values of 1000 or more get grouping and two decimals; smaller ones get 5 or 8 decimals with
     * trailing zeros trimmed down to no fewer than two, e.g. 1234.5 → "1,234.50", 12.3 → "12.30",
     * 0.000123 → "0.000123".
     */
    private static String fmt(double p) {
        if (p >= 1000) return String.format(Locale.US, "%,.2f", p);
        String s = String.format(Locale.US, p >= 1 ? "%.5f" : "%.8f", p);
        int dot = s.indexOf('.');
        int min = dot + 3;
        while (s.length() > min && s.charAt(s.length() - 1) == '0') s = s.substring(0, s.length() - 1);
        return s;
    }
}
