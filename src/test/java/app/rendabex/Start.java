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
        for (int i = 0; i < 100 && host.getViewFor(1) == null; i++) {   // the widget's own refresh runs on its thread
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        System.out.println("== PriceWidget ==");
        ViewGroup w = (ViewGroup) host.getViewFor(1);
        for (int i = 0; i < w.getChildCount(); i++) {                    // rows w_r0..w_r3, then w_time
            View r = w.getChildAt(i);
            if (r.getVisibility() != View.VISIBLE) continue;
            String line = r instanceof TextView ? ((TextView) r).getText().toString() : "";
            for (int j = 0; r instanceof ViewGroup && j < ((ViewGroup) r).getChildCount(); j++)
                line += ((TextView) ((ViewGroup) r).getChildAt(j)).getText() + "  ";
            System.out.println(line.trim());
        }
        stub.stop(0);
    }

    private static void print(View v) {
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        else if (v instanceof TextView) System.out.println(v.getClass().getSimpleName() + ": \"" + ((TextView) v).getText()
                + "\"" + (((TextView) v).getHint() == null ? "" : "  hint: " + ((TextView) v).getHint()));
    }
}
