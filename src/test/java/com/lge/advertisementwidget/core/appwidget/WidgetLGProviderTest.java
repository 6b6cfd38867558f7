/*
 * Drives the large and small ad widgets end to end. setUp waits for the default package, then
 * stores package 7 with two slides. Each test places widgets through place, which creates the
 * widget, builds its slide factory, starts the transition service from the intent the code queued,
 * and waits for the slide timer thread to sleep. Button taps go to the views the shadow manager
 * renders. Banner taps are rebuilt from the slide's fill-in intent, and alarms are fired by
 * re-sending their saved intents. A stub server shared by the class records click reports and
 * permission posts, and tearDown stops every transition controller.
 */
package com.lge.advertisementwidget.core.appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.lge.advertisementwidget.FreshProcess;
import com.lge.advertisementwidget.R;
import com.lge.advertisementwidget.Terms;
import com.lge.advertisementwidget.Waits;
import com.lge.advertisementwidget.activities.CheckPermissionsActivity;
import com.lge.advertisementwidget.core.appwidget.controller.AbstractPackageController;
import com.lge.advertisementwidget.core.appwidget.controller.PackageLargeController;
import com.lge.advertisementwidget.core.appwidget.controller.PackageSmallController;
import com.lge.advertisementwidget.core.appwidget.controller.TransitionController;
import com.lge.advertisementwidget.core.appwidget.controller.TransitionService;
import com.lge.advertisementwidget.database.dao.BannerDAO;
import com.lge.advertisementwidget.database.dao.ClickDAO;
import com.lge.advertisementwidget.database.dao.PackageDAO;
import com.lge.advertisementwidget.database.dao.PackageHasSlideDAO;
import com.lge.advertisementwidget.database.dao.SlideDAO;
import com.lge.advertisementwidget.database.dao.SlideHasBannerDAO;
import com.lge.advertisementwidget.model.Banner;
import com.lge.advertisementwidget.model.Click;
import com.lge.advertisementwidget.model.Package;
import com.lge.advertisementwidget.model.PackageHasSlide;
import com.lge.advertisementwidget.model.Slide;
import com.lge.advertisementwidget.model.SlideHasBanner;
import com.lge.advertisementwidget.receiver.DisclaimerNotificationReceiver;
import com.lge.advertisementwidget.receiver.PackageTimeoutWatcher;
import com.lge.advertisementwidget.receiver.WidgetAlarmsReceiver;
import com.lge.advertisementwidget.util.DateFormattingUtils;
import com.lge.advertisementwidget.util.Utils;
import com.lge.push.activities.VideoPopupActivity;
import com.lge.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.Date;
import java.util.List;

