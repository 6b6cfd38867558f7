package com.lge.push.core;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric makes an instance of every manifest receiver before the Application's onCreate,
 * which a device never does; PushClickReceiver's action is made from the started app. This gives
 * it the value the started app gives it, without asking for the app.
 */
@Implements(value = PushClickReceiver.class, isInAndroidSdk = false)
public class ShadowPushClickReceiver extends ShadowBroadcastReceiver {

    /**
     * This replaces PushClickReceiver's whole static initializer, so any other static field it
     * would set keeps its Java default.
     */
    @Implementation
    protected static void __staticInitializer__() {
        ReflectionHelpers.setStaticField(PushClickReceiver.class, "PUSH_CLICK_ACTION",
                "com.lge.advertisementwidget.PUSH_CLICK_ACTION");
    }
}
