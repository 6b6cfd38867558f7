package com.lge.advertisementwidget.activities;

import com.lge.advertisementwidget.controller.PackageControllerLarge;
import com.lge.advertisementwidget.core.appwidget.WidgetLGProviderLarge;

/**
 * Large-size configuration, paired with the large slide service and provider.
 */
public class ConfigurationActivityLarge extends AbstractConfigurationActivity {
    public ConfigurationActivityLarge() {
        super(PackageControllerLarge.class, WidgetLGProviderLarge.class);
    }
 }
