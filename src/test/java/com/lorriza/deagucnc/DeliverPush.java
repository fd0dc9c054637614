package com.lorriza.deagucnc;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * The start: hands one push to FCMMessagingService under Robolectric, this app's Android host
 * here, and prints what the app did. It asserts nothing, and the plain "mvn test" does not run it.
 *
 *   mvn test -Dtest=DeliverPush -Dpush=type=1,ct=3,aid=7 -Dprefs=iLevel=2 -Dtask=none
 *
 * -Dpush: the push's data fields. -Dprefs: what the rest of the app stored in DEAGUCNC553
 * (digits as int, true/false as boolean, else string). -Dtask: where the app's task stands:
 * none (not running), behind (behind another app), list (in front, MainListTab on top) or
 * front (in front, another activity on top).
 */
@RunWith(RobolectricTestRunner.class)
public class DeliverPush {
    static final String PREFS = "DEAGUCNC553";

    @Test
    public void deliver() throws Exception {
        AndromedaApplication app = (AndromedaApplication) RuntimeEnvironment.getApplication();
        SharedPreferences.Editor editor = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        // An empty -Dprefs splits into one part with no '=', so nothing is stored.
        for (String[] field : fields(System.getProperty("prefs", ""))) {
            // "7" and "-1" become ints. Digits beyond the int range make parseInt throw rather
            // than fall back to a string.
            if (field[1].matches("-?\\d+"))
                editor.putInt(field[0], Integer.parseInt(field[1]));
            else if (field[1].equals("true") || field[1].equals("false"))
                editor.putBoolean(field[0], Boolean.parseBoolean(field[1]));
            else
                editor.putString(field[0], field[1]);
        }
        // commit writes before returning, so the service reads these values.
        editor.commit();
        setTask(System.getProperty("task", "none"));

        FCMMessagingService service = Robolectric.buildService(FCMMessagingService.class).create().get();
        service.onMessageReceived(push(System.getProperty("push", "")));
        // Runs what the service posted to the main looper, such as toasts and activity starts;
        // until then they are held.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(1000); // the unregister request runs on a thread of its own

        // TreeMap sorts the keys, so the printed order is the same on every run.
        System.out.println("stored: " + new TreeMap<>(app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getAll()));
        for (Notification n : shadowOf(service.getSystemService(NotificationManager.class)).getAllNotifications())
            System.out.println("notification: \"" + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "\" opens "
                    + (n.contentIntent == null ? "nothing" : describe(shadowOf(n.contentIntent).getSavedIntent())));
        Intent started;
        // Each call removes the intent it returns, so the loop ends once the queue is empty.
        while ((started = shadowOf(app).getNextStartedActivity()) != null)
            System.out.println("started: " + describe(started));
        for (Intent broadcast : shadowOf(app).getBroadcastIntents())
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(broadcast.getAction()))
                System.out.println("badge: " + broadcast.getIntExtra("badge_count", -1));
        if (ShadowToast.getTextOfLatestToast() != null)
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("flags: bRefresh=" + app.bRefresh + " bRefreshBulletin=" + app.bRefreshBulletin
                + " bRefreshBulletinToAll=" + app.bRefreshBulletinToAll + " bRefreshQna=" + app.bRefreshQna);
    }

    /** "a=1,b=2" as {a, 1}, {b, 2}. */
    static List<String[]> fields(String text) {
        List<String[]> fields = new ArrayList<>();
        // A part without '=' is dropped, and values cannot hold commas. With limit 2,
        // "message=a=b" gives {message, a=b}.
        for (String field : text.split(","))
            if (field.contains("="))
                fields.add(field.split("=", 2));
        return fields;
    }

    /** A push as the Firebase library hands it to the service, with the fields "a=1,b=2". */
    static RemoteMessage push(String data) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("push@fcm.googleapis.com");
        for (String[] field : fields(data))
            builder.addData(field[0], field[1]);
        return builder.build();
    }

    /** Sets where the app's task stands among the running tasks: none, behind, list or front. */
    static void setTask(String where) {
        // The flattened "package/.activity.Intro" form, which unflattenFromString expands with the
        // package name.
        String app = RuntimeEnvironment.getApplication().getPackageName() + "/.activity.";
        List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();
        // Running tasks list the front task first, so "behind" puts another app ahead of this one.
        if (where.equals("behind"))
            tasks.add(task("com.example.other/.Main", "com.example.other/.Main"));
        // "none" leaves the list empty, as if the app had no task.
        if (!where.equals("none"))
            tasks.add(task(app + "Intro", app + (where.equals("front") ? "MainTab" : "MainListTab")));
        ActivityManager am = RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class);
        shadowOf(am).setTasks(tasks);
    }

    private static ActivityManager.RunningTaskInfo task(String base, String top) {
        ActivityManager.RunningTaskInfo info = new ActivityManager.RunningTaskInfo();
        info.baseActivity = ComponentName.unflattenFromString(base);
        info.topActivity = ComponentName.unflattenFromString(top);
        return info;
    }

    /** "MainListTab {Refresh=true, ...}" */
    static String describe(Intent intent) {
        TreeMap<String, Object> extras = new TreeMap<>();
        Bundle bundle = intent.getExtras();
        if (bundle != null)
            for (String key : bundle.keySet())
                extras.put(key, bundle.get(key));
        return intent.getComponent().getShortClassName() + " " + extras;
    }
}
