/*
 * Holds one shared date-time formatter for the pattern year-month-day hour:minute:second, in the
 * default locale.
 */
package com.lge.advertisementwidget.util;

import java.text.SimpleDateFormat;

public class DateFormattingUtils {

    public static final String TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
    public static SimpleDateFormat dateFormatter = new SimpleDateFormat(TIME_PATTERN);

}
