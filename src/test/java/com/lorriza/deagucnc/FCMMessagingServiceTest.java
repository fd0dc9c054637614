/*
 * Drives FCMMessagingService under Robolectric with pushes built by DeliverPush and checks what
 * each push leaves behind: counters in the DEAGUCNC553 preferences, the notification posted under
 * NEW_MESSAGE and the activity its tap opens, started activities, the last badge broadcast, toasts
 * and the application's refresh flags. Each test first places the app's task with
 * DeliverPush.setTask, then idles the main looper so posted work has run before anything is
 * asserted. The tests cover board types, feedback replies, notices (type 50) and QnA (type 60),
 * the gates that drop pushes, and the alarm time window, for which clockAt moves the JVM's local
 * time by changing the default time zone.
 */
package com.lorriza.deagucnc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Vibrator;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorriza.deagucnc.activity.Intro;
import com.lorriza.deagucnc.activity.MainListTab;
import com.lorriza.deagucnc.activity.MainTab;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class FCMMessagingServiceTest {
    /**
     * The JVM's default time zone when the test instance is built, put back after each test by
     * restoreZone.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private AndromedaApplication app;
    private SharedPreferences prefs;
    private FCMMessagingService service;

    @Before
    public void setUp() {
        app = (AndromedaApplication) RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(DeliverPush.PREFS, Context.MODE_PRIVATE);
        // Level 2 lets board pushes through, while gatesDropPushes shows that level 0 drops them,
        // so every test starts from a level that passes.
        prefs.edit().putInt("iLevel", 2).commit();
        service = Robolectric.buildService(FCMMessagingService.class).create().get();
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private void push(String task, String data) {
        DeliverPush.setTask(task);
        service.onMessageReceived(DeliverPush.push(data));
        // Idling runs whatever the service posted to the main looper, so toasts, started
        // activities and notifications exist before the asserts read them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification notification() {
        // Every test reads the single id NEW_MESSAGE, so a later push replaces the earlier
        // notification instead of adding one.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(FCMMessagingService.NEW_MESSAGE);
    }

    private static Intent opens(Notification notification) {
        // The PendingIntent's saved intent is what a tap on the notification would launch.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    private Intent started() {
        // Each call pops one started activity, so a second call after a single start returns null.
        return shadowOf(app).getNextStartedActivity();
    }

    private int badge() {
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // Only the last broadcast is read, and it must be the badge update; a missing badge_count
        // extra yields -1.
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", last.getAction());
        return last.getIntExtra("badge_count", -1);
    }

    private static void assertOpens(Class<?> activity, Intent intent) {
        assertEquals(activity.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void boardPushesCountByTypeAndBadgeTheirSum() {
        push("none", "type=0");
        push("none", "type=1");
        push("none", "type=2");
        prefs.edit().putInt("iLevel", 5).commit();
        push("none", "type=4");
        push("none", "type=4");
        assertEquals(1, prefs.getInt("NEW_TYPE_0", 0));
        assertEquals(1, prefs.getInt("NEW_TYPE_1", 0));
        assertEquals(1, prefs.getInt("NEW_TYPE_2", 0));
        assertEquals(2, prefs.getInt("NEW_TYPE_4", 0));
        // The badge is the sum of the per-type counters: 1 + 1 + 1 + 2 = 5.
        assertEquals(5, badge());
    }

    @Test
    public void boardPushWhileNotRunningNotifiesIntroAndOpensPopup() {
        push("none", "type=2,ct=3,aid=7");
        Notification notification = notification();
        assertEquals(app.getString(R.string.newcontent), notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        Intent tap = opens(notification);
        assertOpens(Intro.class, tap);
        assertTrue(tap.getBooleanExtra("ToALL", false));
        assertTrue(tap.getBooleanExtra("bFromPush", false));
        assertEquals("7", tap.getStringExtra("aid"));
        Intent popup = started();
        assertOpens(PopupNoti.class, popup);
        // The popup for a type 2 push while the app is not running carries what 21 and the push's
        // ct as a string.
        assertEquals(21, popup.getIntExtra("what", 0));
        assertEquals("3", popup.getStringExtra("ct"));
        // A second push replaces the notification under the same id, so its tap now carries aid 8.
        push("none", "type=2,ct=4,aid=8");
        assertEquals("8", opens(notification()).getStringExtra("aid"));
    }

    @Test
    public void boardPushBehindAnotherAppFlagsRefreshAndNotifiesList() {
        push("behind", "type=1,ct=3,aid=7");
        assertTrue(app.bRefreshBulletin);
        Intent tap = opens(notification());
        assertOpens(MainListTab.class, tap);
        assertTrue(tap.getBooleanExtra("Refresh", false));
        assertTrue(tap.getBooleanExtra("bTabBulletin", false));
        // Behind another app, the popup for type 1 carries what 12.
        assertEquals(12, started().getIntExtra("what", 0));
    }

    @Test
    public void boardPushOnTheListReopensItWithoutPopup() {
        push("list", "type=0,ct=3,aid=7");
        assertNotNull(notification());
        Intent list = started();
        assertOpens(MainListTab.class, list);
        assertTrue(list.getBooleanExtra("Refresh", false));
        assertEquals("7", list.getStringExtra("aid"));
        // With MainListTab on top, only the list itself is restarted with Refresh and the aid; no
        // popup follows, and bRefresh is left unset.
        assertNull(started());
        assertFalse(app.bRefresh);
    }

    @Test
    public void boardPushOnAnotherScreenNotifiesIntroAndFlagsRefresh() {
        push("front", "type=4");
        Intent tap = opens(notification());
        assertOpens(Intro.class, tap);
        assertTrue(tap.getBooleanExtra("bQna", false));
        // Type 4 sets bRefreshQna and its tap carries bQna; with another screen on top, nothing is
        // started.
        assertTrue(app.bRefreshQna);
        assertNull(started());
    }

    @Test
    public void feedbackReplyMarksOnlyItsOwnPopup() {
        push("none", "type=6");
        Intent popup = started();
        assertEquals(1, popup.getIntExtra("what", 0));
        assertTrue(popup.getBooleanExtra("bFeedbackRe", false));
        push("none", "type=0");
        // The default of true makes this require bFeedbackRe to be present and false, so the type
        // 0 popup must carry the extra set to false, not merely lack it.
        assertFalse(started().getBooleanExtra("bFeedbackRe", true));
        // The type 6 push also raised NEW_TYPE_0, so the two pushes leave it at 2.
        assertEquals(2, prefs.getInt("NEW_TYPE_0", 0));
    }

    @Test
    public void gatesDropPushes() {
        prefs.edit().putBoolean("bGetPush", false).commit();
        push("none", "type=0");
        prefs.edit().putBoolean("bGetPush", true).putInt("iLevel", 0).commit();
        push("none", "type=0");
        push("none", "type=6");
        prefs.edit().putInt("iLevel", 2).commit();
        // A push without a type, and one of type 7, are dropped even at level 2.
        push("none", "ct=1");
        push("none", "type=7");
        // None of the five pushes leaves a counter, notification, started activity or broadcast.
        assertFalse(prefs.contains("NEW_TYPE_0"));
        assertNull(notification());
        assertNull(started());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }

    /** Moves this JVM's local time to hour:minute today by changing the default time zone. */
    private static void clockAt(int hour, int minute) {
        // Minutes past UTC midnight now; at 10:00 UTC this is 600.
        long utcMinute = System.currentTimeMillis() / 60000 % 1440;
        // The zone offset that makes local time equal hour:minute, kept in 0..1439 by adding 1440
        // before the second modulo: for 23:30 at 10:00 UTC, 1410 - 600 = 810 gives GMT+13:30; for
        // 6:00 at 20:00 UTC, (360 - 1200) % 1440 = -840, plus 1440 is 600, giving GMT+10:00.
        long offset = ((hour * 60 + minute - utcMinute) % 1440 + 1440) % 1440;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT+%02d:%02d", offset / 60, offset % 60)));
    }

    @Test
    public void timeWindowHoldsItsTimesAcrossMidnight() {
        prefs.edit().putBoolean("bTimePush", true).putString("alarmstart", "22:00").putString("alarmend", "7:00").commit();
        clockAt(23, 30);
        push("none", "type=0");
        clockAt(6, 0);
        push("none", "type=0");
        clockAt(12, 0);
        push("none", "type=0");
        // With the window 22:00 to 7:00, the pushes at 23:30 and 6:00 count and the one at 12:00
        // is dropped, so a start later than the end spans midnight.
        assertEquals(2, prefs.getInt("NEW_TYPE_0", 0));

        prefs.edit().putString("alarmstart", "9:00").putString("alarmend", "19:00").commit();
        clockAt(20, 0);
        push("none", "type=0");
        clockAt(12, 0);
        push("none", "type=0");
        // With 9:00 to 19:00, the push at 20:00 is dropped and the one at 12:00 counts, raising
        // the total to 3.
        assertEquals(3, prefs.getInt("NEW_TYPE_0", 0));
    }

    @Test
    public void noticeShowsPopupAndNotificationWithItsMessage() {
        push("front", "type=50,message=Closed on Monday");
        Intent popup = started();
        assertOpens(PopupNoti.class, popup);
        assertEquals("Closed on Monday", popup.getStringExtra("message"));
        assertEquals("Closed on Monday", notification().extras.getCharSequence(Notification.EXTRA_TEXT));
        assertOpens(Intro.class, opens(notification()));

        // Turning off bPopupAlarm stops the popup, but the notification still takes the new
        // message.
        prefs.edit().putBoolean("bPopupAlarm", false).commit();
        push("front", "type=50,message=Open again");
        assertNull(started());
        assertEquals("Open again", notification().extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void qnaInFrontShowsToastAndBringsMainTabForward() {
        // With MainListTab on top, a QnA push only shows a toast; ct 1 counts under NEW_QNA.
        push("list", "type=60,ct=1,message=New question");
        assertEquals("New question", ShadowToast.getTextOfLatestToast());
        assertNull(started());
        // With another screen on top, it also brings MainTab forward with FLAG_ACTIVITY_CLEAR_TOP;
        // ct 3 counts under NEW_REPLY.
        push("front", "type=60,ct=3,message=New reply");
        assertEquals("New reply", ShadowToast.getTextOfLatestToast());
        Intent main = started();
        assertOpens(MainTab.class, main);
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals(1, prefs.getInt("NEW_QNA", 0));
        assertEquals(1, prefs.getInt("NEW_REPLY", 0));
        // Badge 2 is one question plus one reply, and neither in-front push posts a notification.
        assertEquals(2, badge());
        assertNull(notification());
    }

    @Test
    public void qnaInBackgroundAlertsWithPopupAndNotification() {
        push("behind", "type=60,ct=2,message=New reply");
        // In the background, a QnA push vibrates with this pattern and shows a popup and a
        // notification instead of a toast; ct 2 also counts as a reply.
        assertArrayEquals(new long[]{200, 200, 600, 600}, shadowOf(app.getSystemService(Vibrator.class)).getPattern());
        Intent popup = started();
        assertOpens(PopupNoti.class, popup);
        assertEquals("New reply", popup.getStringExtra("message"));
        assertEquals("New reply", notification().extras.getCharSequence(Notification.EXTRA_TEXT));
        assertOpens(Intro.class, opens(notification()));
        assertEquals(1, prefs.getInt("NEW_REPLY", 0));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void introHandsTheNotificationsExtrasToTheList() {
        push("none", "type=1,ct=3,aid=7");
        // Intro is launched with exactly the intent the notification would fire.
        Activity intro = Robolectric.buildActivity(Intro.class, opens(notification())).setup().get();
        Intent list = shadowOf(intro).getNextStartedActivity();
        assertOpens(MainListTab.class, list);
        assertTrue(list.getBooleanExtra("bTabBulletin", false));
        assertEquals("7", list.getStringExtra("aid"));
        // Intro finishes itself once it has handed the extras on.
        assertTrue(intro.isFinishing());
    }

    private static String popupText(Intent intent) {
        Activity popup = Robolectric.buildActivity(PopupNoti.class, intent).setup().get();
        // PopupNoti's setContentView(TextView) makes the text view child 0 of
        // android.R.id.content.
        ViewGroup content = popup.findViewById(android.R.id.content);
        return ((TextView) content.getChildAt(0)).getText().toString();
    }

    @Test
    public void popupShowsTheMessageOrNewContent() {
        push("none", "type=50,message=Closed on Monday");
        assertEquals("Closed on Monday", popupText(started()));
        // A board push carries no message, so the popup falls back to the newcontent string.
        push("none", "type=0");
        assertEquals(app.getString(R.string.newcontent), popupText(started()));
    }
}
