/*
 * Serves small-widget slides by binding the shared slide factory to WidgetSize.SMALL.
 */
package com.lge.advertisementwidget.core.appwidget.controller;

import com.lge.advertisementwidget.enums.WidgetSize;

public class PackageSmallController extends AbstractPackageController {

    public PackageSmallController() {
        super(WidgetSize.SMALL);
    }
}
