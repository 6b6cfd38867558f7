/*
 * Sends the ids of every push click that PushClickDAO reports as not yet sent, joined into one
 * string under MSG_ID.
 */
package com.lge.push.manager;

import com.lge.push.application.PusherApplication;
import com.lge.push.core.PushController;
import com.lge.push.dao.PushClickDAO;
import com.lge.push.model.PushClick;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that creates a post to server that informs push clicked.
 */
public class PushClickPost extends PushGenericPost {

	public static final String MSG_ID = "MSG_ID";
	
	@Override
	public String getPostUrl() {
		return PushController.getInstance().getConfig() != null ? PushController.getInstance().getConfig().getClickPushUrl() : "";
	}

	@Override
	public JSONObject buildPostData() throws JSONException {
		
		PushClickDAO pushClickDAO = new PushClickDAO(PusherApplication.getInstance().getApplicationContext());
		pushClickDAO.open();
		List<PushClick> pushClicks = pushClickDAO.getPushClickNotSent();
		pushClickDAO.close();
		
		String msgIDs = "";
		// Each id gets a trailing ';', so ids 3 and 7 give "3;7;", and an empty list sends an
		// empty string.
		for (PushClick pushClick : pushClicks) {
			msgIDs += pushClick.getMsgID() + ";";
		}
		
		JSONObject postDic = new JSONObject();
		postDic.put(PushClickPost.MSG_ID, msgIDs);
		
		return postDic;
	}

}
