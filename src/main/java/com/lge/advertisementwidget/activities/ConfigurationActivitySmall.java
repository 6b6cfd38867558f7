package com.lge.advertisementwidget.activities;

import com.lge.advertisementwidget.controller.PackageControllerSmall;
import com.lge.advertisementwidget.core.appwidget.WidgetLGProviderSmall;

/**
 * Small-size configuration, paired with the small slide service and provider.
 */
public class ConfigurationActivitySmall extends AbstractConfigurationActivity {
    public ConfigurationActivitySmall() {
        super(PackageControllerSmall.class, WidgetLGProviderSmall.class);
    }
 }
