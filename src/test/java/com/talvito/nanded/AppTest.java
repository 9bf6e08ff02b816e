/*
 * Checks the app's entry points under Robolectric through AppStart's helpers. The tests cover the
 * launcher activity, the notification a push posts, the messages that post nothing, and where a
 * new push token is kept.
 */
package com.talvito.nanded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import in.ordor.ads24.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void launcherStartsSplashActivity() throws Exception {
        Activity activity = AppStart.startLauncher(app);
        assertTrue(activity instanceof SplashActivity);
        // Setup ran through resume without the splash finishing itself.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void pushMessagePostsNotificationThatOpensSplash() {
        Notification n = AppStart.push("{\"title\":\"Fresh\",\"message\":\"Greens today\"}");
        // The channel id is fixed, not the pushed title.
        assertEquals("Sabzi Day", n.getChannelId());
        assertEquals("Fresh", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Greens today", n.extras.getString(Notification.EXTRA_TEXT));
        // The accent colour comes from the app's colorPrimary resource.
        assertEquals(ContextCompat.getColor(app, R.color.colorPrimary), n.color);
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), app.getPackageManager().resolveActivity(tap, 0).activityInfo.name);
    }

    @Test
    public void incompletePushMessagesPostNothing() {
        // A message with no data, no title or no message posts nothing. Any notification posted
        // earlier in this test would be returned here too.
        assertNull(AppStart.push(null));
        assertNull(AppStart.push("{\"message\":\"Greens today\"}"));
        assertNull(AppStart.push("{\"title\":\"Fresh\"}"));
    }

    @Test
    public void newTokenIsKept() {
        MyFirebaseNotificationService service = Robolectric.buildService(MyFirebaseNotificationService.class).create().get();
        service.onNewToken("token-42");
        // The token lands in the same private file and key that TokenHandler.onTokenRefreshed
        // writes.
        assertEquals("token-42", app.getSharedPreferences("token", Context.MODE_PRIVATE).getString("token", null));
    }
}
