package br.com.quadevo.mdm.libs.android.appbehavior.activities;

import android.graphics.drawable.Drawable;

import br.com.quadevo.mdm.libs.android.appbehavior.models.MDMApp;

/**
 * A row of the installed-apps list: the app's label and icon with its stored record.
 */
class AppItem {

    private final String label;
    private final Drawable icon;
    private final MDMApp app;

    /**
     * All fields are final and are set only here.
     */
    AppItem(String label, Drawable icon, MDMApp app) {
        this.label = label;
        this.icon = icon;
        this.app = app;
    }

    String getLabel() {
        return label;
    }

    Drawable getIcon() {
        return icon;
    }

    MDMApp getApp() {
        return app;
    }
}
