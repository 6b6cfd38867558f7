/*
 * Slide view service for the large widget, reading package and slide data of size LARGE.
 */
package com.lge.advertisementwidget.controller;

import com.lge.advertisementwidget.enums.WidgetSize;

public class PackageControllerLarge extends AbstractPackageController {

    public PackageControllerLarge() {
        super(WidgetSize.LARGE);
    }
}
