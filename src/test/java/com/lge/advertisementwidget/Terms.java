package com.lge.advertisementwidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.lge.advertisementwidget.activities.CheckPermissionsActivity;

import org.robolectric.Robolectric;

/**
 * The terms stay in force in the tests too: a test that needs them accepted accepts them as a
 * user does, with the terms screen's Agree button.
 */
public final class Terms {

    private Terms() {
    }

    /**
     * FreshProcess clears the acceptance after each test, so every test that needs the terms calls
     * this again. The idle delivers the Agree result before the caller continues.
     */
    public static void accept() {
        Activity screen = Robolectric.buildActivity(CheckPermissionsActivity.class).setup().get();
        screen.findViewById(R.id.bt_agree).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
