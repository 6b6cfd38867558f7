/*
 * Robolectric tests that drive the widget's screens the way the launcher does. A shadow
 * AppWidgetManager binds or creates widget ids, openSettings accepts the terms and taps the
 * settings button in the widget's view, and the tests then act on the PreferenceFragment of
 * WidgetLGSettingsActivity. Results are checked in the preferences from Utils.getPreferences, in
 * the widget views the shadow manager holds, and in the requests StubServer recorded. Work on
 * AsyncTasks is awaited with Waits.until, while idle only runs what is already queued on the main
 * looper.
 */
package com.lge.advertisementwidget.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lge.advertisementwidget.FreshProcess;
import com.lge.advertisementwidget.R;
import com.lge.advertisementwidget.Terms;
import com.lge.advertisementwidget.Waits;
import com.lge.advertisementwidget.activities.fragments.WidgetConfigFragment;
import com.lge.advertisementwidget.core.appwidget.AbstractWidgetLGProvider;
import com.lge.advertisementwidget.core.appwidget.WidgetLGProviderLarge;
import com.lge.advertisementwidget.database.dao.PackageDAO;
import com.lge.advertisementwidget.util.Utils;
import com.lge.push.util.UserInformation;
import com.lge.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;


/**
 * The widget's screens as the launcher and the widget open them: configuration of a new widget,
 * the settings screen and the developer info screen.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetScreensTest {

    @Rule
    public FreshProcess process = new FreshProcess();

    private StubServer mServer;
    private Application mApp;
    private AppWidgetManager mManager;
    /**
     * Controller of the last settings screen openSettings built, kept so a test can pause, stop
     * and destroy it.
     */
    private ActivityController<WidgetLGSettingsActivity> mSettingsScreen;

    @Before
    public void setUp() throws Exception {
        mServer = StubServer.start();
        mApp = RuntimeEnvironment.getApplication();
        mManager = AppWidgetManager.getInstance(mApp);
        // The first database use loads the default package on a background thread: let it finish
        // within this test.
        Waits.until("the default package", () -> new PackageDAO().getPackage(0) != null);
    }

    @Test
    public void configuringANewLargeWidgetRestoresTheBannerFlagAndReturnsItsId() {
        // With LAST_BANNER_ENABLED false and BANNER_ENABLED true, the configure screen is expected
        // to copy the saved false back into BANNER_ENABLED.
        Utils.getPreferences().edit().putBoolean("LAST_BANNER_ENABLED", false).putBoolean("BANNER_ENABLED", true).commit();
        int id = 42;
        // The id is bound to the large provider before the configure intent, as the launcher does.
        shadowOf(mManager).bindAppWidgetId(id, new ComponentName(mApp, WidgetLGProviderLarge.class));

        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // Only create is run, because the screen finishes within onCreate and its result is
        // already set.
        Activity activity = Robolectric.buildActivity(ConfigurationActivityLarge.class, configure).create().get();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result carries the same id back; the default of -1 makes a missing extra fail.
        assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertFalse(Utils.getPreferences().getBoolean("BANNER_ENABLED", true));
        assertEquals(R.layout.widget_main_large, AbstractWidgetLGProvider.getLayoutId(id));
        assertTrue(shadowOf(mManager).getViewFor(id).findViewById(R.id.widget_main_vf_container) != null);
    }

    @Test
    public void switchingBannersOffStoresBothKeysAndTellsTheServer() throws Exception {
        int id = shadowOf(mManager).createWidget(WidgetLGProviderLarge.class, R.layout.widget_main_large);
        PreferenceFragment settings = openSettings(id);

        // Preference.onClick is protected, so it is called by reflection to act as a tap on the
        // banner switch.
        ReflectionHelpers.callInstanceMethod(settings.findPreference("BANNER_ENABLED"), "onClick");

        assertFalse(Utils.getPreferences().getBoolean("BANNER_ENABLED", true));
        assertFalse(Utils.getPreferences().getBoolean("LAST_BANNER_ENABLED", true));
        Waits.until("the permission post", () -> !mServer.requests("/device/change_push_permission").isEmpty());
        // The recorded post body must hold RECEIVE_BANNER with the string value false.
        assertTrue(mServer.requests("/device/change_push_permission").get(0).body.contains("\"RECEIVE_BANNER\":\"false\""));
    }

    @Test
    public void aPickedColourIsStoredForTheWidgetAndPaintsItsBackgroundOnTheNextUpdate() {
        int id = shadowOf(mManager).createWidget(WidgetLGProviderLarge.class, R.layout.widget_main_large);
        PreferenceFragment settings = openSettings(id);

        ReflectionHelpers.callInstanceMethod(settings.findPreference(mApp.getString(R.string.pref_choose_color)), "onClick");
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // Item 2 of the colour list is the colour parsed below.
        shadowOf(picker).clickOnItem(2);
        idle();

        int blue = Color.parseColor("#FF1565C0");
        // The colour is stored under the widget id written as text, so each widget keeps its own.
        assertEquals(blue, Utils.getPreferences().getInt(String.valueOf(id), 0));
        // Robolectric drops partial widget updates: the next update the system sends redraws it.
        mApp.sendBroadcast(new Intent(mApp, WidgetLGProviderLarge.class)
                .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        idle();
        ViewGroup background = shadowOf(mManager).getViewFor(id).findViewById(R.id.widget_background);
        // The first child of widget_background carries the picked colour as a ColorDrawable.
        assertEquals(blue, ((ColorDrawable) background.getChildAt(0).getBackground()).getColor());
    }

    @Test
    public void deletingMyDataClearsTheProfileOnlyWhenTheServerConfirms() throws Exception {
        new UserInformation().setName("Ana");
        int id = shadowOf(mManager).createWidget(WidgetLGProviderLarge.class, R.layout.widget_main_large);

        // A 200 reply whose body is ERROR counts as a refusal, so the name stays.
        mServer.answer("/device/delete_register", 200, "ERROR");
        deleteMyData(openSettings(id));
        // Seeing the request is not enough; idle then runs what the task posted back to the main
        // looper before the name is checked.
        Waits.until("the delete post", () -> mServer.requests("/device/delete_register").size() == 1);
        idle();
        assertEquals("Ana", UserInformation.getName());

        // A JSON reply with INFO clears the profile; opening settings again accepts the terms
        // again first.
        mServer.answer("/device/delete_register", 200, "{\"INFO\":\"register deleted\"}");
        deleteMyData(openSettings(id));
        Waits.until("the profile cleared", () -> UserInformation.getName().isEmpty());
    }

    @Test
    public void deletingMyDataStillClearsTheProfileWhenTheScreenIsClosedBeforeTheReply() throws Exception {
        new UserInformation().setName("Ana");
        int id = shadowOf(mManager).createWidget(WidgetLGProviderLarge.class, R.layout.widget_main_large);
        PreferenceFragment settings = openSettings(id);

        // The post is held until the user has left the screen.
        List<Runnable> held = new ArrayList<>();
        // The AsyncTask's background work is captured instead of run, then the normal executor is
        // put back for later tasks.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        deleteMyData(settings);
        ShadowPausedAsyncTask.overrideExecutor(null);
        // The screen is destroyed before the post runs, so clearing the profile must not depend on
        // the activity being alive.
        mSettingsScreen.pause().stop().destroy();
        for (Runnable post : held) {
            // Each held runnable runs on its own thread, as a background executor would run it.
            new Thread(post).start();
        }

        Waits.until("the profile cleared", () -> UserInformation.getName().isEmpty());
    }

    @Test
    public void theInfoScreenShowsTheStoredRegistrationPayload() throws Exception {
        // A registration payload as the info screen reads it from WIDGET_JSON_PAYLOAD.
        JSONObject payload = new JSONObject().put("DEVICE", "Pixel").put("CARRIERS", "[Vivo]")
                .put("ANDROID_ID", "a1").put("TEST_MODE", "false").put("VERSION_CODE", 1).put("SDK_VERSION", 35);
        Utils.getPreferences().edit().putString(WidgetConfigFragment.WIDGET_JSON_PAYLOAD, payload.toString()).commit();

        Activity info = Robolectric.buildActivity(ConfigInfActivity.class).setup().get();
        idle();

        assertEquals("Pixel", ((TextView) info.findViewById(R.id.tv_device)).getText().toString());
        assertEquals("[Vivo]", ((TextView) info.findViewById(R.id.tv_carries)).getText().toString());
    }

    /** Accepts the terms on the terms screen, then taps the widget's settings button. */
    private PreferenceFragment openSettings(int id) {
        Terms.accept();
        // Earlier starts are cleared so the next started activity is the one the settings button
        // launched.
        shadowOf(mApp).clearNextStartedActivities();
        shadowOf(mManager).getViewFor(id).findViewById(R.id.widget_main_ib_settings).performClick();
        idle();
        Intent settings = shadowOf(mApp).getNextStartedActivity();
        assertEquals(WidgetLGSettingsActivity.class.getName(), settings.getComponent().getClassName());
        // setup runs the whole start, so the fragment is attached before it is looked up.
        mSettingsScreen = Robolectric.buildActivity(WidgetLGSettingsActivity.class, settings).setup();
        Activity activity = mSettingsScreen.get();
        idle();
        // The settings fragment sits in the activity's content view.
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private void deleteMyData(PreferenceFragment settings) {
        Preference delete = settings.findPreference(mApp.getString(R.string.delete_register_title));
        // The listener is called directly; the confirmation dialog it opens is the latest one, and
        // its positive button sends the delete request.
        delete.getOnPreferenceClickListener().onPreferenceClick(delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

}
