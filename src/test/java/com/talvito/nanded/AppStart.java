/*
 * startLauncher and push are shared with AppTest. One resolves and starts the launcher activity
 * through the package manager. The other runs the push service on a built message and reads back
 * what it posted. start chains them, printing each step, and returns early when no notification
 * appears.
 */
package com.talvito.nanded;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Runs the app under Robolectric, Android's host here: it starts the manifest's launcher activity,
 * then hands the push service a message as Firebase would (-Dtitle=… -Dmessage=…) and prints the
 * notification that shows and the activity its tap opens. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    static Activity startLauncher(Context context) throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(main, 0);
        // Takes the first launcher match, and throws if the manifest declares none.
        Class<? extends Activity> type = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        // setup drives create, start and resume with the launch intent, as a real launch would.
        return Robolectric.buildActivity(type, main).setup().get();
    }

    /**
     * Hands the service a push message whose "data" entry is the given text (none when null) and
     * returns the notification it posted, or null.
     */
    static Notification push(String data) {
        // A fresh service is built per call, but the notification manager it posts to is shared
        // across calls in one test.
        MyFirebaseNotificationService service = Robolectric.buildService(MyFirebaseNotificationService.class).create().get();
        RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        if (data != null) {
            message.addData("data", data);
        }
        service.onMessageReceived(message.build());
        List<Notification> shown = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Only the first posted notification is returned, so later calls in the same test see that
        // one again.
        return shown.isEmpty() ? null : shown.get(0);
    }

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        System.out.println("Started: " + startLauncher(context).getClass().getName());
        JSONObject data = new JSONObject()
                .put("title", System.getProperty("title", "Sabzi Day"))
                .put("message", System.getProperty("message", "Fresh vegetables are in"));
        Notification n = push(data.toString());
        if (n == null) {
            System.out.println("No notification shown");
            return;
        }
        System.out.println("Notification on channel \"" + n.getChannelId() + "\": "
                + n.extras.getString(Notification.EXTRA_TITLE) + " - " + n.extras.getString(Notification.EXTRA_TEXT));
        // The shadow recovers the intent wrapped in the content PendingIntent.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        // Resolving it shows which activity the tap would open.
        System.out.println("Its tap opens: " + context.getPackageManager().resolveActivity(tap, 0).activityInfo.name);
    }
}
