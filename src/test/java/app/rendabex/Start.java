package app.rendabex;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Starts the app as its host would: the market stand-in, MainActivity, then one placed widget. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() throws Exception {
        HttpServer stub = stubs.MarketStub.start(0, Path.of("stubs/prices.txt"));
        System.setProperty("orvew.api", "http://127.0.0.1:" + stub.getAddress().getPort());
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("== MainActivity ==");
        print(a.getWindow().getDecorView().findViewById(android.R.id.content));

        Context c = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(c));
        host.bindAppWidgetId(1, new ComponentName(c, PriceWidget.class));
        c.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(c, PriceWidget.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{1}));
        for (int i = 0; i < 100 && (host.getViewFor(1) == null || text(host.getViewFor(1), R.id.w_time).isEmpty()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        View w = host.getViewFor(1);
        System.out.println("== PriceWidget ==");
        int[][] rows = {{R.id.w_r0, R.id.w_n0, R.id.w_p0, R.id.w_c0}, {R.id.w_r1, R.id.w_n1, R.id.w_p1, R.id.w_c1},
                {R.id.w_r2, R.id.w_n2, R.id.w_p2, R.id.w_c2}, {R.id.w_r3, R.id.w_n3, R.id.w_p3, R.id.w_c3}};
        for (int[] r : rows)
            if (w.findViewById(r[0]).getVisibility() == View.VISIBLE)
                System.out.println(text(w, r[1]) + "  " + text(w, r[2]) + "  " + text(w, r[3]));
        System.out.println(text(w, R.id.w_time));
        stub.stop(0);
    }

    private static String text(View w, int id) { return ((TextView) w.findViewById(id)).getText().toString(); }

    private static void print(View v) {
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        else if (v instanceof TextView) System.out.println(v.getClass().getSimpleName() + ": \"" + ((TextView) v).getText()
                + "\"" + (((TextView) v).getHint() == null ? "" : "  hint: " + ((TextView) v).getHint()));
    }
}
