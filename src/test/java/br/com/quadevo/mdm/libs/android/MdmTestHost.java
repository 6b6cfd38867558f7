package br.com.quadevo.mdm.libs.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lge.advertisementwidget.Waits;

import br.com.quadevo.mdm.libs.android.core.UserStorage;
import br.com.quadevo.mdm.libs.android.core.models.MDMEndpoints;
import br.com.quadevo.mdm.libs.android.core.models.MDMUser;
import br.com.quadevo.mdm.libs.android.core.receivers.QueueReceiver;

import java.lang.reflect.Field;
import java.util.Date;

import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The host app's part in the tests: the started user (advertising id "ad1", the built-in
 * endpoints, which the lge.server setting points at the stand-in), the Wi-Fi state, and waits.
 */
public final class MdmTestHost {

    private MdmTestHost() {
    }

    public static void saveUser(Context context) {
        MDMUser user = new MDMUser();
        user.setAppId("demo");
        user.setEuid("e1");
        user.setAdvertisingId("ad1");
        user.setStarted(true);
        user.setStartedDate(new Date());
        user.setStartedSdkVersion("1.0");
        user.setStartedAppVersion("1.0");
        user.setEndpoints(new MDMEndpoints());
        UserStorage.saveUser(user, context);
    }

    public static void setWifi(Context context, boolean connected) {
        // Wi-Fi is reported as available in both states, so only the connected state tells the two
        // apart.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        // The info is stored per network type, so a later call replaces the earlier Wi-Fi state.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
    }

    /** A queue pass holds QueueReceiver's lock until it ends; a lock never released fails here. */
    public static void awaitQueueReleased() throws Exception {
        // The field is static and private, so it is read by reflection with a null target;
        // renaming it breaks every test's setup.
        Field running = QueueReceiver.class.getDeclaredField("syncRunning");
        running.setAccessible(true);
        Waits.until("the queue lock", () -> !((Boolean) running.get(null)));
    }
}
