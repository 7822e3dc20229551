/*
 * Schedules warnings for upcoming high-impact events kept as a JSON list in shared preferences.
 * save stores the list and calls next, which arms one wake-up alarm 15 minutes before the soonest
 * future event whose id is not in the comma-delimited "told" string. When that alarm arrives,
 * onReceive notifies about each event due in the window, adds their ids to "told" and calls next
 * again, so each delivery re-arms the chain until no untold future event is left.
 */
package app.rendabex;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/** Alarms that fire ~15 min before each stored high-impact event and post a
 *  "in ~X min" note. Re-arms itself to the next upcoming event not yet told about. */
public class NewsAlarm extends BroadcastReceiver {
    private static final String PREFS = "orvew_news";
    /**
     * Lead time in milliseconds; onReceive accepts events up to one minute beyond it.
     */
    private static final long BEFORE = 15 * 60_000L;

    /** Store the event list (JSON) and arm the next alarm. */
    static void save(Context c, String json) {
        try {
            // A null list is stored as empty; malformed JSON throws here, so nothing is stored and
            // the alarm is left as it was.
            JSONArray a = new JSONArray(json == null ? "[]" : json);
            c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("events", a.toString()).apply();
            next(c.getApplicationContext());
        } catch (Exception e) { Log.w("Rendabex", "news save: " + e); }
    }

    private static PendingIntent pi(Context c) {
        // The same request code and explicit Intent give a matching PendingIntent each call, so a
        // new alarm replaces the old one and cancel can find it.
        return PendingIntent.getBroadcast(c, 79,
                new Intent(c, NewsAlarm.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static void next(Context c) {
        SharedPreferences p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        long best = Long.MAX_VALUE;
        try {
            // If parsing fails before any event qualifies, best stays at Long.MAX_VALUE and the
            // alarm is cancelled below.
            JSONArray a = new JSONArray(p.getString("events", "[]"));
            String told = p.getString("told", "");
            for (int i = 0; i < a.length(); i++) {
                JSONObject e = a.getJSONObject(i);
                long t = e.optLong("t");
                // only arm the SOONEST upcoming one we haven't already told about
                if (t > now && !told.contains("," + e.optString("id") + ","))
                    if (t - BEFORE < best) { best = t - BEFORE; }
            }
        } catch (Exception ignored) {}
        AlarmManager am = c.getSystemService(AlarmManager.class);
        if (best == Long.MAX_VALUE) { am.cancel(pi(c)); return; }
        // Example: an event 10 minutes away gives best = now - 5 min, which is moved to now + 5 s
        // so the alarm still fires.
        if (best < now + 5000) best = now + 5000;       // due now-ish → fire imminently
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, best, pi(c));
    }

    @Override public void onReceive(Context c, Intent intent) {
        MainActivity.watchCrashes(c);
        SharedPreferences p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Ids are wrapped as ",id," so a lookup cannot match part of a longer id.
        StringBuilder told = new StringBuilder(p.getString("told", ","));
        long now = System.currentTimeMillis(); int n = 0;
        try {
            JSONArray a = new JSONArray(p.getString("events", "[]"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject e = a.getJSONObject(i);
                long t = e.optLong("t"); String id = e.optString("id");
                // catch up: fire for any soon-due (or just-passed) event we missed
                if (t < now - 60_000 || t - now > BEFORE + 60_000) continue;
                if (told.indexOf("," + id + ",") >= 0) continue;
                // Example: an event 20 s away rounds to 0 and is clamped to "in 1 min"; one 14.6
                // min away reads "in 15 min".
                long mins = Math.max(1, Math.round((t - now) / 60000.0));
                String txt = e.optString("cur") + " " + e.optString("title") + (t > now ? " in " + mins + " min" : " now")
                        + ": expect fast moves on " + e.optString("cur") + " markets.";
                // show only while the app is NOT in front
                if (!AlertJob.foreground) { show(c, txt, n); n++; }
                // Marked as told even when no notification was shown, so it is not announced
                // later.
                told.append(id).append(',');
            }
        } catch (Exception ex) { Log.w("Rendabex", "news alarm: " + ex); }
        // Past 3000 chars only the whole ids in the newest 2000 are kept, from the comma before
        // them, which bounds the stored size.
        String toldIds = told.toString(); if (toldIds.length() > 3000) toldIds = toldIds.substring(toldIds.indexOf(',', toldIds.length() - 2001));
        p.edit().putString("told", toldIds).apply();
        next(c);                                        // arm the next one
    }

    private static void show(Context c, String body, int n) {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel("news", "High-impact news", NotificationManager.IMPORTANCE_HIGH));
        PendingIntent open = PendingIntent.getActivity(c, 4,
                new Intent(c, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE);
        // Ids fall in 50000–59999; adding n keeps notes posted in the same second from replacing
        // each other.
        nm.notify(50000 + (int)((System.currentTimeMillis()/1000 + n) % 10000),
                new Notification.Builder(c, "news").setSmallIcon(android.R.drawable.ic_dialog_info)
                        .setContentTitle("Orvew: high-impact event").setContentText(body)
                        .setStyle(new Notification.BigTextStyle().bigText(body))
                        .setAutoCancel(true).setContentIntent(open).build());
    }
}
