package com.lge.advertisementwidget.enums;

/**
 * Identify the widget current size
 *
 *
 */
public enum WidgetSize {
    /**
     * Only two sizes exist; code switching on this has no other case to cover.
     */
    SMALL, LARGE
}
