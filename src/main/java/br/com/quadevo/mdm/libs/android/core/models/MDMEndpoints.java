/*
 * Maps endpoint aliases to URLs, using values from a configuration whose fields carry Gson
 * SerializedName keys when present and fixed default URLs otherwise. The top-level object holds
 * one nested section per area, each with string fields; every section getter returns a fresh empty
 * section when the configured one is null, so a missing section behaves like one whose fields are
 * all null. Each URL getter passes a configured value through UrlResolver.resolve with the
 * caller's Context, while defaults are returned as written without resolving. getUrlByAlias is the
 * single dispatch point that turns an alias constant into the matching getter call.
 */
package br.com.quadevo.mdm.libs.android.core.models;

import android.content.Context;

import br.com.quadevo.mdm.libs.android.core.utils.UrlResolver;

import com.google.gson.annotations.SerializedName;

public class MDMEndpoints {

    /**
     * These aliases are the only strings getUrlByAlias recognises; they are not the JSON keys,
     * which are the nested names in the SerializedName annotations, for example appInitialize
     * selects the initialize field inside the app section.
     */
    public static final String APP_INITIALIZE = "appInitialize";
    public static final String APP_INSTALLED = "appInstalled";
    public static final String APP_OPT_IN = "appOptIn";
    public static final String DATA_BEHAVIOR = "dataBehavior";
    public static final String DEVICE_INITIALIZE = "deviceInitialize";
    public static final String DEVICE_BEHAVIOR = "deviceBehavior";
    public static final String GEO_INITIALIZE = "geoInitialize";
    public static final String GEO_BEHAVIOR = "geoBehavior";
    public static final String GEO_LIVE = "geoLive";
    public static final String GEO_OPT_IN = "geoOptIn";
    public static final String CONFIG = "config";
    public static final String AD_CLUSTERS = "adClusters";
    public static final String GRAYLOG_GELF = "graylogGelf";
    public static final String NOTIFICATION_TOKEN = "notificationToken";
    public static final String NOTIFICATION_DELIVER = "notificationDeliver";
    public static final String NOTIFICATION_OPEN = "notificationOpen";
    public static final String NOTIFICATION_INTERACTION = "notificationInteraction";
    public static final String NOTIFICATION_INBOX_STATUS = "notificationInboxStatus";
    public static final String NOTIFICATION_INBOX_SHARE = "notificationInboxShare";
    public static final String NOTIFICATION_INBOX_DELETE = "notificationInboxDelete";
    public static final String NOTIFICATION_INAPP_SINGLE = "notificationInAppSingle";
    public static final String NOTIFICATION_INAPP_MULTIPLE = "notificationInAppMultiple";
    public static final String NOTIFICATION_INAPP_TEXT = "notificationInAppText";
    public static final String NOTIFICATION_OPT_IN = "notificationOptIn";

    /**
     * All eight sections start null and are filled in only when the configuration supplies them;
     * code should go through the getters, which never return null.
     */
    @SerializedName("ad")
    private Ad ad = null;

    @SerializedName("app")
    private App app = null;

    @SerializedName("config")
    private Config config = null;

    @SerializedName("device")
    private Device device = null;

    @SerializedName("data")
    private Data data = null;

    @SerializedName("geo")
    private Geo geo = null;

    @SerializedName("graylog")
    private Graylog graylog = null;

    @SerializedName("notification")
    private Notification notification = null;

    /**
     * Each nested section is a non-static inner class, so every instance is tied to an enclosing
     * MDMEndpoints, which is what lets the section getters build empty ones with a plain new.
     */
    public class Ad {

        @SerializedName("clusters")
        private String clusters = null;

        /**
         * Any non-null clusters value is resolved; only a null value falls back to the default.
         */
        public String getClusters(Context context) {
            return clusters != null ? UrlResolver.resolve(context, clusters) : "https://ad.endpoints.example/clusters";
        }

    }

    /**
     * Holds three independent URLs; a configuration may set any subset and the rest fall back one
     * by one.
     */
    public class App {

        @SerializedName("initialize")
        private String initialize = null;

        @SerializedName("installed")
        private String installed = null;

        @SerializedName("optIn")
        private String optIn = null;

        /**
         * A present initialize value is resolved with the Context; with the app section missing,
         * getApp supplies an empty App and this returns the init default.
         */
        public String getInitialize(Context context) {
            return initialize != null ? UrlResolver.resolve(context, initialize) : "https://app.endpoints.example/init";
        }

        public String getInstalled(Context context) {
            return installed != null ?  UrlResolver.resolve(context, installed) : "https://app.endpoints.example/installed";
        }

        public String getOptIn(Context context) {
            return optIn != null ?  UrlResolver.resolve(context, optIn) : "https://app.endpoints.example/optin";
        }

    }

    /**
     * The section and its only field share the key config, so the JSON nests config inside config.
     */
    public class Config {

        @SerializedName("config")
        private String config = null;

