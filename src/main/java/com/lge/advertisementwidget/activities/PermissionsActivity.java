/*
 * Shows a screen with two buttons and tells the caller which one was pressed. Both buttons finish
 * with RESULT_OK, so the caller must tell them apart by the result intent's action:
 * PERMISSION_CONTINUE_ACTION for bt_ok and PERMISSION_SKIP_ACTION for bt_cancel.
 */
package com.lge.advertisementwidget.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.lge.advertisementwidget.R;

public class PermissionsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so the layout is inflated with
        // it.
        setTheme(R.style.Theme_AppCompat_Light_NoActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions);

        Button bt_ok = (Button) findViewById(R.id.bt_ok);
        bt_ok.setOnClickListener(view -> {
            Intent resultIntent = new Intent();
            resultIntent.setAction("PERMISSION_CONTINUE_ACTION");
            setResult(AppCompatActivity.RESULT_OK, resultIntent);
            finish();
        });

        Button bt_cancel = (Button) findViewById(R.id.bt_cancel);
        bt_cancel.setOnClickListener(view -> {
            Intent resultIntent = new Intent();
            resultIntent.setAction("PERMISSION_SKIP_ACTION");
            setResult(AppCompatActivity.RESULT_OK, resultIntent);
            finish();
        });
    }
}
