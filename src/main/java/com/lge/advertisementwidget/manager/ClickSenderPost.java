/*
 * Builds the request body for posting clicks to BASE_URL + "/click/storage". Unsent clicks are
 * read from ClickDAO and their banner, slide and package ids are packed into three parallel
 * semicolon-terminated strings. Nothing here marks the clicks as sent.
 */
package com.lge.advertisementwidget.manager;

import com.lge.advertisementwidget.application.WidgetApplication;
import com.lge.advertisementwidget.database.dao.ClickDAO;
import com.lge.advertisementwidget.model.Click;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ClickSenderPost extends WidgetGenericPost{

    private static final String TAG = "ClickSenderPost";

    @Override
    public String getPostUrl() {
        return WidgetApplication.BASE_URL+"/click/storage";
    }

    @Override
    public JSONObject buildPostData() throws JSONException {
        ClickDAO clickDAO = new ClickDAO();
        // Each string starts empty, so with no unsent clicks all three fields are sent as empty
        // strings.
        String bannerIds = "";
        String slideIds = "";
        String packageIds = "";
        List<Click> clicks = clickDAO.getClickNotSent();
        // Every id is followed by ";", so the fields line up by position. For example, clicks
        // (banner 3, slide 1, package 9) and (5, 2, 9) give "3;5;", "1;2;" and "9;9;".
        for (Click click : clicks) {
            bannerIds += click.getBannerID() + ";";
            slideIds += click.getSlideID() + ";";
            packageIds += click.getPackageID() + ";";
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("BANNER_ID", bannerIds);
        jsonObject.put("SLIDE_ID", slideIds);
        jsonObject.put("PACKAGE_ID", packageIds);
        return jsonObject;
    }
}