        public String getConfig(Context context) {
            return config != null ?  UrlResolver.resolve(context, config) : "https://config.endpoints.example/";
        }

    }

    public class Data {

        @SerializedName("behavior")
        private String behavior = null;

        public String getBehavior(Context context) {
            return behavior != null ? UrlResolver.resolve(context, behavior) : "https://data.endpoints.example/behavior";
        }

    }

    /**
     * Device and Geo use the same initialize and behavior keys, but as separate classes each
     * section's values are independent.
     */
    public class Device {

        @SerializedName("initialize")
        private String initialize = null;

        @SerializedName("behavior")
        private String behavior = null;

        /**
         * Each getter checks only its own field, so a device section with just behavior set
         * resolves behavior and returns the default for initialize.
         */
        public String getInitialize(Context context) {
            return initialize != null ? UrlResolver.resolve(context, initialize) : "https://device.endpoints.example/init";
        }

        public String getBehavior(Context context) {
            return behavior != null ? UrlResolver.resolve(context, behavior) : "https://device.endpoints.example/behavior";
        }

    }

    /**
     * Geo adds live and optIn to the initialize and behavior pair; the four fall back
     * independently.
     */
    public class Geo {

        @SerializedName("initialize")
        private String initialize = null;

        @SerializedName("behavior")
        private String behavior = null;

        @SerializedName("live")
        private String live = null;

        @SerializedName("optIn")
        private String optIn = null;

        public String getInitialize(Context context) {
            return initialize != null ? UrlResolver.resolve(context, initialize) : "https://geo.endpoints.example/init";
        }

        public String getBehavior(Context context) {
            return behavior != null ? UrlResolver.resolve(context, behavior) : "https://geo.endpoints.example/behavior";
        }

        public String getLive(Context context) {
            return live != null ? UrlResolver.resolve(context, live) : "https://geo.endpoints.example/live";
        }

        public String getOptIn(Context context) {
            return optIn != null ? UrlResolver.resolve(context, optIn) : "https://geo.endpoints.example/optin";
        }

    }

    /**
     * Its single field uses the key gelf and is reached through the graylogGelf alias.
     */
    public class Graylog {

        @SerializedName("gelf")
        private String gelf = null;

        public String getGelf(Context context) {
            return gelf != null ? UrlResolver.resolve(context, gelf) : "http://graylog.endpoints.example/gelf";
        }

    }

    /**
     * The largest section, with eleven URLs; token and optIn fall back to one default host, and
     * the delivery, open, interaction, inbox and in-app reports to another.
     */
    public class Notification {

        @SerializedName("token")
        private String token = null;

        @SerializedName("deliver")
        private String deliver = null;

        @SerializedName("open")
        private String open = null;

        @SerializedName("interaction")
        private String interaction = null;

        /**
         * The JSON keys keep the mixed case inBox and inApp, so configuration keys must match this
         * spelling exactly.
         */
        @SerializedName("inBoxStatus")
        private String inBoxStatus = null;

        @SerializedName("inBoxShare")
        private String inBoxShare = null;

        @SerializedName("inBoxDelete")
        private String inBoxDelete = null;

        @SerializedName("inAppSingle")
        private String inAppSingle = null;

        @SerializedName("inAppMultiple")
        private String inAppMultiple = null;

        @SerializedName("inAppText")
        private String inAppText = null;

        @SerializedName("optIn")
        private String optIn = null;

        public String getToken(Context context) {
            return token != null ? UrlResolver.resolve(context, token) : "https://notification.endpoints.example/token";
        }

        public String getDeliver(Context context) {
            // deliver falls back to a report default, not to the token's default, so the two can
            // point at different places even with no configuration.
            return deliver != null ? UrlResolver.resolve(context, deliver) : "https://report.endpoints.example/deliver";
        }

        public String getOpen(Context context) {
            return open != null ? UrlResolver.resolve(context, open) : "https://report.endpoints.example/open";
        }

        public String getInteraction(Context context) {
            return interaction != null ? UrlResolver.resolve(context, interaction) : "https://report.endpoints.example/interaction";
        }

        public String getInBoxStatus(Context context) {
            return inBoxStatus != null ? UrlResolver.resolve(context, inBoxStatus) : "https://report.endpoints.example/inbox/status";
        }

        public String getInBoxShare(Context context) {
            return inBoxShare != null ? UrlResolver.resolve(context, inBoxShare) : "https://report.endpoints.example/inbox/share";
        }

        public String getInBoxDelete(Context context) {
            return inBoxDelete != null ? UrlResolver.resolve(context, inBoxDelete) : "https://report.endpoints.example/inbox/delete";
        }

        public String getInAppSingle(Context context) {
            return inAppSingle != null ? UrlResolver.resolve(context, inAppSingle) : "https://report.endpoints.example/inapp/single";
        }

        public String getInAppMultiple(Context context) {
            return inAppMultiple != null ? UrlResolver.resolve(context, inAppMultiple) : "https://report.endpoints.example/inapp/multiple";
        }

