/*
 * Follows a push from tap to screen. It covers the notification receiver opening the inbox or a
 * browser, the inbox's three tab lists with search, selection and bookmarking, and the web-view
 * screen. Pushes are built as string maps, inbox items are saved through InboxHelper, and lists
 * are read by binding their adapters directly. Reports sent back (opens and status changes) are
 * checked on the StubServer's recorded requests. They are polled with Waits because they arrive
 * after the UI step. Each test starts with the saved user, whose advertising id ad1 appears in
 * opened URLs, and with Wi-Fi on.
 */
package br.com.quadevo.mdm.libs.android.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import br.com.quadevo.mdm.libs.android.MdmTestHost;
import br.com.quadevo.mdm.libs.android.R;
import br.com.quadevo.mdm.libs.android.notification.activities.MDMInboxActivity;
import br.com.quadevo.mdm.libs.android.notification.activities.MDMWebViewActivity;
import br.com.quadevo.mdm.libs.android.notification.models.MDMData;
import br.com.quadevo.mdm.libs.android.notification.models.MDMInboxItem;
import br.com.quadevo.mdm.libs.android.notification.models.MDMWebView;
import br.com.quadevo.mdm.libs.android.notification.receivers.MDMNotificationReceiver;

import com.lge.advertisementwidget.FreshProcess;
import com.lge.advertisementwidget.Waits;
import com.lge.stubserver.StubServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    @Rule
    public FreshProcess process = new FreshProcess();

    private Application context;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        MdmTestHost.awaitQueueReleased();
        server = StubServer.start();
        context = RuntimeEnvironment.getApplication();
        // The saved user supplies ad1 for the adid parameter, and Wi-Fi is on so fresh calls are
        // not held back.
        MdmTestHost.saveUser(context);
        MdmTestHost.setWifi(context, true);
    }

    @Test
    public void tapAskingForTheInboxOpensItAndRecordsTheOpen() throws Exception {
        // The "inbox" feature asks the tap to open the inbox, and content carries the web view the
        // inbox is handed.
        MDMData data = data("Oferta", "Veja", "[\"inbox\"]", "{\"webView\":{\"title\":\"Oferta\",\"url\":\"" + server.url() + "/page\"}}");

        context.sendBroadcast(new Intent(context, MDMNotificationReceiver.class).putExtra(IntentHelper.EXTRA_DATA, data));
        shadowOf(Looper.getMainLooper()).idle();

        // The inbox activity is the next one started, and it receives the page as its web-view
        // extra.
        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals(MDMInboxActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(server.url() + "/page", ((MDMWebView) started.getSerializableExtra(IntentHelper.EXTRA_WEB_VIEW)).getUrl());
        // The open report arrives after the broadcast has been handled, so it is polled; its
        // body's id must be the push's id.
        Waits.until("the open report", () -> server.requests("/open").size() == 1);
        assertEquals(data.getId(), new JSONObject(server.requests("/open").get(0).body).getString("id"));
    }

    @Test
    public void tapWithAUrlOpensThePageAfterTheRedirectWithTheAdvertisingId() throws Exception {
        // /redirect answers 302 toward /page, and the opened URL must be that target, not
        // /redirect.
        server.answer("/redirect", 302, server.url() + "/page");

        context.sendBroadcast(new Intent(context, MDMNotificationReceiver.class)
                .putExtra(IntentHelper.EXTRA_WEB_VIEW, new MDMWebView("Oferta", server.url() + "/redirect")));
        shadowOf(Looper.getMainLooper()).idle();

        Intent view = null;
        // Drains every started activity and keeps the last ACTION_VIEW, skipping any other
        // activity started along the way.
        for (Intent started; (started = shadowOf(context).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_VIEW.equals(started.getAction())) {
                view = started;
            }
        }
        assertNotNull(view);
        // adid=ad1 is appended to the final URL, taken from the saved user's advertising id.
        assertEquals(server.url() + "/page?adid=ad1", view.getDataString());
    }

    @Test
    public void inboxListsItemsByTabSearchesAndBookmarks() throws Exception {
        // The featured answer supplies a banner titled Destaque at the top of the new tab.
        server.answer("/featured", 200, "{\"title\":\"Destaque\",\"body\":\"Semana\"}");
        store("Promo de verão", "Descontos", MDMInboxItem.Status.NEW, "");
        // The caption "Smart TV" appears only in the gallery, so a search for it must look beyond
        // titles.
        MDMInboxItem tv = store("Novo modelo", "Lançamento", MDMInboxItem.Status.NEW,
                ",\"gallery\":[{\"id\":\"g1\",\"picture\":\"p\",\"caption\":\"Smart TV\",\"url\":\"u\"}]");
        store("Guardado", "Antigo", MDMInboxItem.Status.BOOKMARK, "");
        store("Arquivado", "Velho", MDMInboxItem.Status.ARCHIVED, "");

        MDMInboxActivity activity = Robolectric.buildActivity(MDMInboxActivity.class).setup().get();
        // The banner appears only after setup, so its row is polled before the lists are compared.
        Waits.until("the featured banner", () -> labels(page(activity, 0)).contains("Destaque"));
        // Pages 0, 1 and 2 hold new, bookmarked and archived items, and each stored item lands on
        // its status's page.
        assertEquals(Arrays.asList("Destaque", "Promo de verão", "Novo modelo"), labels(page(activity, 0)));
        assertEquals(Arrays.asList("Guardado"), labels(page(activity, 1)));
        assertEquals(Arrays.asList("Arquivado"), labels(page(activity, 2)));

        SearchView search = (SearchView) ((Toolbar) activity.findViewById(R.id.inbox_toolbar)).getMenu()
                .findItem(R.id.action_search).getActionView();
        // Search ignores case, so VERÃO matches verão. It also filters every page, which is why
        // the bookmark page is empty for "smart tv".
        search.setQuery("VERÃO", false);
        assertEquals(Arrays.asList("Promo de verão"), labels(page(activity, 0)));
        search.setQuery("smart tv", false);
        assertEquals(Arrays.asList("Novo modelo"), labels(page(activity, 0)));
        assertEquals(Arrays.asList(), labels(page(activity, 1)));
        // Clearing the query restores the full lists before the selection step.
        search.setQuery("", false);

        RecyclerView newPage = page(activity, 0);
        // The row is found by label rather than by a fixed position, since the banner and ordering
        // decide where it sits.
        RecyclerView.ViewHolder row = bind(newPage, labels(newPage).indexOf("Novo modelo"));
        // A long click starts selection mode on the row, and the bookmark action then applies to
        // that selection.
        row.itemView.performLongClick();
        activity.onActionItemClicked(null, new RoboMenuItem(R.id.action_bookmark));

        // The item leaves the new page and heads the bookmark page, ahead of the older Guardado.
        assertEquals(Arrays.asList("Promo de verão"), labels(page(activity, 0)));
        assertEquals(Arrays.asList("Novo modelo", "Guardado"), labels(page(activity, 1)));
        shadowOf(Looper.getMainLooper()).idle();
        // The status report is polled after idling the looper, since it reaches the server only
        // after the UI change.
        Waits.until("the status report", () -> server.requests("/inbox/status").size() == 1);
        JSONObject report = new JSONObject(server.requests("/inbox/status").get(0).body);
        assertEquals(tv.getData().getId(), report.getString("id"));
        assertEquals("bookmark", report.getString("status"));
    }

    @Test
    public void webViewScreenLoadsThePageRecordsTheOpenAndHandsOutsideLinksOn() throws Exception {
        // The "push" feature is used instead of "inbox". The web-view title "Oferta do dia"
        // differs from the push title, showing which of the two the screen uses.
        MDMData data = data("Oferta", "Veja", "[\"push\"]", "{\"webView\":{\"title\":\"Oferta do dia\",\"url\":\"" + server.url() + "/page\"}}");

        MDMWebViewActivity activity = Robolectric.buildActivity(MDMWebViewActivity.class,
                new Intent(context, MDMWebViewActivity.class).putExtra(IntentHelper.EXTRA_DATA, data)).setup().get();

        assertEquals("Oferta do dia", ((TextView) activity.findViewById(R.id.mbhWebViewTitle)).getText().toString());
        WebView webView = activity.findViewById(R.id.mbhWebView);
        // The page load is polled, and the loaded URL gets adid=ad1 appended.
        Waits.until("the page", () -> shadowOf(webView).getLastLoadedUrl() != null);
        assertEquals(server.url() + "/page?adid=ad1", shadowOf(webView).getLastLoadedUrl());
        Waits.until("the open report", () -> server.requests("/open").size() == 1);

        // An outside link is consumed (true), handed to another activity, and the screen finishes.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://other.example/x"));
        assertEquals("https://other.example/x", shadowOf(context).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void webViewScreenStaysOpenOnALinkNoAppCanOpen() throws Exception {
        MDMWebViewActivity activity = Robolectric.buildActivity(MDMWebViewActivity.class,
                new Intent(context, MDMWebViewActivity.class).putExtra(IntentHelper.EXTRA_WEB_VIEW,
                        new MDMWebView("Oferta", server.url() + "/page"))).setup().get();
        WebView webView = activity.findViewById(R.id.mbhWebView);
        Waits.until("the page", () -> shadowOf(webView).getLastLoadedUrl() != null);
        // checkActivities(true) makes starting an intent that no activity matches throw, as on a
        // device.
        shadowOf(context).checkActivities(true);

        // No activity handles the semapp scheme. The link is still consumed (true), and the screen
        // stays open.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "semapp://x"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void shareOnAnItemWithoutAWebViewEndsTheSelection() throws Exception {
        // Survey content with no webView, so this item has nothing to share.
        InboxHelper.updateItem(new MDMInboxItem(data("Pesquisa", "Responda", "[\"inbox\"]",
                "{\"survey\":{\"title\":\"Gostou?\",\"body\":\"Diga\",\"type\":\"single\"}}")), context);
        MDMInboxActivity activity = Robolectric.buildActivity(MDMInboxActivity.class).setup().get();

        bind(page(activity, 0), labels(page(activity, 0)).indexOf("Pesquisa")).itemView.performLongClick();
        // Share on such an item ends selection mode: the tabs show again and the list is
        // unchanged.
        activity.onActionItemClicked(null, new RoboMenuItem(R.id.action_share));

        assertEquals(View.VISIBLE, activity.findViewById(R.id.inbox_tabs).getVisibility());
        assertEquals(Arrays.asList("Pesquisa"), labels(page(activity, 0)));
    }

    /**
     * Builds a push as a map of strings, where features and content are JSON text inside the map.
     */
    private static MDMData data(String title, String body, String features, String content) {
        Map<String, String> push = new HashMap<>();
        push.put("campaign", "c1");
        push.put("pushset", "p1");
        push.put("title", title);
        push.put("body", body);
        push.put("features", features);
        push.put("content", content);
        return new MDMData(push);
    }

    /**
     * Each stored item opens /page through a webView. A non-empty gallery must start with a comma,
     * because it is appended after the webView object. The status is set before saving, so the
     * item lands on that status's page.
     */
    private MDMInboxItem store(String title, String body, MDMInboxItem.Status status, String gallery) {
        MDMInboxItem item = new MDMInboxItem(data(title, body, "[\"inbox\"]",
                "{\"webView\":{\"title\":\"" + title + "\",\"url\":\"" + server.url() + "/page\"}" + gallery + "}"));
        item.setStatus(status);
        InboxHelper.updateItem(item, context);
        return item;
    }

    /** The inbox's pages, NEW, BOOKMARK and ARCHIVED, as the activity holds them. */
    @SuppressWarnings("unchecked")
    private static RecyclerView page(MDMInboxActivity activity, int index) {
        try {
            // recyclerPages is private, so it is read by reflection, and a missing field surfaces
            // as an AssertionError.
            Field pages = MDMInboxActivity.class.getDeclaredField("recyclerPages");
            pages.setAccessible(true);
            return ((List<RecyclerView>) pages.get(activity)).get(index);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static RecyclerView.ViewHolder bind(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // The holder is created for the position's own view type, so banner rows and item rows
        // each bind with their own layout.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder;
    }

    private static List<String> labels(RecyclerView list) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Every row type, the banner included, is read through the inbox_item_title id.
            labels.add(((TextView) bind(list, i).itemView.findViewById(R.id.inbox_item_title)).getText().toString());
        }
        return labels;
    }
}
