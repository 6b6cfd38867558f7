/*
 * Shows the notification inbox as three swipeable lists of stored items split by status (new,
 * bookmarked, archived). Each list is a RecyclerView with its own InboxPagerAdapter, held in a
 * ViewPager tied to a TabLayout. onCreate styles the bars and calls setupViewPager, which builds
 * the pages and starts a background request; the featured result is posted back to the first page
 * on the UI thread. Selecting items starts a contextual action mode through the adapter's
 * listener. The chosen action is applied to the current page's selection, then the mode ends and
 * all three pages are rebuilt from storage by applySearchFilter with the current search text.
 */
package br.com.quadevo.mdm.libs.android.notification.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ShareCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import br.com.quadevo.mdm.libs.android.R;
import br.com.quadevo.mdm.libs.android.core.JsonMapper;
import br.com.quadevo.mdm.libs.android.core.network.HttpClient;
import br.com.quadevo.mdm.libs.android.core.network.HttpClient.HttpMethod;
import br.com.quadevo.mdm.libs.android.core.network.ResponseListener;
import br.com.quadevo.mdm.libs.android.notification.InAppHelper;
import br.com.quadevo.mdm.libs.android.notification.InboxHelper;
import br.com.quadevo.mdm.libs.android.notification.IntentHelper;
import br.com.quadevo.mdm.libs.android.notification.adapters.InboxPagerAdapter;
import br.com.quadevo.mdm.libs.android.notification.components.CustomTabLayout;
import br.com.quadevo.mdm.libs.android.notification.components.PagesAdapter;
import br.com.quadevo.mdm.libs.android.notification.models.MDMContent;
import br.com.quadevo.mdm.libs.android.notification.models.MDMGallery;
import br.com.quadevo.mdm.libs.android.notification.models.MDMInAppItem;
import br.com.quadevo.mdm.libs.android.notification.models.MDMInboxFeatured;
import br.com.quadevo.mdm.libs.android.notification.models.MDMInboxItem;
import br.com.quadevo.mdm.libs.android.notification.models.MDMWebView;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MDMInboxActivity extends AppCompatActivity implements ActionMode.Callback {

    /**
     * Latest snapshot read from InboxHelper. setupViewPager and applySearchFilter reload it, and
     * the featured callback reads it to rebuild the first page.
     */
    MDMInboxItem[] inboxItems;
    /**
     * Search text, updated on each keystroke by the search listener and applied in
     * applySearchFilter.
     */
    String searchQuery = "";

    /**
     * The three pages in tab order: index 0 new, 1 bookmarked, 2 archived. applySearchFilter, the
     * featured callback and onActionItemClicked all index into it by these positions.
     */
    private List<RecyclerView> recyclerPages;
    /**
     * Non-null only while the selection toolbar is shown; null tells the selection listener that
     * it must start a new mode.
     */
    private ActionMode actionMode;

    /**
     * Builds a page adapter wired to this activity's selection-count handling and item clicks.
     */
    private InboxPagerAdapter createPagerAdapter(
            final MDMInboxFeatured featured,
            final MDMInboxItem[] items
    ) {
        return new InboxPagerAdapter(
                featured,
                items,
                new InboxPagerAdapter.TabSelectListener() {
                    @Override
                    public void onSelectionCountChanged(int selected) {
                        // A positive count keeps or starts the selection mode; any other count
                        // ends it and reloads the pages.
                        if (selected > 0) {
                            // Only the first selection starts the mode, and the tabs stay hidden
                            // while it is open.
                            if (actionMode == null) {
                                actionMode = startSupportActionMode(MDMInboxActivity.this);
                                findViewById(R.id.inbox_tabs).setVisibility(View.GONE);
                            }

                            // Share acts on a single item: with 2 or more selected it is hidden,
                            // and with exactly 1 it is shown again.
                            if (selected > 1) {
                                actionMode.getMenu().findItem(R.id.action_share).setVisible(false);
                            } else {
                                actionMode.getMenu().findItem(R.id.action_share).setVisible(true);
                            }

                            // The mode title is the selected count, for example "3".
                            actionMode.setTitle(Integer.toString(selected));
                        } else {
                            // Ending the mode shows the tabs again and reloads all pages through
                            // onDestroyActionMode.
                            onDestroyActionMode(actionMode);
                        }
                    }
                },
                new InboxPagerAdapter.ItemClickListener() {
                    @Override
                    public void onItemClick(MDMInboxItem item) {
                        // Web view content takes priority over a survey; an item with neither does
                        // nothing when tapped.
                        MDMContent content = item.getData().getContent();
                        if (content.getWebView() != null) {
                            openWebView(content.getWebView());
                        } else if (content.getSurvey() != null) {
                            // A survey is shown from the in-app entry with the same id; if none is
                            // stored, the tap is ignored.
                            MDMInAppItem inAppItem = InAppHelper.getItem(item.getData().getId(), getApplicationContext());
                            if (inAppItem != null) {
                                InAppHelper.show(inAppItem, MDMInboxActivity.this);
                            }
                        }
                    }
                },
                this
        );
    }

    /**
     * Returns a new array with only the items whose status matches, in their original order; an
     * empty input gives an empty array.
     */
    private MDMInboxItem[] filterByStatus(final MDMInboxItem[] items, final MDMInboxItem.Status status) {
        List<MDMInboxItem> filtered = new ArrayList<>();

        for (MDMInboxItem item : items) {
            if (item.getStatus() == status) {
                filtered.add(item);
            }
        }

        return filtered.toArray(new MDMInboxItem[0]);
    }

    /**
     * Wraps one adapter in a full-size vertical list and stores the page title as the list's
     * content description.
     */
    private RecyclerView createPage(final MDMInboxFeatured featured, final MDMInboxItem[] items, final String pageTitle) {
        RecyclerView recyclerView = new RecyclerView(this);
        recyclerView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        recyclerView.setContentDescription(pageTitle);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        InboxPagerAdapter adapter = createPagerAdapter(featured, items);
        recyclerView.setAdapter(adapter);
        return recyclerView;
    }

    /**
     * Reloads items from storage and keeps those whose title, body or any gallery caption contains
     * the query, ignoring case. For example, the query "Sale" matches the title "Big sale today"
     * because both are lowercased. The kept items are split by status into pages 0, 1 and 2, and
     * null is passed as featured content to each page.
     */
    private void applySearchFilter() {
        inboxItems = InboxHelper.getItems(this);
        List<MDMInboxItem> filtered = new ArrayList<>();

        for (MDMInboxItem item : inboxItems) {
            if (
                item.getData().getTitle().toLowerCase().contains(searchQuery.toLowerCase()) ||
                item.getData().getBody().toLowerCase().contains(searchQuery.toLowerCase())
            ) {
                // A text match is enough, so the gallery check is skipped.
                filtered.add(item);
            } else {
                MDMGallery[] gallery = item.getData().getContent().getGallery();
                if (gallery != null && gallery.length > 0) {
                    for (MDMGallery image : gallery) {
                        if (image.getCaption().toLowerCase().contains(searchQuery.toLowerCase())) {
                            filtered.add(item);
                            // One matching caption is enough; break keeps the item from being
                            // added twice.
                            break;
                        }
                    }
                }
            }
        }

        ((InboxPagerAdapter) recyclerPages.get(0).getAdapter()).update(null, filterByStatus(filtered.toArray(new MDMInboxItem[0]), MDMInboxItem.Status.NEW));
        ((InboxPagerAdapter) recyclerPages.get(1).getAdapter()).update(null, filterByStatus(filtered.toArray(new MDMInboxItem[0]), MDMInboxItem.Status.BOOKMARK));
        ((InboxPagerAdapter) recyclerPages.get(2).getAdapter()).update(null, filterByStatus(filtered.toArray(new MDMInboxItem[0]), MDMInboxItem.Status.ARCHIVED));
    }

    private void setupViewPager() {
        inboxItems = InboxHelper.getItems(this);
        // The order of these adds fixes the page indexes used elsewhere (0 new, 1 bookmarked, 2
        // archived).
        recyclerPages = new ArrayList<RecyclerView>() {{
            add(createPage(
                    null,
                    filterByStatus(inboxItems, MDMInboxItem.Status.NEW),
                    "NOVO"
            ));
            add(createPage(
                    null,
                    filterByStatus(inboxItems, MDMInboxItem.Status.BOOKMARK),
                    "FAVORITOS"
            ));
            add(createPage(
                    null,
                    filterByStatus(inboxItems, MDMInboxItem.Status.ARCHIVED),
                    "ARQUIVO"
            ));
        }};

        final ViewPager viewPager = findViewById(R.id.inbox_viewpager);
        // The pager gets its own list holding the same page views, so recyclerPages remains the
        // list the activity indexes.
        viewPager.setAdapter(new PagesAdapter(new ArrayList<>(recyclerPages)));

        TabLayout tabLayout = findViewById(R.id.inbox_tabs);
        // Creates one tab for each pager page and keeps the tabs and pages in step.
        tabLayout.setupWithViewPager(viewPager);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Selecting a tab moves the pager to the page at the same index.
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) { }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) { }
        });

        // The network call runs off the main thread. Exceptions, failures and error codes are
        // ignored, so the first page keeps showing its items without featured content.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpClient.request(
                        MDMInboxActivity.this.getApplicationContext(),
                        null,
                        "https://inbox-gateway.example/featured",
                        HttpMethod.GET,
                        new ResponseListener() {
                            @Override
                            public void onSuccess(JSONObject response) {
                                MDMInboxFeatured featured;
                                try {
                                    // A body that cannot be mapped gives null featured content
                                    // instead of an exception.
                                    featured = JsonMapper.getGson().fromJson(response.toString(), MDMInboxFeatured.class);
                                } catch (Throwable t) {
                                    featured = null;
                                }

                                final MDMInboxFeatured featuredResult = featured;
                                // Adapter updates run on the UI thread; the first page is rebuilt
                                // from the current inboxItems together with the featured result.
                                MDMInboxActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((InboxPagerAdapter) recyclerPages.get(0).getAdapter()).update(featuredResult, filterByStatus(inboxItems, MDMInboxItem.Status.NEW));
                                    }
                                });
                            }

                            @Override
                            public void onFailure() { }

                            @Override
                            public void onError(int statusCode) { }
                        }
                    );
                } catch (Exception ignored) { }
            }
        }).start();
    }

    /**
     * Resolves one redirect hop on the calling thread, adds the advertising id parameter, and
     * opens the result in a Custom Tab that shows the page title.
     */
    private void openWebView(MDMWebView webView) {
        String webviewUrl = MDMWebViewActivity.resolveRedirect(webView.getUrl());

        Uri uri = Uri.parse(MDMWebViewActivity.appendAdvertisingId(getApplicationContext(), webviewUrl));
        CustomTabsIntent.Builder tabsBuilder = new CustomTabsIntent.Builder();
        tabsBuilder.setShowTitle(true);
        tabsBuilder.build().launchUrl(this, uri);
    }

    /*
    Encerra o modo de seleção e recarrega a lista
    */
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // The tabs were hidden when the mode started, so they are shown again before the mode is
        // cleared.
        findViewById(R.id.inbox_tabs).setVisibility(View.VISIBLE);

        actionMode.finish();
        actionMode = null;

        // Reloads from storage so status changes and removals show on all three pages, with the
        // current search still applied.
        applySearchFilter();
    }

    /*
    Aplica a ação escolhida aos itens selecionados
    */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Acts on the selection of the page that the pager currently shows.
        final ViewPager viewPager = findViewById(R.id.inbox_viewpager);
        final RecyclerView page = recyclerPages.get(viewPager.getCurrentItem());
        final InboxPagerAdapter adapter = (InboxPagerAdapter) page.getAdapter();

        // Every selected item gets the same action. Bookmark and archive save the new status,
        // report it with the read flag, and move the pager to the matching tab (1 or 2).
        for (MDMInboxItem inboxItem : adapter.getSelectedItems()) {
            if (item.getItemId() == R.id.action_bookmark) {
                inboxItem.setStatus(MDMInboxItem.Status.BOOKMARK);
                InboxHelper.updateItem(inboxItem, this);
                InboxHelper.trackStatus(inboxItem.getData(), inboxItem.getStatus(), !inboxItem.isUnread(), getApplicationContext());
                viewPager.setCurrentItem(1, true);
            } else if (item.getItemId() == R.id.action_archive) {
                inboxItem.setStatus(MDMInboxItem.Status.ARCHIVED);
                InboxHelper.updateItem(inboxItem, this);
                InboxHelper.trackStatus(inboxItem.getData(), inboxItem.getStatus(), !inboxItem.isUnread(), getApplicationContext());
                viewPager.setCurrentItem(2, true);
            } else if (item.getItemId() == R.id.action_delete) {
                // Delete removes the item from storage and reports the removal.
                InboxHelper.removeItem(inboxItem, this);
                InboxHelper.trackRemoval(inboxItem.getData(), getApplicationContext());
            } else if (item.getItemId() == R.id.action_share && inboxItem.getData().getContent().getWebView() != null) {
                // Only an item with web view content has a title and link to share.
                String shareContent = String.format("%s - %s",
                        inboxItem.getData().getContent().getWebView().getTitle(),
                        inboxItem.getData().getContent().getWebView().getUrl());
                // Opens the system share chooser with text in the form "title - url".
                ShareCompat.IntentBuilder shareIntent = ShareCompat.IntentBuilder.from(this);
                shareIntent.setType("text/plain");
                shareIntent.setText(shareContent);
                shareIntent.startChooser();
                InboxHelper.trackShare(inboxItem.getData(), getApplicationContext());
            }
        }

        // Every action ends the selection mode, which also reloads the pages.
        onDestroyActionMode(actionMode);
        return false;
    }

    /*
    Encontra e infla o menu do modo de seleção - actionbar
    */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Adds the selection actions to the mode's menu, then hides the soft keyboard for the
        // content view's window.
        mode.getMenuInflater().inflate(R.menu.inbox_menu_selection, menu);

        View view = findViewById(android.R.id.content);
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        // Returning true lets the action mode start.
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false signals that the menu needed no update when the mode was invalidated.
        return false;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow works like back: it relaunches the app's start screen and closes the inbox.
        onBackPressed();
        return false;
    }

    @Override
    public void onBackPressed() {
        // Reopen the app's launch screen before closing the inbox
        Intent intent = getApplicationContext().getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName());
        // The package manager gives null when the package has no launch activity; the inbox then
        // just closes.
        if (intent != null) {
            startActivity(intent);
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mdm_inbox);
        setSupportActionBar(findViewById(R.id.inbox_toolbar));

        // Status bar colouring needs API 21, and the title, close icon and custom colours are set
        // only inside this block.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            String statusBarColor = InboxHelper.getStatusBarColor();
            // An empty setting keeps the theme colour; a non-empty one must be a string
            // Color.parseColor accepts, such as "#RRGGBB".
            if(!statusBarColor.isEmpty()) {
                window.setStatusBarColor(Color.parseColor(statusBarColor));
            }

            Toolbar toolbar = findViewById(R.id.inbox_toolbar);
            setSupportActionBar(toolbar);

            String toolbarColor = InboxHelper.getToolbarColor();
            // The toolbar colour also goes to the collapsing scrim and to the tab strip.
            if(!toolbarColor.isEmpty()){
                CollapsingToolbarLayout collapsingToolbar = findViewById(R.id.inbox_collapsing_toolbar);
                collapsingToolbar.setStatusBarScrimColor(Color.parseColor(toolbarColor));
                toolbar.setBackgroundColor(Color.parseColor(toolbarColor));

                CustomTabLayout tabLayout = findViewById(R.id.inbox_tabs);
                tabLayout.setBackgroundColor(Color.parseColor(toolbarColor));
            }

            if (getSupportActionBar() != null) {
                String inboxTitle = InboxHelper.getInboxTitle();
                if(!inboxTitle.isEmpty()) {
                    getSupportActionBar().setTitle(inboxTitle);
                }
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_inbox);
            }
        }

        // A web view passed in the launch intent is opened only after the pages are set up.
        setupViewPager();

        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null && IntentHelper.hasWebView(intent)) {
            openWebView(IntentHelper.getWebView(intent));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.inbox_menu_search, menu);

        final SearchView search = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // Lets the search field stretch across the whole toolbar.
        search.setMaxWidth(Integer.MAX_VALUE);

        EditText searchText = search.findViewById(androidx.appcompat.R.id.search_src_text);
        // The hint is white at about half opacity, and the typed text is solid white.
        searchText.setHintTextColor(Color.parseColor("#80FFFFFF"));
        searchText.setTextColor(Color.parseColor("#FFFFFF"));

        ImageView closeButton = search.findViewById(androidx.appcompat.R.id.search_close_btn);
        closeButton.setImageResource(R.drawable.ic_close_inbox);

        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting adds nothing, since filtering already ran on each change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filters live on every keystroke, reloading from storage each time.
                searchQuery = newText;
                applySearchFilter();
                return true;
            }
        });

        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls return it, then opens its web view if it
        // carries one.
        setIntent(intent);

        if (intent.getExtras() != null && IntentHelper.hasWebView(intent)) {
            openWebView(IntentHelper.getWebView(intent));
        }
    }
}
