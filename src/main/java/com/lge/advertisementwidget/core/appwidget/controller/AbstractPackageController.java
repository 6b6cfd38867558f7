/*
 * Serves the slides of one widget size to a collection widget. Each bind creates a SlideFactory
 * tied to the widget id in the intent. On each data refresh the factory reloads the package-slide
 * rows and resolves each row to a Slide, dropping missing and repeated ones. It then publishes the
 * resulting list, together with a matching array of slide ids, to TransitionService, which starts
 * the timer thread for that widget. The static wait flag is raised during the reload so running
 * TransitionControllers hold their slide. getCount and getViewAt read the published list, so view
 * positions line up with the ids sent.
 */
package com.lge.advertisementwidget.core.appwidget.controller;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.lge.advertisementwidget.R;
import com.lge.advertisementwidget.application.WidgetApplication;
import com.lge.advertisementwidget.database.dao.PackageDAO;
import com.lge.advertisementwidget.database.dao.SlideDAO;
import com.lge.advertisementwidget.enums.WidgetSize;
import com.lge.advertisementwidget.model.PackageHasSlide;
import com.lge.advertisementwidget.model.Slide;
import com.lge.advertisementwidget.view.SlideContainer;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AbstractPackageController extends RemoteViewsService {

    /**
     * Both DAOs are built with the size the subclass passes, and every factory of this service
     * shares them.
     */
    private PackageDAO mPackageDao;
    private static final String LOG_TAG = AbstractPackageController.class.getSimpleName();
    private Context mContext;
    private SlideDAO mSlideDAO;
    //There are four possible view types from the adapter.
    private static final int VIEW_TYPE_COUNT = 4;
    /**
     * Rows pairing a package id with a slide id. They are loaded once here and reloaded on each
     * onDataSetChanged.
     */
    private List<PackageHasSlide> mSlideList;
    /**
     * Slides actually served. Each reload assigns a new list rather than editing this one, so a
     * reader still holding the old list keeps a complete one.
     */
    private List<Slide> mSlideImageList;

    //Set while the slide list is being reloaded, so the transition controllers hold the current slide.
    public static boolean wait = false;

    /**
     * The slide rows are loaded at construction, but the served list starts empty, so getCount
     * returns 0 until the first onDataSetChanged.
     */
    protected AbstractPackageController(WidgetSize widgetSize) {
        mSlideDAO = new SlideDAO(widgetSize);
        mPackageDao = new PackageDAO(widgetSize);
        mContext = WidgetApplication.getInstance().getApplicationContext();
        mSlideList = mPackageDao.getValidSlideIds();
        mSlideImageList = new CopyOnWriteArrayList<>();
    }

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // A missing extra yields INVALID_APPWIDGET_ID, which is passed unchanged to the
        // TransitionService intent.
        final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);

        return new SlideFactory(appWidgetId);
    }

    /**
     * Holds only the widget id; the lists it reads and writes belong to the enclosing service and
     * are shared by all its factories.
     */
    private final class SlideFactory implements RemoteViewsFactory {

        private int mAppWidgetId;

        public SlideFactory(int appWidgetId) {
            this.mAppWidgetId = appWidgetId;
        }

        @Override
        public void onCreate() {
            Log.d(LOG_TAG, "created");
        }

        @Override
        public void onDataSetChanged() {
            Log.d(LOG_TAG, "onDataSetChanged");
            // The flag is static, so every TransitionController of both sizes holds its slide
            // until the reload ends.
            wait = true;


            mSlideList = mPackageDao.getValidSlideIds();

            // Ids are collected only for the slides served, in the same order, so the transition
            // thread holds one id per view.
            long[] slideIds = new long[mSlideList.size()];
            int slideCount = 0;
            CopyOnWriteArrayList<Slide> slideImageList = new CopyOnWriteArrayList<>();
            slideImageList.clear();

            for (int i=0; i < mSlideList.size(); i ++) {
                PackageHasSlide packageHasSlide = mSlideList.get(i);

                // A row whose slide id yields no slide is skipped and contributes no id.
                Slide slide = mSlideDAO.getSlide(packageHasSlide.getSlideId());

                if (slide != null) {
                    // The package id is set before the duplicate check, so a repeated slide keeps
                    // the package id of its first row. Duplicates are whatever Slide's equals
                    // treats as the same.
                    slide.setPackageId(packageHasSlide.getPackageId());
                    if (!slideImageList.contains(slide)) {
                        slideImageList.add(slide);
                        slideIds[slideCount++] = packageHasSlide.getSlideId();
                    }
                }
            }
            // Trims the array to the slides kept. Example: 5 rows with one missing slide and one
            // repeat give slideCount 3, so 5 slots become 3 and the ids match positions 0 to 2.
            slideIds = Arrays.copyOf(slideIds, slideCount);
            mSlideImageList = slideImageList;

            // startService only queues the request, so wait is cleared below before the service
            // has replaced this widget's controller.
            Intent transition = new Intent(getApplicationContext(), TransitionService.class);
            transition.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            transition.putExtra(TransitionService.SLIDE_LIST, slideIds);
            transition.setAction(TransitionService.ADD_TRANSITION_CONTROLLER);
            startService(transition);

            wait = false;
        }

        @Override
        public void onDestroy() {
            Log.d(LOG_TAG, "destroyed");
        }

        @Override
        public int getCount() {
            // Counts the slides served, not the rows of mSlideList, which may repeat a slide or
            // name one that is missing.
            return mSlideImageList.size();
        }

        @Override
        public RemoteViews getViewAt(int position) {

            RemoteViews slide;
            try {

                Log.d(LOG_TAG, "get view at " + position + " slideImageList: " + mSlideImageList);

                // If the list shrank between getCount and this call, get throws
                // IndexOutOfBoundsException, a RuntimeException, and the loading layout is
                // returned instead.
                slide = new SlideContainer().getSlideType(mContext, mSlideImageList.get(position));

            } catch(RuntimeException e) {
                e.printStackTrace();
                //Fall back to the loading layout
                slide = new RemoteViews(mContext.getPackageName(), R.layout.loading);
            }

            return slide;
        }

        @Override
        public RemoteViews getLoadingView() {
            Log.d(LOG_TAG, "get loading");
            // Shown by the host while getViewAt is still building the real view.
            return new RemoteViews(mContext.getPackageName(), R.layout.loading);
        }

        @Override
        public int getViewTypeCount() {
            return VIEW_TYPE_COUNT;
        }

        @Override
        public long getItemId(int position) {
            // Ids are just positions and are declared unstable, so after a reload the host does
            // not match old views to new ones by id.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }
    }
}
