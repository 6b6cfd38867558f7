/*
 * Robolectric tests of application start-up, each run under the FreshProcess rule. The first test
 * checks that start-up registers the application as the widget singleton, names the preferences
 * after the package, and gives the push controller its config and notification colour, icon and
 * activity. The second checks that the stored profile name is kept encrypted and that a repeated
 * onCreate leaves it untouched. The third resets the push controller singleton and runs onCreate
 * again with integration off, to show that push configuration is then skipped.
 */
package com.lge.advertisementwidget.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.lge.advertisementwidget.FreshProcess;
import com.lge.advertisementwidget.R;
import com.lge.advertisementwidget.core.gcm.AppPushConfig;
import com.lge.push.activities.PushActivity;
import com.lge.push.application.PusherApplication;
import com.lge.push.core.PushController;
import com.lge.push.core.PushNotification;
import com.lge.push.util.UserInformation;
import com.lge.push.util.Utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Rule
    public FreshProcess process = new FreshProcess();

    @Test
    public void startSetsUpWidgetAndPush() {
        Application app = RuntimeEnvironment.getApplication();

        assertTrue(app instanceof AdvertisementWidgetApplication);
        // assertSame rather than assertEquals: the widget singleton must hold this very
        // Application object as its context, not an equal or wrapping one.
        assertSame(app, WidgetApplication.getInstance().getApplicationContext());
        assertEquals("com.lge.advertisementwidget", PusherApplication.PREFS_NAME);

        PushController controller = PushController.getInstance();
        assertTrue(controller.getConfig() instanceof AppPushConfig);
        PushNotification notification = controller.getPushNotification();
        // The notification has no getters for these values, so they are read by reflection under
        // their field names. Renaming those fields fails the test only at run time.
        assertEquals(R.color.lg_notification_color, (int) ReflectionHelpers.getField(notification, "mColorId"));
        assertEquals(R.drawable.widget_no_color_2, (int) ReflectionHelpers.getField(notification, "iconId"));
        assertSame(PushActivity.class, ReflectionHelpers.getField(notification, "activity"));
    }

    @Test
    public void profileIsEncryptedOnceAcrossStarts() {
        Application app = RuntimeEnvironment.getApplication();
        // The profile lives in the preferences file named after the package, the same name the
        // first test expects PREFS_NAME to be.
        SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
        String storedName = prefs.getString("NAME", null);
        // Right after start, the stored NAME may be absent or encrypted but must not be the plain
        // empty string, even though getName returns empty.
        assertNotEquals("", storedName);
        assertEquals("", UserInformation.getName());

        new UserInformation().setName("Maria");
        String encrypted = prefs.getString("NAME", null);
        // The stored value is cipher text, and only Utils.decrypt gives back the plain name that
        // was set.
        assertEquals("Maria", Utils.decrypt(encrypted));

        // A second start in the same process: the stored string must stay exactly the same and
        // still read back as the same name, so start-up must not encrypt an already encrypted
        // value again.
        app.onCreate();

        assertEquals(encrypted, prefs.getString("NAME", null));
        assertEquals("Maria", UserInformation.getName());
    }

    @Test
    public void pushConfigurationIsSkippedWithoutIntegration() {
        Application app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the flag is stored before onCreate reads it below.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putBoolean(WidgetApplication.IS_INTEGRATED_PREFS_KEY, false).commit();

        // the next start of the process
        ReflectionHelpers.setStaticField(PushController.class, "mController", null);
        // With mController cleared, getInstance returns a controller that this start left behind
        // or a new one. With integration off, no config may have been set on it.
        app.onCreate();

        assertNull(PushController.getInstance().getConfig());
    }
}
