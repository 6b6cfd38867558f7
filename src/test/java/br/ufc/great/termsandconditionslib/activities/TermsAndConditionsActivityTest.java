/*
 * Robolectric tests of the terms screen against a local StubServer. Each test writes version and
 * text files into the server's folder with publish, opens TermsAndConditionsActivity with open,
 * and then checks three things: the texts kept by SharedPreferencesUtil, the text shown in the
 * reader dialogs, and the activity's result along with the broadcasts that mReceiver collects in
 * mResults. Downloads run off the main thread, so checks of stored texts go through Waits.until,
 * which keeps the main looper running while it polls. FreshProcess clears the cached preferences
 * and the LocalBroadcastManager instance after each test, so each test starts with no stored texts
 * and registers on a new manager.
 */
package br.ufc.great.termsandconditionslib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;


import br.ufc.great.termsandconditionslib.R;
import br.ufc.great.termsandconditionslib.utils.SharedPreferencesUtil;

import com.lge.advertisementwidget.FreshProcess;
import com.lge.advertisementwidget.Waits;
import com.lge.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class TermsAndConditionsActivityTest {

    @Rule
    public FreshProcess process = new FreshProcess();

    /**
     * Every TERMS_RESULT broadcast the screen sends during a test, in order; the assertions count
     * them to tell a reported choice from none.
     */
    private final List<Intent> mResults = new ArrayList<>();
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mResults.add(intent);
        }
    };

    private Application mApp;
    private StubServer mServer;
    private Locale mLocale;

    @Before
    public void setUp() throws IOException {
        mApp = RuntimeEnvironment.getApplication();
        // The default locale is process-wide and one test switches it to French, so it is saved
        // here and put back in tearDown.
        mLocale = Locale.getDefault();
        mServer = StubServer.start();
        // FreshProcess clears the manager's static instance after each test, so no receiver from
        // an earlier test hears this test's broadcasts.
        LocalBroadcastManager.getInstance(mApp).registerReceiver(mReceiver, new IntentFilter(TermsAndConditionsActivity.TERMS_RESULT));
    }

    @After
    public void tearDown() {
        Locale.setDefault(mLocale);
    }

    @Test
    public void firstOpenDownloadsTheTextsAndAgreeSendsTheResult() throws Exception {
        publish("1", "Terms v1", "Privacy v1");
        // FLURRY true is the analytics choice passed in; the checkbox below is checked when the
        // screen opens with it.
        Activity activity = open(new Intent().putExtra("FLURRY", true));

        // The reader dialogs are read only after the background download has put the terms text
        // into the preferences.
        Waits.until("the stored terms", () -> "Terms v1".equals(stored("terms_text")));
        assertEquals("Terms v1", readerText(activity, R.id.read_terms));
        assertEquals("Privacy v1", readerText(activity, R.id.read_privacy));

        CheckBox analytics = activity.findViewById(R.id.allow_check_box);
        assertTrue(analytics.isChecked());
        // Unchecking before Agree must carry false through both the broadcast and the result
        // intent; the extras are read with default true, so a missing FLURRY would fail as well.
        analytics.setChecked(false);
        activity.findViewById(R.id.bt_agree).performClick();
        // LocalBroadcastManager delivers through a handler on the main looper, so mResults stays
        // empty until the looper is idled.
        idle();

        assertEquals(1, mResults.size());
        assertTrue(mResults.get(0).getBooleanExtra("RESULT", false));
        assertFalse(mResults.get(0).getBooleanExtra("FLURRY", true));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertFalse(shadowOf(activity).getResultIntent().getBooleanExtra("FLURRY", true));
    }

    @Test
    public void disagreeAndBackLeaveTheTermsNotAccepted() {
        publish("1", "Terms v1", "Privacy v1");
        Activity declined = open(new Intent());
        // Disagree reports RESULT false in one broadcast; the default true in the read makes a
        // missing extra fail.
        declined.findViewById(R.id.bt_disagree).performClick();
        idle();
        assertEquals(1, mResults.size());
        assertFalse(mResults.get(0).getBooleanExtra("RESULT", true));
        assertTrue(declined.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(declined).getResultCode());

        Activity backed = open(new Intent());
        backed.onBackPressed();
        idle();
        // Still one entry: going back sends no broadcast of its own, it only cancels.
        assertEquals(1, mResults.size());
        assertTrue(backed.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(backed).getResultCode());

        // Once accepted the screen only shows the texts, and leaving it reports the acceptance.
        Activity viewOnly = open(new Intent().putExtra("already_accepted", true));
        assertEquals(View.GONE, viewOnly.findViewById(R.id.bt_agree).getVisibility());
        viewOnly.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(viewOnly).getResultCode());
        // The view-only screen returns RESULT_OK yet never sets TERMS_ACCEPTED in the preferences
        // file named after the package.
        assertFalse(mApp.getSharedPreferences(mApp.getPackageName(), Context.MODE_PRIVATE).getBoolean("TERMS_ACCEPTED", false));
    }

    @Test
    public void textsAreDownloadedOnlyWhenAVersionOrTheLanguageChanged() throws Exception {
        publish("1", "Terms v1", "Privacy v1");
        open(new Intent());
        Waits.until("the stored terms", () -> "Terms v1".equals(stored("terms_text")));

        open(new Intent());
        // The second open with unchanged versions is detected through its single log line; after
        // that, the text request count is still the one download from the first open.
        Waits.until("the log line", () -> ShadowLog.getLogsForTag("TermsAndConditionsLib").size() == 1);
        assertEquals(1, mServer.requests("/terms/text").size());

        // A new version number makes the next open download both texts again.
        publish("2", "Terms v2", "Privacy v2");
        open(new Intent());
        Waits.until("the new texts", () -> "Terms v2".equals(stored("terms_text")) && "Privacy v2".equals(stored("privacy_text")));

        // Same version, new default locale: the texts are fetched again and the French ones
        // replace the English ones.
        Locale.setDefault(Locale.FRENCH);
        publish("2", "Conditions v2", "Confidentialité v2");
        Activity activity = open(new Intent());
        Waits.until("the texts in the new language", () -> "Conditions v2".equals(stored("terms_text")));
        assertEquals("Confidentialité v2", readerText(activity, R.id.read_privacy));
    }

    @Test
    public void aFailingServiceKeepsTheStoredTexts() throws Exception {
        publish("1", "Terms v1", "Privacy v1");
        open(new Intent());
        Waits.until("the stored terms", () -> "Terms v1".equals(stored("terms_text")));

        // A 500 on the terms version check leaves the screen open and still showing the version 1
        // text.
        mServer.answer("/terms/version", 500, "");
        Activity activity = open(new Intent());
        // Two version requests: one from the first open, one from this one.
        Waits.until("the second version check", () -> mServer.requests("/terms/version").size() == 2);
        assertFalse(activity.isFinishing());
        assertEquals("Terms v1", readerText(activity, R.id.read_terms));

        mServer.answer("/terms/version", 200, "");
        mServer.answer("/privacy/version", 200, "");
        open(new Intent());
        Waits.until("the empty version answers", () -> mServer.requests("/privacy/version").size() == 2);
        // With empty answers there is nothing stored to wait for, so a fixed pause plus idling
        // lets that check finish before the server is reset.
        Thread.sleep(300);
        idle();

        mServer.reset();
        publish("2", "Terms v2", "Privacy v2");
        // Version 2 is published but its terms text fails, and afterwards both stored texts are
        // still the version 1 ones.
        mServer.answer("/terms/text", 500, "");
        open(new Intent());
        Waits.until("the text download", () -> mServer.requests("/terms/text").size() == 1);
        Thread.sleep(300);
        idle();
        assertEquals("Terms v1", stored("terms_text"));
        assertEquals("Privacy v1", stored("privacy_text"));

        // Once the service answers again, the next check fetches the texts of version 2.
        mServer.reset();
        open(new Intent());
        Waits.until("the texts of version 2", () -> "Terms v2".equals(stored("terms_text")));
    }

    /**
     * The same version is written for terms and privacy, so both look changed or unchanged
     * together.
     */
    private void publish(String version, String terms, String privacy) {
        write("termsservice/terms/version", version);
        write("termsservice/privacy/version", version);
        write("termsservice/terms/text", terms);
        write("termsservice/privacy/text", privacy);
    }

    /**
     * Parent folders are created first so a write into a new path succeeds; any failure becomes an
     * AssertionError carrying the IO cause.
     */
    private void write(String path, String content) {
        try {
            Path file = mServer.folder().resolve(path);
            Files.createDirectories(file.getParent());
            Files.write(file, content.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * setClass fills in the component; setup runs create, start and resume and makes the activity
     * visible.
     */
    private Activity open(Intent intent) {
        intent.setClass(mApp, TermsAndConditionsActivity.class);
        return Robolectric.buildActivity(TermsAndConditionsActivity.class, intent).setup().get();
    }

    private String stored(String key) {
        return SharedPreferencesUtil.getPreferences(mApp).getStringValue(key);
    }

    /**
     * Clicks the link, which opens a dialog, and reads the text of the latest dialog Robolectric
     * recorded.
     */
    private String readerText(Activity activity, int link) {
        activity.findViewById(link).performClick();
        TextView text = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text);
        return text.getText().toString();
    }

    /**
     * Runs every task already queued on the main looper.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
