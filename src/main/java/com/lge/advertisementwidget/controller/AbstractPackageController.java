/*
 * Supplies the remote views for a widget's slide collection and keeps that widget's transition
 * thread matched to the data. onGetViewFactory makes one factory per widget id. On each data
 * change the factory reloads the valid slide rows, drops missing or repeated slides, and publishes
 * the new list for getCount and getViewAt. It then sends the matching slide ids to
 * TransitionService, which replaces the widget's controller. The static wait flag is raised during
 * the reload so transition threads hold off advancing, and onDestroy cancels and unregisters the
 * widget's controller.
 */
package com.lge.advertisementwidget.controller;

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

abstract public class AbstractPackageController extends RemoteViewsService {

	private static final String LOG_TAG = AbstractPackageController.class.getSimpleName();
    private static final int VIEW_TYPE_COUNT = 4;
	
	private List<PackageHasSlide> mSlideList;
    private List<Slide> mSlideImageList;
	private SlideDAO mSlideDAO;
    private PackageDAO mPackageDao;
	private Context mContext;
	/**
	 * A static field is not copied per subclass, so every size shares this one flag, and
	 * TransitionController reads it as PackageControllerLarge.wait.
	 */
	public static boolean wait;

    protected AbstractPackageController(WidgetSize size) {
        mSlideDAO = new SlideDAO(size);
        mPackageDao = new PackageDAO(size);
        // The context comes from the application singleton, and the slide rows are loaded here so
        // the list exists before the first data change.
        mContext = WidgetApplication.getInstance().getApplicationContext();
        mSlideList = mPackageDao.getValidSlideIds();
        mSlideImageList = new CopyOnWriteArrayList<Slide>();
    }
	
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		// Each request builds a new factory bound to the widget id, or to INVALID_APPWIDGET_ID
		// when the extra is absent.
		int mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		
		return (new SlideFactory(mAppWidgetId));
	}
	
	private final class SlideFactory implements RemoteViewsFactory {

		private int mAppWidgetId;

		public SlideFactory(int mAppWidgetId) {
			this.mAppWidgetId = mAppWidgetId;
		}

		@Override
		public void onCreate() {
			Log.d(LOG_TAG, "created");
		}

		@Override
		public void onDataSetChanged() {
			TransitionController mTransitionController = TransitionService.transitionControllerMap
					.get(mAppWidgetId);

			// The reload runs when the widget has no controller yet or its controller is playing.
			// While a controller is paused, the old list and the old controller stay in place.
			if (mTransitionController == null || 
					(mTransitionController != null && !mTransitionController.isPaused())) {
				wait = true;
				mSlideList = mPackageDao.getValidSlideIds();
				long[] slideIds = new long[mSlideList.size()];
                CopyOnWriteArrayList<Slide> slideImageList = new CopyOnWriteArrayList<Slide>();
                slideImageList.clear();
				for (int i = 0; i < mSlideList.size(); i++) {
					PackageHasSlide packageHasSlide = mSlideList.get(i);
					Slide slide = mSlideDAO.getSlide(packageHasSlide.getSlideId());
                    if(slide != null) {
                        slide.setPackageId(packageHasSlide.getPackageId());
                        // Missing and repeated slides are left out of both the id list and the
                        // image list, so the two stay aligned.
                        if(!slideImageList.contains(slide)) {
                            // Ids go into the next free slot of the image list, so any unused
                            // entries are at the end. With five rows, one missing slide and one
                            // repeat (judged by Slide's equals), three ids are filled and copyOf
                            // below trims the array to length 3.
                            slideIds[slideImageList.size()] = packageHasSlide.getSlideId();
                            slideImageList.add(slide);
                        }
                    }
				}
                // The new list is built locally and assigned in one step, so the field never
                // points at a half-filled list.
                mSlideImageList = slideImageList;
				Intent intent = new Intent(getApplicationContext(), TransitionService.class);
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
				intent.putExtra(TransitionService.SLIDE_LIST, Arrays.copyOf(slideIds, slideImageList.size()));
				intent.setAction(TransitionService.ADD_TRANSITION_CONTROLLER);
				startService(intent);
				wait = false;
			}
		}

		@Override
		public void onDestroy() {
			TransitionController mTransitionController = TransitionService.transitionControllerMap
					.get(mAppWidgetId);
			if (mTransitionController != null) {
				mTransitionController.cancel();
				TransitionService.transitionControllerMap.remove(mAppWidgetId);
			}
			Log.d(LOG_TAG, "destroyed");
		}

		@Override
		public int getCount() {
			// One position per slide that is shown.
			return mSlideImageList.size();
		}

		@Override
		public RemoteViews getViewAt(int position) {
            RemoteViews rv;
            try {
                Log.d(LOG_TAG, "get view at " + position + " slideImageList: " + mSlideImageList);
                SlideContainer slideContainer = new SlideContainer();
                // A position past the end of the list throws IndexOutOfBoundsException, which the
                // catch turns into the loading layout.
                rv = slideContainer.getSlideType(mContext, mSlideImageList.get(position));

            } catch(RuntimeException e) {
                e.printStackTrace();
                rv = new RemoteViews(mContext.getPackageName(), R.layout.loading);
            }
            return rv;
		}

		@Override
		public RemoteViews getLoadingView() {
			Log.d(LOG_TAG, "get loading");
			// With no slides, get(0) throws and the catch in getViewAt returns the loading layout.
			return getViewAt(0);
		}

		@Override
		public int getViewTypeCount() {
            return VIEW_TYPE_COUNT;
		}

		@Override
		public long getItemId(int position) {
            return position;
		}

		@Override
		public boolean hasStableIds() {
            // Ids are plain positions, which refer to different slides whenever the list is
            // rebuilt.
            return false;
		}

	}

}
