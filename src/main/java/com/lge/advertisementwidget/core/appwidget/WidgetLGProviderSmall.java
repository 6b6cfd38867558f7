/*
 * Small widget variant: hands its own class and the small package controller to the shared base
 * provider and supplies the small layout.
 */
package com.lge.advertisementwidget.core.appwidget;

import com.lge.advertisementwidget.R;
import com.lge.advertisementwidget.core.appwidget.controller.PackageSmallController;

public class WidgetLGProviderSmall extends AbstractWidgetLGProvider {

    public WidgetLGProviderSmall() {
        super(WidgetLGProviderSmall.class, PackageSmallController.class);
    }

    @Override
    public int getWidgetLayout() {
        return R.layout.widget_main_small;
    }

}
