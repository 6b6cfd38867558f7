/*
 * Configuration activity for the large widget: hands the large package controller and large
 * provider classes to the shared setup.
 */
package com.lge.advertisementwidget.activities;

import com.lge.advertisementwidget.core.appwidget.WidgetLGProviderLarge;
import com.lge.advertisementwidget.core.appwidget.controller.PackageLargeController;

public class ConfigurationActivityLarge extends AbstractConfigurationActivity {
    public ConfigurationActivityLarge() {
        super(PackageLargeController.class, WidgetLGProviderLarge.class);
    }
 }
