/*
 * Slide view service for the small widget, reading package and slide data of size SMALL.
 */
package com.lge.advertisementwidget.controller;

import com.lge.advertisementwidget.enums.WidgetSize;

public class PackageControllerSmall extends AbstractPackageController {

    public PackageControllerSmall() {
        super(WidgetSize.SMALL);
    }
}
