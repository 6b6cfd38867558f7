/*
 * Checks that the user, queue and location-snapshot models come back from JSON with the same dates
 * and values. Each model is serialized with toJson, reparsed into a fresh JSONObject and rebuilt.
 * Only what survives plain JSON text is therefore compared.
 */
package br.com.quadevo.mdm.libs.android.core;

import static org.junit.Assert.assertEquals;

import br.com.quadevo.mdm.libs.android.core.models.MDMEndpoints;
import br.com.quadevo.mdm.libs.android.core.models.MDMNewQueue;
import br.com.quadevo.mdm.libs.android.core.models.MDMOptIn;
import br.com.quadevo.mdm.libs.android.core.models.MDMQueueData;
import br.com.quadevo.mdm.libs.android.core.models.MDMUser;
import br.com.quadevo.mdm.libs.android.geobehavior.models.MDMSnapshot;

import com.lge.advertisementwidget.FreshProcess;
import com.lge.advertisementwidget.util.ServerSetting;

import java.util.Date;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModelJsonTest {

    @Rule
    public FreshProcess process = new FreshProcess();

    /**
     * Both dates carry milliseconds (123 and 456), so a format that dropped them would fail the
     * equality checks.
     */
    private static final Date DATE = new Date(1700000000123L);
    private static final Date OTHER_DATE = new Date(1700000999456L);

    @Test
    public void modelsSurviveAJsonRoundTripWithTheirDates() throws Exception {
        MDMUser user = new MDMUser();
        user.setAppId("demo");
        user.setEuid("e1");
        user.setAdvertisingId("ad1");
        user.setStarted(true);
        user.setStartedDate(DATE);
        user.setStartedSdkVersion("1.0");
        user.setStartedAppVersion("2.0");
        // Endpoints are read with the shared Gson from a one-URL JSON document, giving a geo live
        // URL to look up after the round trip.
        user.setEndpoints(JsonMapper.getGson().fromJson(
                "{\"geo\":{\"live\":\"https://geo.example/live\"}}", MDMEndpoints.class));
        MDMUser userCopy = new MDMUser(new JSONObject(user.toJson().toString()));
        assertEquals(DATE, userCopy.getStartedDate());
        assertEquals("ad1", userCopy.getAdvertisingId());
        // getUrlByAlias is expected to return the stored URL passed through ServerSetting.apply,
        // not the raw text.
        assertEquals(ServerSetting.apply("https://geo.example/live"),
                userCopy.getEndpoints().getUrlByAlias(MDMEndpoints.GEO_LIVE, RuntimeEnvironment.getApplication()));

        MDMNewQueue queue = new MDMNewQueue();
        // The later-dated item is added first, yet after the round trip the DATE item sits at
        // index 0.
        queue.addData(new MDMQueueData(OTHER_DATE, "{\"b\":2}", MDMEndpoints.GEO_LIVE, "PUT"));
        queue.addData(new MDMQueueData(DATE, "{\"a\":1}", MDMEndpoints.GEO_BEHAVIOR, "POST"));
        queue.setDateLastTry(OTHER_DATE);
        MDMNewQueue queueCopy = new MDMNewQueue();
        queueCopy.fromJson(new JSONObject(queue.toJson().toString()));
        assertEquals(OTHER_DATE, queueCopy.getDateLastTry());
        assertEquals(DATE, queueCopy.getData().get(0).getDate());
        assertEquals("{\"a\":1}", queueCopy.getData().get(0).getJson());
        // Ids survive the round trip: the copy's second item keeps the original second item's id.
        assertEquals(queue.getData().get(1).getId(), queueCopy.getData().get(1).getId());

        // Dates inside the raw JSON are written with JsonMapper's own format, so the snapshot can
        // parse them.
        String location = "{\"dateTime\":\"" + JsonMapper.getDateFormat().format(DATE) + "\",\"latitude\":-3.7,"
                + "\"longitude\":-38.5,\"altitude\":10,\"accuracy\":5,\"speed\":0}";
        JSONObject snapshotJson = new JSONObject("{\"isStarted\":true,\"dateStart\":\""
                + JsonMapper.getDateFormat().format(DATE) + "\",\"geoLatest\":{\"location\":" + location
                + ",\"visitStart\":\"" + JsonMapper.getDateFormat().format(OTHER_DATE) + "\"},"
                + "\"geoHistory\":[{\"location\":" + location + "}]}");
        // Gson.toJson returns a String, so locationOptIn is stored as a JSON string that holds an
        // object, not as a nested object.
        snapshotJson.put("locationOptIn", JsonMapper.getGson().toJson(new MDMOptIn(true, OTHER_DATE)));
        MDMSnapshot snapshot = new MDMSnapshot(snapshotJson);
        MDMSnapshot snapshotCopy = new MDMSnapshot(new JSONObject(snapshot.toJson().toString()));
        assertEquals(DATE, snapshotCopy.getDateStart());
        assertEquals(OTHER_DATE, snapshotCopy.getGeoLatest().getVisitStart());
        assertEquals(DATE, snapshotCopy.getGeoHistory()[0].getLocation().getDateTime());
        // Serializing the copy yields exactly the original's text, so no field is lost or
        // reformatted across the round trip.
        assertEquals(snapshot.toJson().toString(), snapshotCopy.toJson().toString());
    }
}
