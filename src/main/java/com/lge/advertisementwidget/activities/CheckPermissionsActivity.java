/*
 * Runs the terms-and-conditions screen inherited from the library activity and adds checks around
 * it. On creation it asks the system for every permission that PermissionsUtils reports as not yet
 * granted. If the package-named preference file has no notification counter yet, it sets that
 * counter to 0. On each resume, once "TERMS_ACCEPTED" is stored as true, the agree and disagree
 * buttons are hidden so the terms can only be read.
 */
package com.lge.advertisementwidget.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import br.ufc.great.termsandconditionslib.activities.TermsAndConditionsActivity;

import com.lge.advertisementwidget.R;
import com.lge.advertisementwidget.core.appwidget.AbstractWidgetLGProvider;
import com.lge.push.util.PermissionsUtils;

public class CheckPermissionsActivity extends TermsAndConditionsActivity  {

    /**
     * Request code passed with the permission request, so the answer can be matched to it.
     */
    private static final int MY_PERMISSIONS_REQUEST = 100;

    private Button acceptButton;
    private Button declineButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.e(this.getClass().getSimpleName(), "CheckPermissionsActivity - onCreate");

        checkPermissions();

        acceptButton = (Button) findViewById(R.id.bt_agree);
        declineButton = (Button) findViewById(R.id.bt_disagree);

        // Only seeds the counter when the key is absent, so an existing count is never reset to 0
        // by opening this screen.
        SharedPreferences preferences = this.getSharedPreferences(getPackageName(), Activity.MODE_PRIVATE);
        if(!preferences.contains("new_notification_key")){
            Log.d(this.getClass().getSimpleName(),"=> onCreate - updateNewNotificationNumber - Count: 0");
            AbstractWidgetLGProvider.updateNewNotificationNumber(this, 0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Defaults to false, so both buttons stay visible until acceptance has been stored in the
        // package-named file.
        boolean agreed = this.getSharedPreferences(getPackageName(), Activity.MODE_PRIVATE).getBoolean("TERMS_ACCEPTED", false);


        if (agreed) {
            acceptButton.setVisibility(View.GONE);
            declineButton.setVisibility(View.GONE);
        }
    }


    private void checkPermissions() {
        // Only the permissions still missing are requested; when all are granted no system dialog
        // appears.
        if (!PermissionsUtils.allPermissionsIsAccept(this)) {
            ActivityCompat.requestPermissions(this,
                    PermissionsUtils.getNotAcceptPermissions(this),
                    MY_PERMISSIONS_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }
}
