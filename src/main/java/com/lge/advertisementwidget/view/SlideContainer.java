/*
 * Turns a slide into the RemoteViews that the widget shows. getSlideType picks one of four layouts
 * from the slide type. Each layout builder fills its image slots from the slide's banner list in a
 * fixed order, with slot n taking banner n. setImageBanner then sets each slot's bitmap, the play
 * overlay and a click fill-in intent carrying the banner, slide and package ids.
 */
package com.lge.advertisementwidget.view;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.lge.advertisementwidget.R;
import com.lge.advertisementwidget.enums.BannerType;
import com.lge.advertisementwidget.model.Banner;
import com.lge.advertisementwidget.model.Slide;

public class SlideContainer {
	/**
	 * Extra keys of each banner's click fill-in intent; whatever reads the click must use these
	 * same names.
	 */
	public final static String BANNER_ID = "BANNER_ID";
	public final static String SLIDE_ID = "SLIDE_ID";
    public final static String PACKAGE_ID = "PACKAGE_ID";




	/**
	 * Returns null when the slide type matches none of the four cases, since the switch has no
	 * default.
	 */
	public RemoteViews getSlideType(Context context, Slide currentSlide) {
		RemoteViews rv = null;
		switch (currentSlide.getSlideType()) {
			case ONE_IMAGE:
				rv = getOneBannerSlide(context, currentSlide);
				break;

			case TWO_IMAGES:
				rv = getTwoBannerSlide(context, currentSlide);
				break;

			case THREE_IMAGES:
				rv = getThreeBannerSlide(context, currentSlide);
				break;

			case FOUR_IMAGES:
				rv = getFourBannerSlide(context, currentSlide);
				break;
		}

		return rv;
	}




	private RemoteViews getOneBannerSlide(Context context, Slide currentSlide) {
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_layout_one);
		setImageBanner(currentSlide, rv, R.id.widget_layout_one_iv_center, 0);

		return rv;
	}

	private RemoteViews getTwoBannerSlide(Context context, Slide currentSlide) {
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_layout_two);
		setImageBanner(currentSlide, rv, R.id.widget_layout_two_iv_left, 0);
		setImageBanner(currentSlide, rv, R.id.widget_layout_two_iv_right, 1);

		return rv;
	}

	private RemoteViews getThreeBannerSlide(Context context, Slide currentSlide) {
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_layout_three);
		setImageBanner(currentSlide, rv, R.id.widget_layout_three_iv_left, 0);
		setImageBanner(currentSlide, rv, R.id.widget_layout_three_iv_top_right, 1);
		setImageBanner(currentSlide, rv, R.id.widget_layout_three_iv_down_right, 2);

		return rv;
	}

	private RemoteViews getFourBannerSlide(Context context, Slide currentSlide) {
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_layout_four);
		setImageBanner(currentSlide, rv, R.id.widget_layout_four_iv_top_left, 0);
		setImageBanner(currentSlide, rv, R.id.widget_layout_four_iv_top_right, 1);
		setImageBanner(currentSlide, rv, R.id.widget_layout_four_iv_down_left, 2);
		setImageBanner(currentSlide, rv, R.id.widget_layout_four_iv_down_right, 3);

		return rv;
	}


	private void setImageBanner(Slide currentSlide, RemoteViews rv, int resourceImageView, int bannerPositionSlide) {
		// The position must be below the banner list size, so a four-image slide needs at least
		// four banners, or get throws IndexOutOfBoundsException.
		Banner currentBanner = currentSlide.getBannersList().get(bannerPositionSlide);
		// The play overlay is one view for the whole layout, so each slot overwrites its
		// visibility and the last slot wins; in a two-image slide with a video at 0 and an image
		// at 1, it ends GONE.
		if (currentBanner.getType() == BannerType.VIDEO.getValue()) {
            rv.setViewVisibility(R.id.layout_play, View.VISIBLE);
        } else {
            rv.setViewVisibility(R.id.layout_play, View.GONE);
        }
        rv.setImageViewBitmap(resourceImageView, currentBanner.getBitmap());
		rv.setOnClickFillInIntent(resourceImageView, buildBannerPendingIntent(currentBanner, currentSlide));
	}


	private Intent buildBannerPendingIntent(Banner currentBanner, Slide currentSlide) {
		Intent fillIntent = new Intent();
        fillIntent.putExtra(BANNER_ID, currentBanner.getServerId());
        fillIntent.putExtra(SLIDE_ID, currentSlide.getServerId());
        fillIntent.putExtra(PACKAGE_ID, currentSlide.getPackageId());

        // A fixed action that the click handler can match on, alongside the three extras.
        fillIntent.setAction("BANNER_ACTION");

		return  fillIntent;
	}




}
