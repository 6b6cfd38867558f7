/*
 * Configuration screen for a newly placed widget that does its work without showing any UI.
 * onCreate copies two saved on/off flags back into the live preference keys, then
 * prepareToLaunchWidget builds the widget views through the provider class and returns the widget
 * id to the host before the activity closes. onActivityResult takes a second path: it records a
 * terms answer and then runs the same setup. Subclasses choose only which controller and provider
 * classes that setup receives.
 */
package com.lge.advertisementwidget.activities;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.lge.advertisementwidget.core.appwidget.AbstractWidgetLGProvider;
import com.lge.advertisementwidget.core.appwidget.WidgetLGProviderLarge;
import com.lge.advertisementwidget.core.appwidget.controller.AbstractPackageController;
import com.lge.advertisementwidget.core.appwidget.controller.PackageLargeController;
import com.lge.push.util.PermissionsUtils;

abstract public class AbstractConfigurationActivity extends Activity {

	private static final int REQUEST_TERMS_CODE = 45132;
    /**
     * The constructor always replaces these initial values, because it runs after the field
     * initializers and is the only constructor a subclass can call.
     */
    private Class<? extends AbstractPackageController> mPackageController = PackageLargeController.class;
    private Class<? extends AbstractWidgetLGProvider> mProvider = WidgetLGProviderLarge.class;

    protected AbstractConfigurationActivity(Class<? extends AbstractPackageController> packageController,
                                            Class<? extends AbstractWidgetLGProvider> provider) {
        mPackageController = packageController;
        mProvider = provider;
    }

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences systemPreferences = getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor systemEditor = systemPreferences.edit();

        // Both flags default to true when nothing was saved earlier, so a first run starts with
        // both on.
        Boolean lastReceiveBannerValue = systemPreferences.getBoolean("LAST_BANNER_ENABLED", true);
        System.out.println("Last receive banner value: " + lastReceiveBannerValue);
        systemEditor.putBoolean("BANNER_ENABLED", lastReceiveBannerValue);

        Boolean lastReceivePushValue = systemPreferences.getBoolean("last_enable_notifications_prefs_key", true);
        System.out.println("Last receive banner value: " + lastReceivePushValue);
        systemEditor.putBoolean("enable_notifications_prefs_key", lastReceivePushValue);

        // apply changes the in-memory preferences at once and writes to disk later, so any read of
        // these preferences during the setup below already sees the restored flags.
        systemEditor.apply();
        prepareToLaunchWidget();
        // finish is called inside onCreate, so the activity closes as soon as setup returns.
        finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		PermissionsUtils.checkPermissions(this, false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Context context = getApplicationContext();

		// Only an OK result for this request code records the answer and sets up the widget. Any
		// other result just closes the activity without setting a result.
		if (requestCode == REQUEST_TERMS_CODE && resultCode == Activity.RESULT_OK) {
            SharedPreferences sharedPreferences = getSharedPreferences(
                    context.getPackageName(), Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("FLURRY_ENABLED", data.getBooleanExtra("FLURRY", false));
            editor.putBoolean("TERMS_ACCEPTED", true);
            Log.e("onActivityResult", "<> Result: TRUE");
			editor.apply();
            prepareToLaunchWidget();
            finish();
		} else {
             finish();
		}
	}

    private void prepareToLaunchWidget() {
        Context context = getApplicationContext();
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // With no extras, no views are configured and no result is set, so the host keeps the
        // activity's default result.
        if (null != extras) {
            // A launch without the id extra yields INVALID_APPWIDGET_ID, which is still passed to
            // the configuration call and returned.
            int widgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            AbstractWidgetLGProvider.configureRemoteViews(context, widgetId, mPackageController, mProvider);

            // Make sure we pass back the original appWidgetId
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            setResult(RESULT_OK, resultValue);
        }
    }
}
