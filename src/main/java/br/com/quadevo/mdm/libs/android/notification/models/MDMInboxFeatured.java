/*
 * Plain value object for a featured inbox entry, mapped by Gson through SerializedName so the JSON
 * keys stay fixed even if fields are renamed. Unlike the other models here, it is neither
 * Serializable nor JsonSerializable. Only logo and picture can change after construction, through
 * their setters; the other fields are fixed.
 */
package br.com.quadevo.mdm.libs.android.notification.models;

import com.google.gson.annotations.SerializedName;

public class MDMInboxFeatured {

    @SerializedName("title")
    private String title;

    @SerializedName("body")
    private String body;

    @SerializedName("logo")
    private String logo;

    @SerializedName("picture")
    private String picture;

    @SerializedName("caption")
    private String caption;

    @SerializedName("url")
    private String url;

    public MDMInboxFeatured(String title, String body, String logo, String picture, String caption, String url) {
        this.title = title;
        this.body = body;
        this.logo = logo;
        this.picture = picture;
        this.caption = caption;
        this.url = url;
    }

    public String getBody() {
        return body;
    }

    public String getCaption() {
        return caption;
    }

    public String getLogo() {
        return logo;
    }

    public String getPicture() {
        return picture;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }
}
