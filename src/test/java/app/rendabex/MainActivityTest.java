package app.rendabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/** The app's screen as a user drives it, and the news alarm it arms. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final long MIN = 60_000;
    private final ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity a = screen.get();
    private final LinearLayout form = (LinearLayout) ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    private final ShadowAlarmManager alarms = shadowOf(a.getApplicationContext().getSystemService(AlarmManager.class));

    /** Types text into field 0 (widget list) or 2 (events) and presses the button below it. */
    private void type(int field, String text) {
        ((EditText) form.getChildAt(field)).setText(text);
        form.getChildAt(field + 1).performClick();
    }

    private static String event(String id, long t) {
        return "{\"t\":" + t + ",\"id\":\"" + id + "\",\"cur\":\"USD\",\"title\":\"CPI\"}";
    }

    private long nextAlarm() { return alarms.peekNextScheduledAlarm().getTriggerAtMs(); }

    private void fireAlarm() throws Exception {
        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private java.util.List<Notification> notes() {
        return shadowOf(a.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test public void saveWidgetStoresTheList() {
        String list = "[{\"src\":\"crypto\",\"s\":\"ETHUSDT\",\"l\":\"ETH\"}]";
        type(0, list);
        assertEquals(list, a.getSharedPreferences(PriceWidget.PREFS, Context.MODE_PRIVATE).getString("list", null));
    }

    @Test public void saveEventsArmsTheAlarmBeforeTheFirstAndKeepsItOnBadText() {
        long now = System.currentTimeMillis();
        type(2, "[" + event("late", now + 120 * MIN) + "," + event("cpi", now + 40 * MIN) + "]");
        assertEquals(now + 25 * MIN, nextAlarm());
        type(2, "not json");
        assertEquals(now + 25 * MIN, nextAlarm());
    }

    @Test public void alarmPostsEachNoteOnceAndRearms() throws Exception {
        long now = System.currentTimeMillis();
        type(2, "[" + event("cpi", now + 10 * MIN) + "," + event("late", now + 120 * MIN) + "]");
        screen.pause();
        fireAlarm();
        assertEquals(1, notes().size());
        assertEquals("USD CPI in 10 min: expect fast moves on USD markets.",
                notes().get(0).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(now + 105 * MIN, nextAlarm());
        fireAlarm();
        assertEquals(1, notes().size());
    }

    @Test public void inFrontNoNoteIsPostedButTheEventCountsAsTold() throws Exception {
        type(2, "[" + event("cpi", System.currentTimeMillis() + 10 * MIN) + "]");
        fireAlarm();
        screen.pause();
        NewsAlarm.save(a, "[" + event("cpi", System.currentTimeMillis() + 10 * MIN) + "]");
        assertTrue(alarms.peekNextScheduledAlarm() == null);
        assertEquals(0, notes().size());
    }

    @Test public void crashIsRecorded() throws Exception {
        Thread t = new Thread(() -> { throw new IllegalStateException("boom"); }, "worker");
        t.start();
        t.join();
        String last = a.getSharedPreferences("orvew_crash", Context.MODE_PRIVATE).getString("last", "");
        assertTrue(last, last.startsWith("worker: java.lang.IllegalStateException: boom"));
    }
}
