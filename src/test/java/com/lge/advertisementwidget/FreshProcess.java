/*
 * Wraps each test in a Statement whose finally block calls reset, so the fields in STATIC_FIELDS
 * are reset whether the test passes or throws. reset looks each field up by name and skips classes
 * or fields that are not present, as well as final or non-static fields. It then sets booleans to
 * false and ints to -1, empties the collection of an entry with a third element, and nulls other
 * references. Entries are handled in table order.
 */
package com.lge.advertisementwidget;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Robolectric gives every test a new Application but keeps the static state of the app's classes.
 * After each test this rule clears the process-wide singletons and caches, so the next test starts
 * as a new process would. Use it in every Robolectric test: {@code @Rule public FreshProcess
 * process = new FreshProcess();} A list that its class fills at loading is cleared, not dropped.
 */
public class FreshProcess implements TestRule {

    /**
     * Each entry is a class name, a field name and, optionally, a third element that marks a
     * collection to empty in place instead of nulling; the application instances come last.
     */
    private static final String[][] STATIC_FIELDS = {
            {"com.lge.advertisementwidget.database.WidgetDatabase", "sWidgetDataBase"},
            {"com.lge.advertisementwidget.manager.FileManager", "sInstance"},
            {"com.lge.advertisementwidget.core.manager.FileManager", "sInstance"},
            {"com.lge.advertisementwidget.core.appwidget.AbstractWidgetLGProvider", "sWidgetIds"},
            {"com.lge.advertisementwidget.core.appwidget.AbstractWidgetLGProvider", "sVideoRunning"},
            {"com.lge.advertisementwidget.core.appwidget.AbstractWidgetLGProvider", "sCurrentWidgetId"},
            {"com.lge.advertisementwidget.core.appwidget.controller.TransitionService", "transitionControllerMap"},
            {"com.lge.advertisementwidget.core.appwidget.controller.alternative.TransitionJobService", "controllers"},
            {"com.lge.advertisementwidget.core.appwidget.controller.AbstractPackageController", "wait"},
            {"com.lge.advertisementwidget.core.fcm.PackageFcmJobService", "packageDatabase"},
            {"com.lge.advertisementwidget.service.WidgetService", "mDownloadPackageTask"},
            {"com.lge.advertisementwidget.service.WidgetService", "mEnablerTask"},
            {"com.lge.advertisementwidget.service.WidgetService", "mRegisterTask"},
            {"com.lge.gcm.client.core.GCMRegister", "sPrefs"},
            {"com.lge.push.util.UserInformation", "sPrefs"},
            {"com.lge.push.util.PermissionsUtils", "sAlertDialog"},
            {"com.lge.push.manager.FileManager", "sInstance"},
            {"com.lge.push.activities.PushActivity", "sPrefs"},
            {"com.lge.push.core.PushController", "mController"},
            {"com.lge.push.core.PushController", "mMessageHash"},
            {"com.lge.push.core.PushService", "mController"},
            {"com.lge.push.core.PushService", "mFileMessages"},
            {"com.lge.push.core.PushService", "sMessages", "clear"},
            {"android.support.v4.content.LocalBroadcastManager", "mInstance"},
            {"androidx.localbroadcastmanager.content.LocalBroadcastManager", "mInstance"},
            {"br.ufc.great.termsandconditionslib.utils.SharedPreferencesUtil", "sPrefs"},
            {"br.ufc.great.termsandconditionslib.utils.SharedPreferencesUtil", "sPrefsUtil"},
            // last: the static initialisers of the classes above may still ask them for the context
            {"com.lge.push.application.PusherApplication", "sInstance"},
            {"com.lge.advertisementwidget.application.WidgetApplication", "sInstance"},
    };

    @Override
    public Statement apply(final Statement base, Description description) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                try {
                    base.evaluate();
                } finally {
                    // Inside finally, so a failing test still leaves the statics reset for the
                    // next one.
                    reset();
                }
            }
        };
    }

    private static void reset() throws IllegalAccessException {
        for (String[] entry : STATIC_FIELDS) {
            Field field;
            try {
                // Loading with initialize set to false means the lookup itself does not run the
                // class's static initialiser.
                field = Class.forName(entry[0], false, FreshProcess.class.getClassLoader())
                        .getDeclaredField(entry[1]);
            } catch (ClassNotFoundException | NoSuchFieldException e) {
                // A class or field that is not present is skipped, so the table may name classes
                // that this test's classpath lacks.
                continue;
            }
            // Final static fields cannot be set through reflection, and instance fields have no
            // null target, so both are left alone.
            if (!Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) {
                continue;
            }
            field.setAccessible(true);
            Class<?> type = field.getType();
            if (type == boolean.class) {
                field.setBoolean(null, false);
            } else if (type == int.class) {
                // An int such as sCurrentWidgetId becomes -1, not 0.
                field.setInt(null, -1);
            } else if (entry.length > 2) {
                ((java.util.Collection<?>) field.get(null)).clear();
            } else if (!type.isPrimitive()) {
                // Primitives other than boolean and int, such as long, are left as they are.
                field.set(null, null);
            }
        }
    }
}
