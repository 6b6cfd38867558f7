/*
 * Sends every click not yet marked as sent to the click storage endpoint. buildPostData reads
 * those clicks through ClickDAO and joins each field into one semicolon-terminated string.
 */
package com.lge.advertisementwidget.core.post;

import com.lge.advertisementwidget.application.WidgetApplication;
import com.lge.advertisementwidget.database.dao.ClickDAO;
import com.lge.advertisementwidget.model.Click;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SendClickPost extends WidgetGenericPost {

    private static final String TAG = "ClickSenderPost";

    @Override
    public String getPostUrl() {
        String baseURL = WidgetApplication.BASE_URL;
        String urlServlet = "/click/storage";
        return baseURL + urlServlet;
    }

    @Override
    public JSONObject buildPostData() throws JSONException {
        ClickDAO clickDAO = new ClickDAO();
        List<Click> clicks = clickDAO.getClickNotSent();
        String bannerIDs = "";
        String slideIDs = "";
        String packageIDs = "";
        // Each id is followed by ';', so two clicks with banner ids 4 and 9 give "4;9;". The three
        // strings stay aligned by position, and with no unsent clicks all three are empty.
        for (Click click : clicks) {
            bannerIDs  += click.getBannerID()  + ";";
            slideIDs   += click.getSlideID()   + ";";
            packageIDs += click.getPackageID() + ";";
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("BANNER_ID",  bannerIDs);
        jsonObject.put("SLIDE_ID",   slideIDs);
        jsonObject.put("PACKAGE_ID", packageIDs);
        return jsonObject;
    }

}