/**
 * The ad widget as a launcher hosts it: ShadowAppWidgetManager places the providers, the slide
 * services and the transition service run from the intents the code sends, and the alarms it
 * arms are fired.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetLGProviderTest {

    /**
     * Id of the package setUp stores. Slides, click reports and package checks below are compared
     * against it.
     */
    private static final long PACKAGE_ID = 7;
    /**
     * Started once for the class and reset in setUp, so request counts in a test never include an
     * earlier test's requests.
     */
    private static StubServer sServer;

    @Rule
    public FreshProcess process = new FreshProcess();
    private Application mApp;
    private AppWidgetManager mManager;

    @BeforeClass
    public static void startServer() throws IOException {
        sServer = StubServer.start();
    }

    @Before
    public void setUp() throws Exception {
        sServer.reset();
        mApp = RuntimeEnvironment.getApplication();
        mManager = AppWidgetManager.getInstance(mApp);
        // The first database use loads the default package on a background thread: let it finish
        // within this test.
        Waits.until("the default package", () -> new PackageDAO().getPackage(0) != null);
        // The end date is far in the future so the package never expires during a test. The timer
        // test stores the package again with period 1 to make the timer advance; with 60, slides
        // move only when tapped.
        addPackage(PACKAGE_ID, "2099-12-31 23:59:59", 60);
        addSlide(PACKAGE_ID, 101, 1001, "www.example.org/one", 0, 1);
        addSlide(PACKAGE_ID, 102, 1002, "https://www.example.org/two", 1, 1);
    }

    @After
    public void tearDown() {
        // Controllers are threads (their state is read in place). cancel then interrupt wakes one
        // sleeping on its timer so it can end. The map is static and is cleared so controllers do
        // not carry into the next test.
        for (TransitionController controller : TransitionService.getTransitionControllers().values()) {
            controller.cancel();
            controller.interrupt();
        }
        TransitionService.getTransitionControllers().clear();
    }

    @Test
    public void placedWidgetsShowTheFirstSlideOfBoth() throws Exception {
        // Both sizes are placed at once, each with its own widget id, its own stored position and
        // its own transition controller.
        int large = place(WidgetLGProviderLarge.class, PackageLargeController.class);
        int small = place(WidgetLGProviderSmall.class, PackageSmallController.class);

        for (int id : new int[]{large, small}) {
            View widget = shadowOf(mManager).getViewFor(id);
            assertNotNull(widget.findViewById(R.id.widget_main_vf_container));
            assertNotNull(widget.findViewById(R.id.widget_main_ib_next_button));
            // Read with default 0, this only shows that no position other than 0 was stored for
            // the widget.
            assertEquals(0, prefs().getInt("LAST_POSITION_" + id, 0));
            assertNotNull(TransitionService.getTransitionControllers().get(id));
        }
        // Both widgets show package 7, so the small widget's factory serves its two slides in
        // position order.
        RemoteViewsService.RemoteViewsFactory factory = factory(PackageSmallController.class, small);
        assertEquals(2, factory.getCount());
        // The banner's fill-in carries SLIDE_ID as the slide server id: 101 at position 0, then
        // 102 at position 1.
        assertEquals(101, fillIn(factory, 0, R.id.widget_layout_one_iv_center).getLongExtra("SLIDE_ID", 0));
        assertEquals(102, fillIn(factory, 1, R.id.widget_layout_one_iv_center).getLongExtra("SLIDE_ID", 0));
    }

    @Test
    public void aSlideRowWithoutItsSlideIsNeitherServedNorTimed() throws Exception {
        // A package-slide row pointing at slide 9999, which no slide row has. The factory must
        // leave it out, keeping the count at 2.
        PackageHasSlide missing = new PackageHasSlide();
        missing.setPackageId(PACKAGE_ID);
        missing.setSlideId(9999);
        missing.setPosition(2);
        new PackageHasSlideDAO().createPackageHasSlide(missing);
        int id = place(WidgetLGProviderLarge.class, PackageLargeController.class);

        assertEquals(2, factory(PackageLargeController.class, id).getCount());
        // Two next taps from position 0 go 0 to 1, then wrap back to 0. The dangling row never
        // gets a position of its own, which it would if the ring had three entries.
        click(id, R.id.widget_main_ib_next_button);
        click(id, R.id.widget_main_ib_next_button);
        assertEquals(0, prefs().getInt("LAST_POSITION_" + id, -1));
    }

    @Test
    public void nextPreviousAndPauseButtonsDriveTheSlides() throws Exception {
        int id = place(WidgetLGProviderLarge.class, PackageLargeController.class);
        TransitionController controller = TransitionService.getTransitionControllers().get(id);

        // Next wraps around: 0 to 1, then 1 back to 0. Previous from 0 wraps to the last slide, 1.
        click(id, R.id.widget_main_ib_next_button);
        assertEquals(1, prefs().getInt("LAST_POSITION_" + id, -1));
        click(id, R.id.widget_main_ib_next_button);
        assertEquals(0, prefs().getInt("LAST_POSITION_" + id, -1));
        click(id, R.id.widget_main_ib_previous_button);
        assertEquals(1, prefs().getInt("LAST_POSITION_" + id, -1));

        click(id, R.id.widget_main_ib_pause_button);
        assertTrue(controller.isPaused());
        // A paused widget dims its pause button to alpha 150, and resuming restores full alpha,
        // 255.
        assertEquals(150, pauseButton(id).getImageAlpha());
        click(id, R.id.widget_main_ib_pause_button);
        assertFalse(controller.isPaused());
        assertEquals(255, pauseButton(id).getImageAlpha());
    }

    @Test
    public void theTimerAdvancesEveryPeriodUntilPaused() throws Exception {
        // Stored again over setUp's package with period 1, so the timer moves the slide while the
        // test waits instead of only on taps.
        addPackage(PACKAGE_ID, "2099-12-31 23:59:59", 1);
        int id = place(WidgetLGProviderLarge.class, PackageLargeController.class);

        Waits.until("the timer", () -> prefs().getInt("LAST_POSITION_" + id, 0) == 1);
        click(id, R.id.widget_main_ib_pause_button);
        int paused = prefs().getInt("LAST_POSITION_" + id, -1);
        // Long enough for an unpaused timer with period 1 to have moved the position, so an
        // unchanged value shows the pause held.
        Thread.sleep(2500);
        assertEquals(paused, prefs().getInt("LAST_POSITION_" + id, -1));
    }

    @Test
    public void settingsButtonOpensTheTermsWhileTheyAreNotAccepted() throws Exception {
        int id = place(WidgetLGProviderLarge.class, PackageLargeController.class);
        // Clears earlier starts so the next started activity read below is the one the settings
        // tap started.
        shadowOf(mApp).clearNextStartedActivities();

        click(id, R.id.widget_main_ib_settings);

        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertEquals(CheckPermissionsActivity.class.getName(), started.getComponent().getClassName());
        // Opening the permission checks must not mark the terms as accepted.
        assertFalse(prefs().getBoolean("TERMS_ACCEPTED", false));
    }

    @Test
    public void theTermsReminderRepeatsOnlyWhileTheTermsAreNotAccepted() throws Exception {
        place(WidgetLGProviderLarge.class, PackageLargeController.class);
        NotificationManager notifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // Placing the first widget while the terms are not accepted posts exactly one reminder
        // notification.
        assertEquals(1, shadowOf(notifications).size());

        notifications.cancelAll();
        // The reminder alarm armed at placement posts the reminder again after it was cancelled.
        fireAlarm(DisclaimerNotificationReceiver.class, DisclaimerNotificationReceiver.ACTION_SHOW_DISCLAIMER_NOTIFICATION);
        assertEquals(1, shadowOf(notifications).size());

        Terms.accept();
        // Accepting the terms removes the shown reminder, and the same alarm fired afterwards
        // posts nothing.
        assertEquals(0, shadowOf(notifications).size());
        fireAlarm(DisclaimerNotificationReceiver.class, DisclaimerNotificationReceiver.ACTION_SHOW_DISCLAIMER_NOTIFICATION);
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void bannerClickOpensItsUrlAndStoresAClick() throws Exception {
        int id = place(WidgetLGProviderLarge.class, PackageLargeController.class);
        shadowOf(mApp).clearNextStartedActivities();

        // Position 0 is slide 101 with banner 1001, whose url was stored without a scheme.
        clickBanner(id, 0);

        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://www.example.org/one", started.getDataString());
        // The click is stored as not sent, with banner, slide and package server ids. A single
        // click stays local; the ten-click test shows when a report goes out.
        List<Click> clicks = new ClickDAO().getClickNotSent();
        assertEquals(1, clicks.size());
        assertEquals(1001, clicks.get(0).getBannerID());
        assertEquals(101, clicks.get(0).getSlideID());
        assertEquals(PACKAGE_ID, clicks.get(0).getPackageID());
    }

    @Test
    public void appAndVideoBannersOpenTheStoreAndTheVideoPopupThatHoldsTheButtons() throws Exception {
        // Slides 103 and 104 at positions 2 and 3, after setUp's two. Banner type 0 carries an
        // app: url and type 2 a video url.
        addSlide(PACKAGE_ID, 103, 1003, "app:com.example.shop", 2, 0);
        addSlide(PACKAGE_ID, 104, 1004, "https://video.example.org/v.mp4", 3, 2);
        int id = place(WidgetLGProviderLarge.class, PackageLargeController.class);
        shadowOf(mApp).clearNextStartedActivities();

        clickBanner(id, 2);
        // An app: url opens the store details page for the package name that follows the prefix.
        assertEquals("market://details?id=com.example.shop", shadowOf(mApp).getNextStartedActivity().getDataString());

        clickBanner(id, 3);
        Intent video = shadowOf(mApp).getNextStartedActivity();
        assertEquals(VideoPopupActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("https://video.example.org/v.mp4", video.getStringExtra("video_url"));
        // While the video popup is open, the widget's controller is paused, so the next tap leaves
        // the position at 0.
        assertTrue(TransitionService.getTransitionControllers().get(id).isPaused());
        click(id, R.id.widget_main_ib_next_button);
        assertEquals(0, prefs().getInt("LAST_POSITION_" + id, 0));

        // Creating and destroying the popup resumes the widget. idle runs what the destroy posted
        // to the main looper before the flag is read.
        Robolectric.buildActivity(VideoPopupActivity.class, video).setup().destroy();
        idle();
        assertFalse(TransitionService.getTransitionControllers().get(id).isPaused());
        click(id, R.id.widget_main_ib_next_button);
        assertEquals(1, prefs().getInt("LAST_POSITION_" + id, 0));
        // Both the app banner tap and the video banner tap are stored as clicks.
        assertEquals(2, new ClickDAO().getClickNotSent().size());
    }

    @Test
    public void tenClicksReachTheServerAndAreMarkedSent() throws Exception {
        int id = place(WidgetLGProviderLarge.class, PackageLargeController.class);

        // Nine clicks are only stored. No report reaches the server until the tenth click.
        for (int i = 0; i < 9; i++) {
            clickBanner(id, 1);
        }
        assertTrue(sServer.requests("/click/storage").isEmpty());
        clickBanner(id, 1);

        Waits.until("the clicks marked sent", () -> new ClickDAO().getClickNotSent().isEmpty());
        List<StubServer.Request> posts = sServer.requests("/click/storage");
        assertEquals(1, posts.size());
        JSONObject body = new JSONObject(posts.get(0).body);
        // The report joins the ten banner ids, each followed by a semicolon. The first two
        // characters of PACKAGE_ID are 7 and its separator, that is "7;".
        assertEquals("1002;1002;1002;1002;1002;1002;1002;1002;1002;1002;", body.getString("BANNER_ID"));
        assertEquals(PACKAGE_ID + ";", body.getString("PACKAGE_ID").substring(0, 2));
    }

    @Test
    public void clicksTheServerRefusesStayUntilTheDailyAlarmSendsThem() throws Exception {
        int id = place(WidgetLGProviderLarge.class, PackageLargeController.class);
        // A 200 status with a body other than the quoted OK counts as refused, so all ten clicks
        // stay not sent.
        sServer.answer("/click/storage", 200, "ERROR");
        for (int i = 0; i < 10; i++) {
            clickBanner(id, 0);
        }
        Waits.until("the click report", () -> sServer.requests("/click/storage").size() == 1);
        // Lets the response handling posted to the main looper run before the unsent clicks are
        // counted.
        idle();
        assertEquals(10, new ClickDAO().getClickNotSent().size());

        // The quoted OK body is the answer that makes the clicks count as sent.
        sServer.answer("/click/storage", 200, "\"OK\"");
        fireAlarm(WidgetAlarmsReceiver.class, WidgetAlarmsReceiver.CLICK_SENDER_ACTION);

        Waits.until("the clicks marked sent", () -> new ClickDAO().getClickNotSent().isEmpty());
        // Two reports in all: the refused one, and the one sent by the daily click alarm.
        assertEquals(2, sServer.requests("/click/storage").size());
    }

    @Test
    public void removingTheLastWidgetTurnsBannersOffAndPlacingOneAgainRestoresThem() throws Exception {
        Terms.accept();
        int id = place(WidgetLGProviderLarge.class, PackageLargeController.class);
        clickBanner(id, 0);

        // The two broadcasts a launcher sends when removing its last widget: DELETED for the id,
        // then DISABLED because none remain.
        mApp.sendBroadcast(new Intent(mApp, WidgetLGProviderLarge.class)
                .setAction(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        mApp.sendBroadcast(new Intent(mApp, WidgetLGProviderLarge.class)
                .setAction(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        idle();

        // The deleted widget's controller is taken out of the shared map.
        assertNull(TransitionService.getTransitionControllers().get(id));
        // The click stored before removal is sent as part of turning banners off.
        Waits.until("the pending click sent", () -> new ClickDAO().getClickNotSent().isEmpty());
        assertFalse(prefs().getBoolean("BANNER_ENABLED", true));
        assertTrue(prefs().getBoolean("WIDGET_DISABLED", false));
        // The server learns of the change through a push permission post whose body has
        // RECEIVE_BANNER set to false.
        Waits.until("the banners turned off", () -> permissionPosts().contains("\"RECEIVE_BANNER\":\"false\""));

        // Placing a widget again turns banners back on, resets WIDGET_DISABLED and posts
        // RECEIVE_BANNER true.
        shadowOf(mManager).createWidget(WidgetLGProviderLarge.class, R.layout.widget_main_large);
        idle();
        assertTrue(prefs().getBoolean("BANNER_ENABLED", false));
        assertFalse(prefs().getBoolean("WIDGET_DISABLED", true));
        Waits.until("the banners turned on", () -> permissionPosts().contains("\"RECEIVE_BANNER\":\"true\""));
        // The click alarm must still be scheduled after re-enabling; fireAlarm throws if no such
        // alarm exists.
        fireAlarm(WidgetAlarmsReceiver.class, WidgetAlarmsReceiver.CLICK_SENDER_ACTION);
    }

    @Test
    public void hourlyCheckDeletesAnExpiredPackageAndKeepsACurrentOne() throws Exception {
        // Package 8 ended in 2001 while package 7 ends in 2099, so only 8 and its slide 201 must
        // be deleted.
        addPackage(8, "2001-01-01 00:00:00", 60);
        addSlide(8, 201, 2001, "www.example.org/old", 0, 1);
        place(WidgetLGProviderLarge.class, PackageLargeController.class);

        fireAlarm(PackageTimeoutWatcher.class, PackageTimeoutWatcher.UPDATE_PACKAGES);

        PackageDAO packages = new PackageDAO();
        assertNull(packages.getPackage(8));
        assertNull(new SlideDAO().getSlideByServerId(201));
        assertNotNull(packages.getPackage(PACKAGE_ID));
        assertNotNull(new SlideDAO().getSlideByServerId(101));
    }

    @Test
    public void theHourlyCheckInANewProcessRefreshesForAReleasePassedSinceTheLastCheck() throws Exception {
        long now = System.currentTimeMillis();
        Package released = new PackageDAO().getPackage(PACKAGE_ID);
        // The release time is set to one hour ago, which lies between the previous check two hours
        // ago and now.
        released.setReleaseDate(DateFormattingUtils.dateFormatter.format(new Date(now - 3600000)));
        new PackageDAO().createPackage(released);
        place(WidgetLGProviderLarge.class, PackageLargeController.class);
        // The previous hourly check ran two hours ago, in a process that is gone.
        prefs().edit().putLong("PACKAGE_TIMEOUT_LAST_CHECK", now - 7200000).commit();
        // Set to true so the assertion below can pass only if this check refreshed the widgets.
        ReflectionHelpers.setStaticField(AbstractWidgetLGProvider.class, "sVideoRunning", true);

        fireAlarm(PackageTimeoutWatcher.class, PackageTimeoutWatcher.UPDATE_PACKAGES);

        // The widgets were refreshed, which also clears the video flag.
        assertFalse(ReflectionHelpers.<Boolean>getStaticField(AbstractWidgetLGProvider.class, "sVideoRunning"));
    }

    @Test
    public void theOlderSlideServiceLeavesOutARelationWithNoStoredSlide() {
        PackageHasSlide missing = new PackageHasSlide();
        missing.setPackageId(PACKAGE_ID);
        missing.setSlideId(999);
        missing.setPosition(2);
        new PackageHasSlideDAO().createPackageHasSlide(missing);
        Intent intent = new Intent(mApp, com.lge.advertisementwidget.controller.PackageControllerLarge.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 5);

        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(
                com.lge.advertisementwidget.controller.PackageControllerLarge.class, intent).create().get().onGetViewFactory(intent);
        // Only onDataSetChanged is called, without onCreate, and it loads the slides and starts
        // the transition service.
        factory.onDataSetChanged();

        assertEquals(2, factory.getCount());
        Intent transition = shadowOf(mApp).getNextStartedService();
        // The transition intent's slide list holds two ids, leaving out the relation to slide 999.
        assertEquals(2, transition.getLongArrayExtra(TransitionService.SLIDE_LIST).length);
    }

    /** Places a widget as a launcher does and runs its slide service and transition service. */
    private int place(Class<? extends AbstractWidgetLGProvider> provider,
                      Class<? extends AbstractPackageController> slides) throws Exception {
        // Each provider gets the layout of its own size.
        int layout = provider == WidgetLGProviderLarge.class ? R.layout.widget_main_large : R.layout.widget_main_small;
        int id = shadowOf(mManager).createWidget(provider, layout);
        // Runs the provider's update work posted to the main looper.
        idle();
        // Building the slide factory loads the slides and queues the start of the transition
        // service that the loop below looks for.
        factory(slides, id);
        Intent transition = shadowOf(mApp).getNextStartedService();
        // Skips other started services, including stale ones from earlier placements, until it
        // reaches the intent that adds a transition controller.
        while (transition != null && !TransitionService.ADD_TRANSITION_CONTROLLER.equals(transition.getAction())) {
            transition = shadowOf(mApp).getNextStartedService();
        }
        assertNotNull(transition);
        // Robolectric only records started services, so the service is created and its start
        // command is run by hand with that intent.
        Robolectric.buildService(TransitionService.class, transition).create().startCommand(0, 1);
        // The slide timer reads its waiting times from the database when its thread starts.
        TransitionController controller = TransitionService.getTransitionControllers().get(id);
        // TIMED_WAITING shows the thread has read its times and is sleeping until the next slide,
        // so later taps do not race its start.
        Waits.until("the slide timer", () -> controller.getState() == Thread.State.TIMED_WAITING);
        return id;
    }

    /**
     * Builds a new service and factory on each call, so the result reflects the database at that
     * moment. onCreate then onDataSetChanged is the order a host uses before reading the count.
     */
    private RemoteViewsService.RemoteViewsFactory factory(Class<? extends AbstractPackageController> controller, int id) {
        Intent intent = new Intent(mApp, controller).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        RemoteViewsService service = Robolectric.buildService(controller, intent).create().get();
        RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(intent);
        factory.onCreate();
        factory.onDataSetChanged();
        return factory;
    }

    /** The click extras the slide at the position gives the banner view (read from its actions). */
    private Intent fillIn(RemoteViewsService.RemoteViewsFactory factory, int position, int viewId) {
        RemoteViews slide = factory.getViewAt(position);
        // RemoteViews keeps its setter calls in a private action list. The click response for the
        // given view holds the fill-in intent set on the slide.
        List<?> actions = ReflectionHelpers.getField(slide, "mActions");
        for (Object action : actions) {
            if (action.getClass().getSimpleName().equals("SetOnClickResponse")
                    && (int) ReflectionHelpers.getField(action, "mViewId") == viewId) {
                return ReflectionHelpers.getField(ReflectionHelpers.getField(action, "mResponse"), "mFillIntent");
            }
        }
        throw new AssertionError("no banner click on the slide");
    }

    /** Taps a banner of the widget's slide: the collection's template filled in by the slide. */
    private void clickBanner(int id, int position) {
        // Always read from the large controller's factory, which serves the same package as the
        // small one.
        Intent fillIn = fillIn(factory(PackageLargeController.class, id), position, R.id.widget_layout_one_iv_center);
        Intent click = new Intent(mApp, WidgetLGProviderLarge.class)
                .setAction(AbstractWidgetLGProvider.BANNER_ACTION)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // Flags 0 copy only the fields the click intent does not already have, so the action and
        // widget id set here remain and the slide's extras are added.
        click.fillIn(fillIn, 0);
        // Bounds as a launcher reports for the tapped view: a 100 by 50 rectangle whose top-left
        // corner is at 10,20.
        click.setSourceBounds(new Rect(10, 20, 110, 70));
        mApp.sendBroadcast(click);
        idle();
    }

    private void click(int id, int buttonId) {
        // Taps the view the shadow manager inflated for the id, then runs the broadcast work the
        // tap posts.
        shadowOf(mManager).getViewFor(id).findViewById(buttonId).performClick();
        idle();
    }

    private ImageView pauseButton(int id) {
        return (ImageView) shadowOf(mManager).getViewFor(id).findViewById(R.id.widget_main_ib_pause_button);
    }

    private void fireAlarm(Class<?> receiver, String action) {
        AlarmManager alarms = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
        // Sends the saved intent of the first scheduled alarm that targets the receiver class with
        // the action. If no alarm matches, the test fails.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (receiver.getName().equals(intent.getComponent().getClassName()) && action.equals(intent.getAction())) {
                mApp.sendBroadcast(intent);
                idle();
                return;
            }
        }
        throw new AssertionError("no alarm for " + action);
    }

    private void addPackage(long id, String endDate, int period) {
        Package pkg = new Package();
        pkg.setId(id);
        pkg.setRev(1);
        pkg.setPeriod(period);
        // Released in 2000, well before any run, so the package counts as current.
        pkg.setReleaseDate("2000-01-01 00:00:00");
        pkg.setEndDate(endDate);
        // Marked downloaded and valid so the widget serves it without fetching anything.
        pkg.setDownloaded(true);
        pkg.setValid(true);
        new PackageDAO().createPackage(pkg);
    }

    private void addSlide(long packageId, long slideServerId, long bannerServerId, String url, int position, int type) {
        Banner banner = new Banner();
        banner.setServerId(bannerServerId);
        banner.setUrl(url);
        banner.setShortUrl("");
        banner.setType(type);
        banner.setImagePath(mApp.getFilesDir() + "/packages/" + packageId + "/img/#/" + bannerServerId + ".jpg");
        new BannerDAO().createBanner(banner);

        Slide slide = new Slide();
        slide.setServerId(slideServerId);
        slide.setLayoutId(1);
        slide.setBackgroundColor("#FFFFFF");
        new SlideDAO().createSlide(slide);

        SlideHasBanner slideHasBanner = new SlideHasBanner();
        // Links use the local row ids read after the create calls, not the server ids, so the
        // create calls must set them.
        slideHasBanner.setSlideId(slide.getId());
        slideHasBanner.setBannerId(banner.getId());
        slideHasBanner.setPosition(0);
        new SlideHasBannerDAO().createSlideHasBanner(slideHasBanner);

        PackageHasSlide packageHasSlide = new PackageHasSlide();
        packageHasSlide.setPackageId(packageId);
        packageHasSlide.setSlideId(slide.getId());
        packageHasSlide.setPosition(position);
        new PackageHasSlideDAO().createPackageHasSlide(packageHasSlide);
    }

    private String permissionPosts() {
        StringBuilder bodies = new StringBuilder();
        // Joins every body posted to the permission endpoint, so a search finds the flag in any
        // one of them.
        for (StubServer.Request request : sServer.requests("/device/change_push_permission")) {
            bodies.append(request.body);
        }
        return bodies.toString();
    }

    private SharedPreferences prefs() {
        // The app's preferences, where the tests read LAST_POSITION_ with the widget id,
        // TERMS_ACCEPTED and the banner flags.
        return Utils.getPreferences();
    }

    private static void idle() {
        // Runs every task queued on the main looper, where broadcasts and posted widget updates
        // run under Robolectric.
        shadowOf(Looper.getMainLooper()).idle();
    }

}
