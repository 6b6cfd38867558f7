/*
 * Large widget variant: hands its own class and the large package controller to the shared base
 * provider and supplies the large layout.
 */
package com.lge.advertisementwidget.core.appwidget;

import com.lge.advertisementwidget.R;
import com.lge.advertisementwidget.core.appwidget.controller.PackageLargeController;

public class WidgetLGProviderLarge extends AbstractWidgetLGProvider {

    public WidgetLGProviderLarge() {
        super(WidgetLGProviderLarge.class, PackageLargeController.class);
    }

    @Override
    public int getWidgetLayout() {
        return R.layout.widget_main_large;
    }

}
