package app.rendabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The widget as a home screen hosts it, fed by the market-data stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class PriceWidgetTest {
    private final Context c = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(c));
    private HttpServer stub;

    @Before public void placeWidget() throws Exception {
        stub = stubs.MarketStub.start(0, Path.of("stubs/prices.txt"));
        System.setProperty("orvew.api", "http://127.0.0.1:" + stub.getAddress().getPort());
        host.bindAppWidgetId(1, new ComponentName(c, PriceWidget.class));
    }

    @After public void stopStub() { stub.stop(0); }

    private View refresh(String list) {
        c.getSharedPreferences(PriceWidget.PREFS, Context.MODE_PRIVATE).edit().putString("list", list).commit();
        PriceWidget.refresh(c);
        return host.getViewFor(1);
    }

    private static String text(View w, int id) { return ((TextView) w.findViewById(id)).getText().toString(); }

    @Test public void showsLiveRowsOfEitherSource() {
        View w = refresh("[{\"src\":\"crypto\",\"s\":\"BTCUSDT\",\"l\":\"BTC\"},{\"src\":\"chart\",\"s\":\"GC=F\"}]");
        assertEquals("BTC", text(w, R.id.w_n0));
        assertEquals("64,260.00", text(w, R.id.w_p0));
        assertEquals("+2.00%", text(w, R.id.w_c0));
        assertEquals(0xFF22C58B, ((TextView) w.findViewById(R.id.w_c0)).getCurrentTextColor());
        assertEquals("GC", text(w, R.id.w_n1));
        assertEquals("2,350.40", text(w, R.id.w_p1));
        assertEquals("−0.46%", text(w, R.id.w_c1));
        assertEquals(0xFFF0506E, ((TextView) w.findViewById(R.id.w_c1)).getCurrentTextColor());
        assertEquals(View.GONE, w.findViewById(R.id.w_r2).getVisibility());
        assertEquals(View.GONE, w.findViewById(R.id.w_r3).getVisibility());
        assertTrue(text(w, R.id.w_time).matches("Updated \\d\\d:\\d\\d"));
    }

    @Test public void emptyListShowsTheDefaultPairs() {
        View w = refresh("[]");
        assertEquals("BTC ETH SOL BNB", text(w, R.id.w_n0) + " " + text(w, R.id.w_n1) + " " + text(w, R.id.w_n2) + " " + text(w, R.id.w_n3));
        assertEquals("142.8765", text(w, R.id.w_p2));
        assertEquals(View.VISIBLE, w.findViewById(R.id.w_r3).getVisibility());
    }

    @Test public void offlineFallsBackToLastPricesOfTheSameSymbol() {
        refresh("[{\"s\":\"BTCUSDT\"},{\"s\":\"ETHUSDT\"},{\"s\":\"NOPEUSDT\"}]");
        stub.stop(0);
        View w = refresh("[{\"s\":\"BTCUSDT\"},{\"src\":\"chart\",\"s\":\"^GSPC\"},{\"s\":\"NOPEUSDT\"}]");
        assertEquals("64,260.00", text(w, R.id.w_p0));
        assertEquals("+2.00%", text(w, R.id.w_c0));
        assertEquals("—", text(w, R.id.w_p1));
        assertEquals("", text(w, R.id.w_c1));
        assertEquals("— ", text(w, R.id.w_p2) + " " + text(w, R.id.w_c2));
        assertEquals("Offline · last prices", text(w, R.id.w_time));
    }
}