        public String getInAppText(Context context) {
            return inAppText != null ? UrlResolver.resolve(context, inAppText) : "https://report.endpoints.example/inapp/text";
        }

        public String getOptIn(Context context) {
            return optIn != null ? UrlResolver.resolve(context, optIn) : "https://notification.endpoints.example/optin";
        }

    }

    /**
     * A fresh empty section is built on each call when none was configured, so two calls return
     * different objects and nothing is cached or stored back into the field.
     */
    public Ad getAd() {
        return ad != null ? ad : new Ad();
    }

    public App getApp() {
        return app != null ? app : new App();
    }

    public Config getConfig() {
        return config != null ? config : new Config();
    }

    public Data getData() {
        return data != null ? data : new Data();
    }

    public Device getDevice() {
        return device != null ? device : new Device();
    }

    public Geo getGeo() {
        return geo != null ? geo : new Geo();
    }

    public Graylog getGraylog() {
        return graylog != null ? graylog : new Graylog();
    }

    public Notification getNotification() {
        return notification != null ? notification : new Notification();
    }

    /**
     * Resolves an alias in two steps, picking the section getter and then its URL getter, so each
     * known alias yields either a resolved configured URL or that entry's default. For example
     * CONFIG with no config section goes through getConfig() to an empty Config and returns the
     * config default.
     */
    public String getUrlByAlias(String alias, Context context) {

        // An alias matching no case returns this initial value unchanged rather than throwing.
        String url = "";

        // A switch on a String throws NullPointerException for a null alias, so callers must pass
        // a non-null value.
        switch(alias) {
            // Case labels must be compile-time constants, which is why the aliases are declared
            // static final.
            case MDMEndpoints.APP_INITIALIZE:
                url = this.getApp().getInitialize(context);
                break;
            case MDMEndpoints.APP_INSTALLED:
                url = this.getApp().getInstalled(context);
                break;
            case MDMEndpoints.APP_OPT_IN:
                url = this.getApp().getOptIn(context);
                break;
            case MDMEndpoints.DATA_BEHAVIOR:
                url = this.getData().getBehavior(context);
                break;
            case MDMEndpoints.DEVICE_INITIALIZE:
                url = this.getDevice().getInitialize(context);
                break;
            case MDMEndpoints.DEVICE_BEHAVIOR:
                url = this.getDevice().getBehavior(context);
                break;
            case MDMEndpoints.GEO_INITIALIZE:
                url = this.getGeo().getInitialize(context);
                break;
            case MDMEndpoints.GEO_BEHAVIOR:
                url = this.getGeo().getBehavior(context);
                break;
            case MDMEndpoints.GEO_LIVE:
                url = this.getGeo().getLive(context);
                break;
            case MDMEndpoints.GEO_OPT_IN:
                url = this.getGeo().getOptIn(context);
                break;
            // CONFIG is the only alias whose value equals its section's JSON key; lookup still
            // goes through the alias, not the JSON.
            case MDMEndpoints.CONFIG:
                url = this.getConfig().getConfig(context);
                break;
            case MDMEndpoints.AD_CLUSTERS:
                url = this.getAd().getClusters(context);
                break;
            case MDMEndpoints.GRAYLOG_GELF:
                url = this.getGraylog().getGelf(context);
                break;
            // The eleven notification aliases map one to one onto the Notification getters in
            // declaration order.
            case MDMEndpoints.NOTIFICATION_TOKEN:
                url = this.getNotification().getToken(context);
                break;
            case MDMEndpoints.NOTIFICATION_DELIVER:
                url = this.getNotification().getDeliver(context);
                break;
            case MDMEndpoints.NOTIFICATION_OPEN:
                url = this.getNotification().getOpen(context);
                break;
            case MDMEndpoints.NOTIFICATION_INTERACTION:
                url = this.getNotification().getInteraction(context);
                break;
            case MDMEndpoints.NOTIFICATION_INBOX_STATUS:
                url = this.getNotification().getInBoxStatus(context);
                break;
            case MDMEndpoints.NOTIFICATION_INBOX_SHARE:
                url = this.getNotification().getInBoxShare(context);
                break;
            case MDMEndpoints.NOTIFICATION_INBOX_DELETE:
                url = this.getNotification().getInBoxDelete(context);
                break;
            case MDMEndpoints.NOTIFICATION_INAPP_SINGLE:
                url = this.getNotification().getInAppSingle(context);
                break;
            case MDMEndpoints.NOTIFICATION_INAPP_MULTIPLE:
                url = this.getNotification().getInAppMultiple(context);
                break;
            case MDMEndpoints.NOTIFICATION_INAPP_TEXT:
                url = this.getNotification().getInAppText(context);
                break;
            case MDMEndpoints.NOTIFICATION_OPT_IN:
                url = this.getNotification().getOptIn(context);
                break;
        }

        // The returned string is used as produced by the getter; no further validation or
        // resolution happens here.
        return url;
    }

}
