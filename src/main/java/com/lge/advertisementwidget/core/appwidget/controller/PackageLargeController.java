/*
 * Serves large-widget slides by binding the shared slide factory to WidgetSize.LARGE.
 */
package com.lge.advertisementwidget.core.appwidget.controller;

import com.lge.advertisementwidget.enums.WidgetSize;

public class PackageLargeController extends AbstractPackageController {

    public PackageLargeController() {
        super(WidgetSize.LARGE);
    }
}
