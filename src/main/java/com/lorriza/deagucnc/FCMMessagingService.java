/*
 * Handles Firebase push data messages. It reads the "type", "ct" and "aid" fields, and drops the
 * push when the user has turned pushes off or the current time is outside the stored delivery
 * window. For content types it raises an unread counter in the "DEAGUCNC553" preferences and
 * rebroadcasts the launcher badge total. It then scans the running tasks to pick a display code,
 * which handleMessage turns into a notification, a popup, a refresh flag or a direct activity
 * start. Types 50 and 60 build their notification, popup or toast inline. Type 10000, and type 99
 * after wiping the preferences, remove this device's push token from the server through
 * Unregister.
 */
package com.lorriza.deagucnc;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.lorriza.deagucnc.activity.Intro;
import com.lorriza.deagucnc.activity.MainListTab;
import com.lorriza.deagucnc.activity.MainTab;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Firebase calls onMessageReceived for each message it hands to this service. Within this class
 * every other method is reached from there, except the static helpers Unregister and
 * getLauncherClassName, which need no instance.
 */
public class FCMMessagingService extends FirebaseMessagingService {
    private String title;
    private String msg;
    /**
     * Notification id used by every notify call in this class, so each new notification replaces
     * the one shown before instead of stacking.
     */
    public static final int NEW_MESSAGE = 10553;
    /**
     * Static handler that turns a queued Message into a long Toast. msg.obj must be a Hashtable
     * with the text under "message" and a Context under "context", as showMessage builds it. It is
     * created with no Looper argument, so it is bound to the looper of the thread that initialised
     * this class.
     */
    private static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            String message;
            Context context;
            Hashtable<String,Object> hash;
            // The cast is unchecked, so any other object in msg.obj fails here with a
            // ClassCastException.
            hash = (Hashtable<String,Object>)msg.obj;
            message = (String)hash.get("message");
            context = (Context)hash.get("context");
            Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
            toast.show();
        }
    };
    /**
     * Carries the type 6 marker from onMessageReceived through handleMessage to ShowPopup, which
     * reads it as a field instead of receiving it as a parameter. onMessageReceived must therefore
     * assign it before any handleMessage call for the same push.
     */
    boolean bFeedbackRe = false;
    public FCMMessagingService() {
    }

    /**
     * Runs once per push in a fixed order: parse the type, read ct and aid (null when absent,
     * passed on unchanged as extras), take a snapshot of the running tasks, apply the on/off
     * switch and the delivery window, then dispatch on the type.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Fallback used when "type" is missing or not a number. 3000 matches no case below, so
        // such a push passes the preference checks and then has no effect.
        int type = 3000;

        // getData().get returns null for an absent key, and parseInt(null) throws
        // NumberFormatException; the empty catch swallows it and type keeps 3000.
        try {
            type = Integer.parseInt(remoteMessage.getData().get("type"));
        }
        catch (Exception e){}

        // Application context, used below for the package name that task class names are compared
        // against and handed to the toast handler.
        final Context context = getApplication().getApplicationContext();
        String ct = remoteMessage.getData().get("ct");
        String aid = remoteMessage.getData().get("aid");
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every task without a cap. The list comes back with the most
        // recent task first, which the index counting below relies on. On Android 5.0 and later
        // the call returns only a subset, at least the caller's own tasks.
        List<ActivityManager.RunningTaskInfo> taskInfoList = am.getRunningTasks(Integer.MAX_VALUE);
        // Counts the tasks that come before the first task whose base activity belongs to this
        // package; 0 means this app's task is the most recent one.
        int nMinIndex;

        boolean bFound = false;

        // The user level, the switches and every unread counter live in this private preferences
        // file; handleMessage case 99 clears it as a whole.
        SharedPreferences sharedPreferences = getSharedPreferences("DEAGUCNC553", MODE_PRIVATE);
        // Only levels 2 and 5 receive the content types 0, 1, 2, 4 and 6 and the wipe type 99. A
        // missing key reads as 0 and blocks them; types 50, 60 and 10000 ignore the level.
        int iLevel = sharedPreferences.getInt("iLevel", 0);

        boolean isGetPush = sharedPreferences.getBoolean("bGetPush", true);

        // Pushes are on by default. Only an explicit false drops a push here, and it drops every
        // type, including 99 and 10000.
        if (isGetPush == false)
            return;

        // The delivery window is checked only when the user has enabled it; otherwise pushes are
        // handled at any hour.
        if (sharedPreferences.getBoolean("bTimePush", false)) {
            Calendar now = Calendar.getInstance();
            int cur_hour = now.get(Calendar.HOUR_OF_DAY);
            int cur_min = now.get(Calendar.MINUTE);

            String start = sharedPreferences.getString("alarmstart", "9:00");
            // Stored times must contain a colon with digits on both sides. A value without a colon
            // makes temp[1] throw ArrayIndexOutOfBoundsException, and non-digits make parseInt
            // throw; either way the exception leaves onMessageReceived before any notification is
            // posted.
            String[] temp = start.split(":");
            int start_hour = Integer.parseInt(temp[0]);
            int start_min = Integer.parseInt(temp[1]);
            String end = sharedPreferences.getString("alarmend", "19:00");
            temp = end.split(":");
            int end_hour = Integer.parseInt(temp[0]);
            int end_min = Integer.parseInt(temp[1]);

            // Times are packed as hour*100+minute so they compare as plain integers. For example,
            // 9:05 becomes 905 and 19:00 becomes 1900. Both ends are inclusive. A window that
            // crosses midnight (start later than end) holds the times from start through
            // midnight to end.
            int cur = cur_hour * 100 + cur_min;
            int start_t = start_hour * 100 + start_min;
            int end_t = end_hour * 100 + end_min;

            // Example of a window that crosses midnight: alarmstart 22:00 and alarmend 6:00 give
            // start_t 2200 and end_t 600. At 23:30 cur is 2330 and passes the first test, and at
            // 5:59 cur is 559 and passes the second. At 12:00 cur is 1200, fails both, and the
            // push is dropped.
            if (start_t <= end_t ? cur >= start_t && cur <= end_t : cur >= start_t || cur <= end_t) {
            } else {
                return;
            }
        }
        // One editor shared by the counter cases below. Each case commits it before the badge
        // method reads the counters back.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        bFeedbackRe = false;


        // Unknown types, including the 3000 fallback, match no case and leave counters, badge and
        // notifications untouched.
        switch(type) {
            case 99:
                // handleMessage wipes all preferences for code 99 before unregistering. Users of
                // other levels ignore this type entirely.
                if (iLevel == 2 || iLevel == 5)
                    handleMessage(99, ct, aid);
                break;
            case 10000:
                // Removes the push token without touching preferences and without the level check.
                Unregister();
                break;
            // Types 0, 1 and 2 share one routine and differ only in their counter key and their
            // display codes. Type 0 uses codes 1, 2, 3 and 5, type 1 adds 10 to them and type 2
            // adds 20.
            case 0:
            case 1:
            case 2:
                if (iLevel == 2 || iLevel == 5) {
                    if(type == 0) editor.putInt("NEW_TYPE_0", sharedPreferences.getInt("NEW_TYPE_0", 0) + 1);
                    else if(type == 1) editor.putInt("NEW_TYPE_1", sharedPreferences.getInt("NEW_TYPE_1", 0) + 1);
                    else if(type == 2) editor.putInt("NEW_TYPE_2", sharedPreferences.getInt("NEW_TYPE_2", 0) + 1);
                    // commit writes synchronously and updates the in-memory values, so setParBadge
                    // on the next line already counts this push.
                    editor.commit();
                    setParBadge(context, sharedPreferences);

                    // Walks the tasks from most recent. Tasks whose base activity lies outside
                    // this package only advance nMinIndex, and the first task of this app decides
                    // the code. For example, with another app's task first and this app's task
                    // second, nMinIndex is 1 when the app's task is reached, so a type 1 push
                    // leads to code 12.
                    nMinIndex = 0;
                    for (ActivityManager.RunningTaskInfo taskInfo : taskInfoList) {
                        if (!taskInfo.baseActivity.getClassName().startsWith(context.getPackageName())) {
                            ++nMinIndex;
                            continue;
                        }
                        else {
                            // This app's task is the most recent one, so the app counts as being
                            // in front.
                            if (nMinIndex == 0) {
                                // Prefix match on the top activity's class name. Being on
                                // MainListTab selects the codes ending in 3, which restart that
                                // list directly; any other screen selects the codes ending in 5.
                                if (taskInfo.topActivity.getClassName().startsWith(context.getPackageName() + ".activity.MainListTab")) {
                                    if(type == 0) handleMessage(3, ct, aid);
                                    else if(type == 1) handleMessage(13, ct, aid);
                                    else if(type == 2) handleMessage(23, ct, aid);
                                } else {
                                    if(type == 0) handleMessage(5, ct, aid);
                                    else if(type == 1) handleMessage(15, ct, aid);
                                    else if(type == 2) handleMessage(25, ct, aid);
                                }
                            } else {
                                // The app has a task, but another task is more recent, so the
                                // codes ending in 2 are used.
                                if(type == 0) handleMessage(2, ct, aid);
                                else if(type == 1) handleMessage(12, ct, aid);
                                else if(type == 2) handleMessage(22, ct, aid);
                            }
                            // Only the first task of this app is considered; the break skips any
                            // later ones.
                            bFound = true;
                            break;
                        }
                    }
                    // No task of this app was found, so the codes ending in 1 are used.
                    if (bFound == false) {
                        if(type == 0) handleMessage(1, ct, aid);
                        else if(type == 1) handleMessage(11, ct, aid);
                        else if(type == 2) handleMessage(21, ct, aid);
                    }
                }

                break;
            // Type 4 uses the same task scan with its own counter and the codes 41, 42, 43 and 45.
            case 4:
                if (iLevel == 2 || iLevel == 5) {
                    editor.putInt("NEW_TYPE_4", sharedPreferences.getInt("NEW_TYPE_4", 0) + 1);
                    editor.commit();
                    setParBadge(context, sharedPreferences);
                    nMinIndex = 0;
                    for (ActivityManager.RunningTaskInfo info : taskInfoList) {
                        if (!info.baseActivity.getClassName().startsWith(context.getPackageName())) {
                            ++nMinIndex;
                            continue;
                        }
                        else {
                            if (nMinIndex == 0) {
                                if (info.topActivity.getClassName().startsWith(context.getPackageName() + ".activity.MainListTab")) {
                                    handleMessage(43, ct, aid);
                                } else {
                                    handleMessage(45, ct, aid);
                                }
                            } else {
                                handleMessage(42, ct, aid);
                            }
                            bFound = true;
                            break;
                        }
                    }
                    if (bFound == false) {
                        handleMessage(41, ct, aid);
                    }
                }
                break;
            case 6:
                // Type 6 reuses the type 0 counter and the type 0 codes 1 to 5. It differs only in
                // this flag, which ShowPopup forwards to the popup as "bFeedbackRe". Every push
                // clears it first, so it holds for this message alone.
                bFeedbackRe = true;
                if (iLevel == 2 || iLevel == 5) {
                    editor.putInt("NEW_TYPE_0", sharedPreferences.getInt("NEW_TYPE_0", 0) + 1);
                    editor.commit();
                    setParBadge(context, sharedPreferences);

                    nMinIndex = 0;
                    for (ActivityManager.RunningTaskInfo info : taskInfoList) {
                        if (!info.baseActivity.getClassName().startsWith(context.getPackageName())) {
                            ++nMinIndex;
                            continue;
                        }
                        else {
                            if (nMinIndex == 0) {
                                if (info.topActivity.getClassName().startsWith(context.getPackageName() + ".activity.MainListTab")) {
                                    handleMessage(3, ct, aid);
                                } else {
                                    handleMessage(5, ct, aid);
                                }
                            } else {
                                handleMessage(2, ct, aid);
                            }
                            bFound = true;
                            break;
                        }
                    }
                    if (bFound == false) {
                        handleMessage(1, ct, aid);
                    }
                }
                break;
            // Type 50 keeps no counter and updates no badge. It shows the push's own "message"
            // text both in the popup and as the notification text.
            case 50:
                {
                    String message = remoteMessage.getData().get("message");
                    if (sharedPreferences.getBoolean("bPopupAlarm", true) == true) {
                        // The popup receives "what" set to 50 and the message text, but no ct or
                        // aid.
                        Intent intent = new Intent(this.getApplicationContext(), PopupNoti.class)
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("what", type);
                        intent.putExtra("message", message);
                        getApplicationContext().startActivity(intent);
                    }

                    Intent intent = new Intent(getApplicationContext(), Intro.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Request code 0 with FLAG_UPDATE_CURRENT reuses an existing matching
                    // PendingIntent and replaces its extras, so the extras of the latest push take
                    // effect.
                    PendingIntent pend = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    Notification notif;
                    // Below Android O a notification needs no channel. From O on a channel is
                    // required, so one is created first.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        notif = new NotificationCompat.Builder(getApplicationContext())
                                .setContentTitle(getResources().getString(R.string.app_name))
                                .setContentText(message)
                                .setSmallIcon(R.drawable.icon)
                                .setContentIntent(pend).build();
                    } else {
                        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        // The app name serves as both channel id and channel name. Creating a
                        // channel whose id already exists does not add a second one, so this can
                        // run on every push.
                        NotificationChannel notificationChannel = new NotificationChannel(getResources().getString(R.string.app_name), getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
                        mNotificationManager.createNotificationChannel(notificationChannel);
                        notif = new NotificationCompat.Builder(getApplicationContext(), notificationChannel.getId())
                                .setContentTitle(getResources().getString(R.string.app_name))
                                .setContentText(message)
                                .setSmallIcon(R.drawable.icon)
                                .setContentIntent(pend).build();
                    }
                    // FLAG_AUTO_CANCEL removes the notification when the user taps it.
                    notif.flags |= Notification.FLAG_AUTO_CANCEL;
                    notif.defaults |= Notification.DEFAULT_SOUND; // 알림 소리를 defalt로.
                    // The pattern waits 200 ms, vibrates 200 ms, pauses 600 ms and vibrates 600
                    // ms. On Android O and later the channel's settings govern sound and
                    // vibration, so this field and DEFAULT_SOUND take effect only below O.
                    notif.vibrate = new long[]{200, 200, 600, 600};
                    // Posting under NEW_MESSAGE replaces whatever notification this class is
                    // currently showing.
                    nm.notify(NEW_MESSAGE, notif);
                }
                break;
            // Its "ct" field selects the counter: 0 or 1 raise NEW_QNA, and 2 or 3 raise
            // NEW_REPLY. Any other number raises neither, but the editor is still committed and
            // the badge is still refreshed.
            case 60: // QnA
                String message = remoteMessage.getData().get("message");

                // A missing or non-numeric ct leaves what at 0, so such a push is counted under
                // NEW_QNA.
                int what = 0;
                try {
                    what = Integer.parseInt(remoteMessage.getData().get("ct"));
                } catch (Exception e) {
                }
                if (what == 0 || what == 1) {
                    editor.putInt("NEW_QNA", sharedPreferences.getInt("NEW_QNA", 0) + 1);
                } else if (what == 2 || what == 3) {
                    editor.putInt("NEW_REPLY", sharedPreferences.getInt("NEW_REPLY", 0) + 1);
                }
                editor.commit();

                // This badge is NEW_QNA plus NEW_REPLY only. setParBadge sends a different sum, so
                // the launcher shows whichever broadcast came last.
                setInstBadge(context, sharedPreferences);

                nMinIndex = 0;
                // Same scan as above, except that the break sits in the else branch. The first
                // task of this app always ends the loop, but bFound becomes true only when that
                // task is the most recent. An app task further back therefore falls through to the
                // sound, popup and notification path below.
                for (ActivityManager.RunningTaskInfo taskInfo : taskInfoList) {
                    if (!taskInfo.baseActivity.getClassName().startsWith(context.getPackageName())) {
                        ++nMinIndex;
                        continue;
                    }
                    else {
                        if (nMinIndex == 0) {
                            // Prefix match, so it holds for MainTab and for any class name that
                            // starts with MainTab, but not for MainListTab.
                            if (taskInfo.topActivity.getClassName().startsWith(context.getPackageName() + ".activity.MainTab")) {
                                showMessage(context, message);
                                // CLEAR_TOP with SINGLE_TOP hands this intent to an existing
                                // MainTab in the task instead of creating a new instance, and
                                // finishes the activities above it. NEW_TASK is needed because a
                                // Service has no task of its own to start an activity into.
                                Intent intent = new Intent(this, MainTab.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(intent);
                            } else {
                                showMessage(context, message);
                            }
                            bFound = true;
                        }
                        break;
                    }
                }

                // Runs when no task of this app was found, or when the app's task was not the most
                // recent one.
                if (bFound == false) {
                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    // Vibrates directly with the same pattern; repeat index -1 plays it once. The
                    // default notification ringtone plays next, and getRingtone may return null,
                    // hence the check.
                    vibrator.vibrate(new long[]{200, 200, 600, 600}, -1);
                    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                    if (r != null) {
                        r.play();
                    }

                    // The popup receives "what" set to 60 and the message text, again without ct
                    // or aid.
                    if (sharedPreferences.getBoolean("bPopupAlarm", true) == true) {
                        Intent intent = new Intent(this.getApplicationContext(), PopupNoti.class)
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("what", type);
                        intent.putExtra("message", message);
                        getApplicationContext().startActivity(intent);
                    }

                    // Unlike the notifications in handleMessage, this one shows the push text
                    // itself rather than the newcontent string, and a tap opens Intro without
                    // extras.
                    Intent intent = new Intent(getApplicationContext(), Intro.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    PendingIntent pend = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    Notification notif;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        notif = new NotificationCompat.Builder(getApplicationContext())
                                .setContentTitle(getResources().getString(R.string.app_name))
                                .setContentText(message)
                                .setSmallIcon(R.drawable.icon)
                                .setContentIntent(pend).build();
                    } else {
                        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        NotificationChannel notificationChannel = new NotificationChannel(getResources().getString(R.string.app_name), getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
                        mNotificationManager.createNotificationChannel(notificationChannel);
                        notif = new NotificationCompat.Builder(getApplicationContext(), notificationChannel.getId())
                                .setContentTitle(getResources().getString(R.string.app_name))
                                .setContentText(message)
                                .setSmallIcon(R.drawable.icon)
                                .setContentIntent(pend).build();
                    }

                    notif.flags |= Notification.FLAG_AUTO_CANCEL;
                    notif.defaults |= Notification.DEFAULT_SOUND; // 알림 소리를 defalt로.
                    notif.vibrate = new long[]{200, 200, 600, 600};
                    nm.notify(NEW_MESSAGE, notif);
                }
                break;
        }
    }
    /**
     * Shows message as a long toast by packing it, together with the context, into a Message for
     * the static handler.
     */
    public void showMessage(final Context context, final String message){
        // The anonymous Runnable is invoked with run() on the calling thread, so no new thread is
        // started. The toast appears when the handler's looper processes the queued message.
        new Runnable() {
            @Override
            public void run() {
                Map<String, Object> hash;
                Message msg = new Message();
                // The handler does not read what; it only unpacks msg.obj.
                msg.what = 0;
                hash = new Hashtable<String, Object>();
                hash.put("message", message);
                hash.put("context", context);
                msg.obj = hash;
                // 바로 핸들러 호출하는것보다 핸들러에 메시지를 전달하는 형태로 UI 작업 처리
                handler.sendMessage(msg);
            }
        }.run();
    }

    /**
     * Asks PackageManager for every activity that matches ACTION_MAIN with CATEGORY_LAUNCHER. It
     * returns the class name of the first one whose package equals this app's package, compared
     * without regard to case.
     */
    public static String getLauncherClassName(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : resolveInfos) {
            String pkgName = resolveInfo.activityInfo.applicationInfo.packageName;
            if (pkgName.equalsIgnoreCase(context.getPackageName())) {
                return resolveInfo.activityInfo.name;
            }
        }
        // Returns null when this app has no launcher activity; both badge methods then return
        // without broadcasting.
        return null;
    }

    /**
     * Publishes the sum of the four content counters as the launcher badge through the
     * BADGE_COUNT_UPDATE broadcast, which names this package and its launcher class in the extras.
     */
    public void setParBadge(Context context, SharedPreferences sharedPreferences) {
        String launcherClassName = getLauncherClassName(context);
        if (launcherClassName == null) {
            return;
        }
        // Example: NEW_TYPE_0 = 2, NEW_TYPE_1 = 0, NEW_TYPE_2 = 1 and NEW_TYPE_4 = 3 give a badge
        // of 6. Type 6 pushes are included through NEW_TYPE_0. In this class the counters only
        // ever grow, except for the full wipe in handleMessage case 99.
        int badgeCount = sharedPreferences.getInt("NEW_TYPE_0", 0) + sharedPreferences.getInt("NEW_TYPE_1", 0) + sharedPreferences.getInt("NEW_TYPE_2", 0) + sharedPreferences.getInt("NEW_TYPE_4", 0);

        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", launcherClassName);
        intent.putExtra("badge_count", badgeCount);
        // Any failure to send is swallowed, so a badge problem cannot stop the task scan and
        // notification work that follow.
        try {
            sendBroadcast(intent);
        } catch (Exception e) {

        }
    }

    /**
     * Same broadcast as setParBadge, but it counts only the QnA counters.
     */
    public void setInstBadge(Context context, SharedPreferences sharedPreferences) {
        String launcherClassName = getLauncherClassName(context);
        if (launcherClassName == null) {
            return;
        }
        // Example: NEW_QNA = 4 and NEW_REPLY = 1 give a badge of 5.
        int badgeCount = sharedPreferences.getInt("NEW_QNA", 0) + sharedPreferences.getInt("NEW_REPLY", 0);

        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", launcherClassName);
        intent.putExtra("badge_count", badgeCount);
        try {
            sendBroadcast(intent);
        } catch (Exception e) {

        }
    }

    /**
     * Opens PopupNoti in a new task for the given display code. It does nothing when the user has
     * switched popups off; they are on by default.
     */
    public void ShowPopup(int type, String ct, String aid)
    {
        SharedPreferences sharedPreferences = getSharedPreferences("DEAGUCNC553", MODE_PRIVATE);
        if (sharedPreferences.getBoolean("bPopupAlarm", true) == true) {
            Intent intent = new Intent(this.getApplicationContext(), PopupNoti.class)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("what", type);
            intent.putExtra("ct", ct);
            intent.putExtra("aid", aid);
            // Reads the field that onMessageReceived sets for the current push, which is true only
            // for type 6.
            intent.putExtra("bFeedbackRe", bFeedbackRe);
            getApplicationContext().startActivity(intent);
        }
    }

    /**
     * Turns a display code into its UI effect. The units digit is the app state found by the task
     * scan. The tens digit picks the extras: none for 0, bTabBulletin for 10, bTabBulletin with
     * ToALL for 20 and bQna for 40. Ending in 1: notification opening Intro, plus popup. Ending in
     * 2: refresh flag on AndromedaApplication, notification opening MainListTab, plus popup.
     * Ending in 3: notification built without a content intent, then MainListTab restarted. Ending
     * in 5: notification opening Intro plus refresh flag, no popup. Unknown codes do nothing.
     */
    private void handleMessage(int what, String ct, String aid)
    {
        Intent i;
        NotificationManager nm;
        Notification notif;
        PendingIntent pend;
        switch(what) {
            case 99:
                {
                    // Wipes every key in the file. iLevel and all counters fall back to 0 and
                    // bGetPush to its default of true, so later content pushes are ignored until a
                    // level of 2 or 5 is stored again.
                    SharedPreferences.Editor editor = getSharedPreferences("DEAGUCNC553", MODE_PRIVATE).edit();
                    editor.clear();
                    editor.commit();
                    // Unregister runs after the wipe, so the server also drops this device's
                    // token.
                    Unregister();
                }
                break;

            // Type 1, app not running: a tap opens Intro with bTabBulletin, bFromPush and the push
            // ids, and the popup follows the notification.
            case 11:
                i = new Intent(getApplicationContext(), Intro.class);
                i.putExtra("bTabBulletin", true);
                i.putExtra("bFromPush", true);
                i.putExtra("ct", ct);
                i.putExtra("aid", aid);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                pend = PendingIntent.getActivity(getApplicationContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

                nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    notif = new NotificationCompat.Builder(getApplicationContext())
                            .setContentTitle(getResources().getString(R.string.app_name))
                            .setContentText(getResources().getString(R.string.newcontent))
                            .setSmallIcon(R.drawable.icon).setContentIntent(pend).build();
                } else {
                    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    NotificationChannel notificationChannel = new NotificationChannel(getResources().getString(R.string.app_name), getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
                    mNotificationManager.createNotificationChannel(notificationChannel);
                    notif = new NotificationCompat.Builder(getApplicationContext(), notificationChannel.getId())
                            .setContentTitle(getResources().getString(R.string.app_name))
                            .setContentText(getResources().getString(R.string.newcontent))
                            .setSmallIcon(R.drawable.icon).setContentIntent(pend).build();
                }
                notif.flags |= Notification.FLAG_AUTO_CANCEL;
                notif.defaults |= Notification.DEFAULT_SOUND; // 알림 소리를 defalt로.
                notif.vibrate = new long[]{200, 200, 600, 600};
                nm.notify(NEW_MESSAGE, notif);

                // The popup is shown after the notification, so both appear for this code.
                ShowPopup(what, ct, aid);
                break;

            // Type 1, app in background: the application-wide bRefreshBulletin flag is raised
            // before the notification is built, and a tap opens MainListTab with Refresh.
            case 12:
                ((AndromedaApplication)getApplication()).bRefreshBulletin = true;

                i = new Intent(getApplicationContext(), MainListTab.class);
                // CLEAR_TOP with SINGLE_TOP delivers the intent to an existing MainListTab instead
                // of stacking a new one.
                i.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                i.putExtra("bTabBulletin", true);
                i.putExtra("Refresh", true);
                i.putExtra("bFromPush", true);
                i.putExtra("ct", ct);
                i.putExtra("aid", aid);
                pend = PendingIntent.getActivity(getApplicationContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

                nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    notif = new NotificationCompat.Builder(getApplicationContext())
                            .setContentTitle(getResources().getString(R.string.app_name))
                            .setContentText(getResources().getString(R.string.newcontent))
                            .setSmallIcon(R.drawable.icon).setContentIntent(pend).build();
                } else {
                    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    NotificationChannel notificationChannel = new NotificationChannel(getResources().getString(R.string.app_name), getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
                    mNotificationManager.createNotificationChannel(notificationChannel);
                    notif = new NotificationCompat.Builder(getApplicationContext(), notificationChannel.getId())
                            .setContentTitle(getResources().getString(R.string.app_name))
                            .setContentText(getResources().getString(R.string.newcontent))
                            .setSmallIcon(R.drawable.icon).setContentIntent(pend).build();
                }
                notif.flags |= Notification.FLAG_AUTO_CANCEL;
                notif.defaults |= Notification.DEFAULT_SOUND; // 알림 소리를 defalt로.
                notif.vibrate = new long[]{200, 200, 600, 600};
                nm.notify(NEW_MESSAGE, notif);

                ShowPopup(what, ct, aid);
                break;

            // Type 1 with MainListTab on top: the notification is built without a content intent
            // and serves only as an alert. MainListTab is then started directly with Refresh and
            // NEW_TASK, because a Service has no task of its own. No popup is shown.
            case 13:
                i = new Intent(FCMMessagingService.this, Intro.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("Refresh", true);
                i.putExtra("bTabBulletin", true);
                i.putExtra("bFromPush", true);
                i.putExtra("ct", ct);
                i.putExtra("aid", aid);
                pend = PendingIntent.getActivity(getApplicationContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

                nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    notif = new NotificationCompat.Builder(getApplicationContext())
                            .setContentTitle(getResources().getString(R.string.app_name))
                            .setContentText(getResources().getString(R.string.newcontent))
                            .setSmallIcon(R.drawable.icon).build();
                } else {
                    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    NotificationChannel notificationChannel = new NotificationChannel(getResources().getString(R.string.app_name), getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
                    mNotificationManager.createNotificationChannel(notificationChannel);
                    notif = new NotificationCompat.Builder(getApplicationContext(), notificationChannel.getId())
                            .setContentTitle(getResources().getString(R.string.app_name))
                            .setContentText(getResources().getString(R.string.newcontent))
                            .setSmallIcon(R.drawable.icon).build();
                }
                notif.flags |= Notification.FLAG_AUTO_CANCEL;
                notif.defaults |= Notification.DEFAULT_SOUND; // 알림 소리를 defalt로.
                notif.vibrate = new long[]{200, 200, 600, 600};
                nm.notify(NEW_MESSAGE, notif);

                i = new Intent(FCMMessagingService.this, MainListTab.class);
                i.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                i.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                i.putExtra("Refresh", true);
                i.putExtra("bTabBulletin", true);
                i.putExtra("bFromPush", true);
                i.putExtra("ct", ct);
                i.putExtra("aid", aid);
                startActivity(i);

                break;

            // Type 4, app not running: a tap opens Intro with bQna and the push ids, and the popup
            // follows.
            case 41:
                i = new Intent(getApplicationContext(), Intro.class);
                i.putExtra("bQna", true);
                i.putExtra("bFromPush", true);
                i.putExtra("ct", ct);
                i.putExtra("aid", aid);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                pend = PendingIntent.getActivity(getApplicationContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

                nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    notif = new NotificationCompat.Builder(getApplicationContext())
                            .setContentTitle(getResources().getString(R.string.app_name))
                            .setContentText(getResources().getString(R.string.newcontent))
                            .setSmallIcon(R.drawable.icon).setContentIntent(pend).build();
                } else {
                    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    NotificationChannel notificationChannel = new NotificationChannel(getResources().getString(R.string.app_name), getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
                    mNotificationManager.createNotificationChannel(notificationChannel);
                    notif = new NotificationCompat.Builder(getApplicationContext(), notificationChannel.getId())
                            .setContentTitle(getResources().getString(R.string.app_name))
                            .setContentText(getResources().getString(R.string.newcontent))
                            .setSmallIcon(R.drawable.icon).setContentIntent(pend).build();
                }
                notif.flags |= Notification.FLAG_AUTO_CANCEL;
                notif.defaults |= Notification.DEFAULT_SOUND; // 알림 소리를 defalt로.
                notif.vibrate = new long[]{200, 200, 600, 600};
                nm.notify(NEW_MESSAGE, notif);

                ShowPopup(what, ct, aid);
                break;

            // Type 4, app in background: raises bRefreshQna, a tap opens MainListTab with bQna and
            // Refresh, and the popup follows.
            case 42:
                ((AndromedaApplication)getApplication()).bRefreshQna = true;

                i = new Intent(getApplicationContext(), MainListTab.class);
                i.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                i.putExtra("bQna", true);
                i.putExtra("Refresh", true);
                i.putExtra("bFromPush", true);
                i.putExtra("ct", ct);
                i.putExtra("aid", aid);
                pend = PendingIntent.getActivity(getApplicationContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

                nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    notif = new NotificationCompat.Builder(getApplicationContext())
                            .setContentTitle(getResources().getString(R.string.app_name))
                            .setContentText(getResources().getString(R.string.newcontent))
                            .setSmallIcon(R.drawable.icon).setContentIntent(pend).build();
                } else {
                    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    NotificationChannel notificationChannel = new NotificationChannel(getResources().getString(R.string.app_name), getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
                    mNotificationManager.createNotificationChannel(notificationChannel);
                    notif = new NotificationCompat.Builder(getApplicationContext(), notificationChannel.getId())
                            .setContentTitle(getResources().getString(R.string.app_name))
                            .setContentText(getResources().getString(R.string.newcontent))
                            .setSmallIcon(R.drawable.icon).setContentIntent(pend).build();
                }

                notif.flags |= Notification.FLAG_AUTO_CANCEL;
                notif.defaults |= Notification.DEFAULT_SOUND; // 알림 소리를 defalt로.
                notif.vibrate = new long[]{200, 200, 600, 600};
                nm.notify(NEW_MESSAGE, notif);

                ShowPopup(what, ct, aid);
                break;

            // Type 4 with MainListTab on top: a notification without a content intent, then
            // MainListTab started directly with bQna and Refresh.
            case 43:
                i = new Intent(FCMMessagingService.this, Intro.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("Refresh", true);
                i.putExtra("bQna", true);
                i.putExtra("bFromPush", true);
                i.putExtra("ct", ct);
                i.putExtra("aid", aid);
                pend = PendingIntent.getActivity(getApplicationContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

                nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    notif = new NotificationCompat.Builder(getApplicationContext())
                            .setContentTitle(getResources().getString(R.string.app_name))
                            .setContentText(getResources().getString(R.string.newcontent))
                            .setSmallIcon(R.drawable.icon).build();
                } else {
                    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    NotificationChannel notificationChannel = new NotificationChannel(getResources().getString(R.string.app_name), getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
                    mNotificationManager.createNotificationChannel(notificationChannel);
                    notif = new NotificationCompat.Builder(getApplicationContext(), notificationChannel.getId())
                            .setContentTitle(getResources().getString(R.string.app_name))
                            .setContentText(getResources().getString(R.string.newcontent))
                            .setSmallIcon(R.drawable.icon).build();
                }

                notif.flags |= Notification.FLAG_AUTO_CANCEL;
                notif.defaults |= Notification.DEFAULT_SOUND; // 알림 소리를 defalt로.
                notif.vibrate = new long[]{200, 200, 600, 600};
                nm.notify(NEW_MESSAGE, notif);

                i = new Intent(FCMMessagingService.this, MainListTab.class);
                i.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                i.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                i.putExtra("Refresh", true);
                i.putExtra("bQna", true);
                i.putExtra("bFromPush", true);
                i.putExtra("ct", ct);
                i.putExtra("aid", aid);
                startActivity(i);

                break;

            // Type 2, app not running: the same as code 11 plus the ToALL extra.
            case 21:
                i = new Intent(getApplicationContext(), Intro.class);
                i.putExtra("bTabBulletin", true);
                i.putExtra("ToALL", true);
                i.putExtra("bFromPush", true);
                i.putExtra("ct", ct);
                i.putExtra("aid", aid);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                pend = PendingIntent.getActivity(getApplicationContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

                nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    notif = new NotificationCompat.Builder(getApplicationContext())
                            .setContentTitle(getResources().getString(R.string.app_name))
                            .setContentText(getResources().getString(R.string.newcontent))
                            .setSmallIcon(R.drawable.icon).setContentIntent(pend).build();
                } else {
                    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    NotificationChannel notificationChannel = new NotificationChannel(getResources().getString(R.string.app_name), getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
                    mNotificationManager.createNotificationChannel(notificationChannel);
                    notif = new NotificationCompat.Builder(getApplicationContext(), notificationChannel.getId())
                            .setContentTitle(getResources().getString(R.string.app_name))
                            .setContentText(getResources().getString(R.string.newcontent))
                            .setSmallIcon(R.drawable.icon).setContentIntent(pend).build();
                }

                notif.flags |= Notification.FLAG_AUTO_CANCEL;
                notif.defaults |= Notification.DEFAULT_SOUND; // 알림 소리를 defalt로.
                notif.vibrate = new long[]{200, 200, 600, 600};
                nm.notify(NEW_MESSAGE, notif);

                ShowPopup(what, ct, aid);
                break;

            // Type 2, app in background: raises bRefreshBulletinToAll, a tap opens MainListTab
            // with bTabBulletin, ToALL and Refresh, and the popup follows.
            case 22:
                ((AndromedaApplication) getApplication()).bRefreshBulletinToAll = true;

                i = new Intent(getApplicationContext(), MainListTab.class);
                i.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                i.putExtra("bTabBulletin", true);
                i.putExtra("ToALL", true);
                i.putExtra("Refresh", true);
                i.putExtra("bFromPush", true);
                i.putExtra("ct", ct);
                i.putExtra("aid", aid);
                pend = PendingIntent.getActivity(getApplicationContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

                nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    notif = new NotificationCompat.Builder(getApplicationContext())
                            .setContentTitle(getResources().getString(R.string.app_name))
                            .setContentText(getResources().getString(R.string.newcontent))
                            .setSmallIcon(R.drawable.icon).setContentIntent(pend).build();
                } else {
                    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    NotificationChannel notificationChannel = new NotificationChannel(getResources().getString(R.string.app_name), getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
                    mNotificationManager.createNotificationChannel(notificationChannel);
                    notif = new NotificationCompat.Builder(getApplicationContext(), notificationChannel.getId())
                            .setContentTitle(getResources().getString(R.string.app_name))
                            .setContentText(getResources().getString(R.string.newcontent))
                            .setSmallIcon(R.drawable.icon).setContentIntent(pend).build();
                }
                notif.flags |= Notification.FLAG_AUTO_CANCEL;
                notif.defaults |= Notification.DEFAULT_SOUND; // 알림 소리를 defalt로.
                notif.vibrate = new long[]{200, 200, 600, 600};
                nm.notify(NEW_MESSAGE, notif);

                ShowPopup(what, ct, aid);
                break;

            // Type 2 with MainListTab on top: the same as code 13 plus ToALL.
            case 23:
                i = new Intent(FCMMessagingService.this, Intro.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("Refresh", true);
                i.putExtra("bTabBulletin", true);
                i.putExtra("ToALL", true);
                i.putExtra("bFromPush", true);
                i.putExtra("ct", ct);
                i.putExtra("aid", aid);
                pend = PendingIntent.getActivity(getApplicationContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

                nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    notif = new NotificationCompat.Builder(getApplicationContext())
                            .setContentTitle(getResources().getString(R.string.app_name))
                            .setContentText(getResources().getString(R.string.newcontent))
                            .setSmallIcon(R.drawable.icon).build();
                } else {
                    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    NotificationChannel notificationChannel = new NotificationChannel(getResources().getString(R.string.app_name), getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
                    mNotificationManager.createNotificationChannel(notificationChannel);
                    notif = new NotificationCompat.Builder(getApplicationContext(), notificationChannel.getId())
                            .setContentTitle(getResources().getString(R.string.app_name))
                            .setContentText(getResources().getString(R.string.newcontent))
                            .setSmallIcon(R.drawable.icon).build();
                }
                notif.flags |= Notification.FLAG_AUTO_CANCEL;
                notif.defaults |= Notification.DEFAULT_SOUND; // 알림 소리를 defalt로.
                notif.vibrate = new long[]{200, 200, 600, 600};
                nm.notify(NEW_MESSAGE, notif);

                i = new Intent(FCMMessagingService.this, MainListTab.class);
                i.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                i.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                i.putExtra("Refresh", true);
                i.putExtra("bTabBulletin", true);
                i.putExtra("ToALL", true);
                i.putExtra("bFromPush", true);
                i.putExtra("ct", ct);
                i.putExtra("aid", aid);
                startActivity(i);

                break;

            // Type 2 on another screen of the app: a notification opening Intro with bTabBulletin
            // and ToALL. bRefreshBulletinToAll is raised after notify, and no popup is shown.
            case 25:
                i = new Intent(getApplicationContext(), Intro.class);
                i.putExtra("bTabBulletin", true);
                i.putExtra("ToALL", true);
                i.putExtra("bFromPush", true);
                i.putExtra("ct", ct);
                i.putExtra("aid", aid);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                pend = PendingIntent.getActivity(getApplicationContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

                nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    notif = new NotificationCompat.Builder(getApplicationContext())
                            .setContentTitle(getResources().getString(R.string.app_name))
                            .setContentText(getResources().getString(R.string.newcontent))
                            .setSmallIcon(R.drawable.icon).setContentIntent(pend).build();
                } else {
                    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    NotificationChannel notificationChannel = new NotificationChannel(getResources().getString(R.string.app_name), getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
                    mNotificationManager.createNotificationChannel(notificationChannel);
                    notif = new NotificationCompat.Builder(getApplicationContext(), notificationChannel.getId())
                            .setContentTitle(getResources().getString(R.string.app_name))
                            .setContentText(getResources().getString(R.string.newcontent))
                            .setSmallIcon(R.drawable.icon).setContentIntent(pend).build();
                }
                notif.flags |= Notification.FLAG_AUTO_CANCEL;
                notif.defaults |= Notification.DEFAULT_SOUND; // 알림 소리를 defalt로.
                notif.vibrate = new long[]{200, 200, 600, 600};
                nm.notify(NEW_MESSAGE, notif);
                ((AndromedaApplication) getApplication()).bRefreshBulletinToAll = true;

                break;

            // Type 1 on another screen of the app: a notification opening Intro with bTabBulletin,
            // then the bRefreshBulletin flag; no popup.
            case 15:
                i = new Intent(getApplicationContext(), Intro.class);
                i.putExtra("bTabBulletin", true);
                i.putExtra("bFromPush", true);
                i.putExtra("ct", ct);
                i.putExtra("aid", aid);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                pend = PendingIntent.getActivity(getApplicationContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

                nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    notif = new NotificationCompat.Builder(getApplicationContext())
                            .setContentTitle(getResources().getString(R.string.app_name))
                            .setContentText(getResources().getString(R.string.newcontent))
                            .setSmallIcon(R.drawable.icon).setContentIntent(pend).build();
                } else {
                    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    NotificationChannel notificationChannel = new NotificationChannel(getResources().getString(R.string.app_name), getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
                    mNotificationManager.createNotificationChannel(notificationChannel);
                    notif = new NotificationCompat.Builder(getApplicationContext(), notificationChannel.getId())
                            .setContentTitle(getResources().getString(R.string.app_name))
                            .setContentText(getResources().getString(R.string.newcontent))
                            .setSmallIcon(R.drawable.icon).setContentIntent(pend).build();
                }
                notif.flags |= Notification.FLAG_AUTO_CANCEL;
                notif.defaults |= Notification.DEFAULT_SOUND; // 알림 소리를 defalt로.
                notif.vibrate = new long[]{200, 200, 600, 600};
                nm.notify(NEW_MESSAGE, notif);
                ((AndromedaApplication) getApplication()).bRefreshBulletin = true;

                break;

            // Type 0 or 6 on another screen of the app: a notification opening Intro with only
            // bFromPush and the ids, then the bRefresh flag; no popup.
            case 5:
                i = new Intent(getApplicationContext(), Intro.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("bFromPush", true);
                i.putExtra("ct", ct);
                i.putExtra("aid", aid);
                pend = PendingIntent.getActivity(getApplicationContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

                nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    notif = new NotificationCompat.Builder(getApplicationContext())
                            .setContentTitle(getResources().getString(R.string.app_name))
                            .setContentText(getResources().getString(R.string.newcontent))
                            .setSmallIcon(R.drawable.icon).setContentIntent(pend).build();
                } else {
                    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    NotificationChannel notificationChannel = new NotificationChannel(getResources().getString(R.string.app_name), getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
                    mNotificationManager.createNotificationChannel(notificationChannel);
                    notif = new NotificationCompat.Builder(getApplicationContext(), notificationChannel.getId())
                            .setContentTitle(getResources().getString(R.string.app_name))
                            .setContentText(getResources().getString(R.string.newcontent))
                            .setSmallIcon(R.drawable.icon).setContentIntent(pend).build();
                }

                notif.flags |= Notification.FLAG_AUTO_CANCEL;
                notif.defaults |= Notification.DEFAULT_SOUND; // 알림 소리를 defalt로.
                notif.vibrate = new long[]{200, 200, 600, 600};
                nm.notify(NEW_MESSAGE, notif);
                ((AndromedaApplication)getApplication()).bRefresh = true;

                break;

            // Type 0 or 6 with MainListTab on top: a notification without a content intent, then
            // MainListTab started directly with Refresh and no tab extra.
            case 3:
                i = new Intent(FCMMessagingService.this, Intro.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("Refresh", true);
                i.putExtra("bFromPush", true);
                i.putExtra("ct", ct);
                i.putExtra("aid", aid);
                pend = PendingIntent.getActivity(getApplicationContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

                nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    notif = new NotificationCompat.Builder(getApplicationContext())
                            .setContentTitle(getResources().getString(R.string.app_name))
                            .setContentText(getResources().getString(R.string.newcontent))
                            .setSmallIcon(R.drawable.icon).build();
                } else {
                    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    NotificationChannel notificationChannel = new NotificationChannel(getResources().getString(R.string.app_name), getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
                    mNotificationManager.createNotificationChannel(notificationChannel);
                    notif = new NotificationCompat.Builder(getApplicationContext(), notificationChannel.getId())
                            .setContentTitle(getResources().getString(R.string.app_name))
                            .setContentText(getResources().getString(R.string.newcontent))
                            .setSmallIcon(R.drawable.icon).build();
                }
                notif.flags |= Notification.FLAG_AUTO_CANCEL;
                notif.defaults |= Notification.DEFAULT_SOUND; // 알림 소리를 defalt로.
                notif.vibrate = new long[]{200, 200, 600, 600};
                nm.notify(NEW_MESSAGE, notif);

                i = new Intent(FCMMessagingService.this, MainListTab.class);

                i.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                i.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                i.putExtra("Refresh", true);
                i.putExtra("bFromPush", true);
                i.putExtra("ct", ct);
                i.putExtra("aid", aid);
                startActivity(i);

                break;

            // Type 0 or 6, app not running: a notification opening Intro and a popup. For type 6
            // the popup also receives bFeedbackRe as true.
            case 1:
                i = new Intent(getApplicationContext(), Intro.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("bFromPush", true);
                i.putExtra("ct", ct);
                i.putExtra("aid", aid);
                pend = PendingIntent.getActivity(getApplicationContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

                nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    notif = new NotificationCompat.Builder(getApplicationContext())
                            .setContentTitle(getResources().getString(R.string.app_name))
                            .setContentText(getResources().getString(R.string.newcontent))
                            .setSmallIcon(R.drawable.icon).setContentIntent(pend).build();
                } else {
                    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    NotificationChannel notificationChannel = new NotificationChannel(getResources().getString(R.string.app_name), getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
                    mNotificationManager.createNotificationChannel(notificationChannel);
                    notif = new NotificationCompat.Builder(getApplicationContext(), notificationChannel.getId())
                            .setContentTitle(getResources().getString(R.string.app_name))
                            .setContentText(getResources().getString(R.string.newcontent))
                            .setSmallIcon(R.drawable.icon).setContentIntent(pend).build();
                }
                notif.flags |= Notification.FLAG_AUTO_CANCEL;
                notif.defaults |= Notification.DEFAULT_SOUND; // 알림 소리를 defalt로.
                notif.vibrate = new long[]{200, 200, 600, 600};
                nm.notify(NEW_MESSAGE, notif);

                ShowPopup(what, ct, aid);
                break;

            // Type 0 or 6, app in background: raises bRefresh, a tap opens MainListTab with
            // Refresh, and the popup follows.
            case 2:
                ((AndromedaApplication)getApplication()).bRefresh = true;

                i = new Intent(getApplicationContext(), MainListTab.class);
                i.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                i.putExtra("Refresh", true);
                i.putExtra("bFromPush", true);
                i.putExtra("ct", ct);
                i.putExtra("aid", aid);
                pend = PendingIntent.getActivity(getApplicationContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

                nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    notif = new NotificationCompat.Builder(getApplicationContext())
                            .setContentTitle(getResources().getString(R.string.app_name))
                            .setContentText(getResources().getString(R.string.newcontent))
                            .setSmallIcon(R.drawable.icon).setContentIntent(pend).build();
                } else {
                    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    NotificationChannel notificationChannel = new NotificationChannel(getResources().getString(R.string.app_name), getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
                    mNotificationManager.createNotificationChannel(notificationChannel);
                    notif = new NotificationCompat.Builder(getApplicationContext(), notificationChannel.getId())
                            .setContentTitle(getResources().getString(R.string.app_name))
                            .setContentText(getResources().getString(R.string.newcontent))
                            .setSmallIcon(R.drawable.icon).setContentIntent(pend).build();
                }
                notif.flags |= Notification.FLAG_AUTO_CANCEL;
                notif.defaults |= Notification.DEFAULT_SOUND; // 알림 소리를 defalt로.
                notif.vibrate = new long[]{200, 200, 600, 600};
                nm.notify(NEW_MESSAGE, notif);

                ShowPopup(what, ct, aid);
                break;

            // Type 4 on another screen of the app: a notification opening Intro with bQna, then
            // the bRefreshQna flag; no popup.
            case 45:
                i = new Intent(getApplicationContext(), Intro.class);
                i.putExtra("bQna", true);
                i.putExtra("bFromPush", true);
                i.putExtra("ct", ct);
                i.putExtra("aid", aid);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                pend = PendingIntent.getActivity(getApplicationContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

                nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    notif = new NotificationCompat.Builder(getApplicationContext())
                            .setContentTitle(getResources().getString(R.string.app_name))
                            .setContentText(getResources().getString(R.string.newcontent))
                            .setSmallIcon(R.drawable.icon).setContentIntent(pend).build();
                } else {
                    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    NotificationChannel notificationChannel = new NotificationChannel(getResources().getString(R.string.app_name), getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
                    mNotificationManager.createNotificationChannel(notificationChannel);
                    notif = new NotificationCompat.Builder(getApplicationContext(), notificationChannel.getId())
                            .setContentTitle(getResources().getString(R.string.app_name))
                            .setContentText(getResources().getString(R.string.newcontent))
                            .setSmallIcon(R.drawable.icon).setContentIntent(pend).build();
                }
                notif.flags |= Notification.FLAG_AUTO_CANCEL;
                notif.defaults |= Notification.DEFAULT_SOUND; // 알림 소리를 defalt로.
                notif.vibrate = new long[]{200, 200, 600, 600};
                nm.notify(NEW_MESSAGE, notif);

                ((AndromedaApplication) getApplication()).bRefreshQna = true;

                break;

        }
    }

    /**
     * Asks Firebase for the current instance token and, once it arrives, deletes it from the push
     * server through DBHandler on a background thread. It returns at once; the removal happens
     * later and its result is not reported back.
     */
    public static void Unregister()
    {
        // Only a success listener is attached, so a failed token lookup leads to no deletion.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        String regid = instanceIdResult.getToken();
                        // An empty token is skipped.
                        if (!"".equals(regid)) {
                            // The network call gets its own thread because Tasks listeners run on
                            // the main thread by default.
                            Thread t = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    String regid_ = regid;
                                    try{
                                        // The token is URL-encoded as UTF-8 before it is sent; if
                                        // encoding failed, the raw token would be sent instead.
                                        regid_ = URLEncoder.encode(regid,"UTF-8");} catch (UnsupportedEncodingException e) {}
                                    DBHandler.DeletePushItem("http://push-db.example",
                                            regid_);
                                }});
                            t.start();
                        }
                    }});

    }
}
