/*
 * Configuration activity for the small widget: hands the small package controller and small
 * provider classes to the shared setup.
 */
package com.lge.advertisementwidget.activities;

import com.lge.advertisementwidget.core.appwidget.WidgetLGProviderSmall;
import com.lge.advertisementwidget.core.appwidget.controller.PackageSmallController;

public class ConfigurationActivitySmall extends AbstractConfigurationActivity {
    public ConfigurationActivitySmall() {
        super(PackageSmallController.class, WidgetLGProviderSmall.class);
    }
 }
