/*
 * Holds a survey shown with a notification (title, body, up to three button labels, an answer type
 * and optional choices) and converts it to and from JSON. fromJson reads title, body and type, and
 * also reads the three button keys and options when present, building each choice through
 * MDMSurveyOption. toJson writes the same keys back, leaving out null buttons and a null option
 * array, so its output can be read again by fromJson. Both directions catch any throwable and log
 * it at INFO level instead of raising it.
 */
package br.com.quadevo.mdm.libs.android.notification.models;

import android.util.Log;

import br.com.quadevo.mdm.libs.android.core.Logger;
import br.com.quadevo.mdm.libs.android.core.json.JsonSerializable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MDMSurvey implements Serializable, JsonSerializable {

    private String title;
    private String body;
    private String buttonPositive;
    private String buttonNegative;
    private String buttonNeutral;
    private AnswerType answerType;
    private MDMSurveyOption[] surveyOptions;

    public MDMSurvey(String title, String body, String buttonPositive, String buttonNegative, String buttonNeutral, AnswerType answerType, MDMSurveyOption[] surveyOptions) {
        this.title = title;
        this.body = body;
        this.buttonPositive = buttonPositive;
        this.buttonNegative = buttonNegative;
        this.buttonNeutral = buttonNeutral;
        this.answerType = answerType;
        this.surveyOptions = surveyOptions;
    }

    /**
     * Fields are filled only by fromJson, so any key it fails on leaves that field and every later
     * one null, because the exception ends parsing.
     */
    public MDMSurvey(JSONObject jsonObject) {
        fromJson(jsonObject);
    }

    /**
     * title, body and type are required. A missing one throws inside the try, so parsing stops
     * there and earlier assignments stay. When called on an existing instance, fields whose
     * optional keys are absent keep their old values.
     */
    public void fromJson(JSONObject jsonObject) {
        try {
            title = jsonObject.getString("title");
            body = jsonObject.getString("body");
            if (jsonObject.has("buttonPositive"))
                buttonPositive = jsonObject.getString("buttonPositive");
            if (jsonObject.has("buttonNegative"))
                buttonNegative = jsonObject.getString("buttonNegative");
            if (jsonObject.has("buttonNeutral"))
                buttonNeutral = jsonObject.getString("buttonNeutral");
            // An unknown or differently cased type string maps to TEXT rather than failing.
            answerType = AnswerType.fromString(jsonObject.getString("type"));
            if (jsonObject.has("options")) {
                JSONArray jsonArray = jsonObject.getJSONArray("options");
                List<MDMSurveyOption> options = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject item = jsonArray.getJSONObject(i);
                    options.add(new MDMSurveyOption(item));
                }
                // surveyOptions stays null when the key is absent, while an empty JSON array gives
                // an empty array instead.
                this.surveyOptions = options.toArray(new MDMSurveyOption[0]);
            }
        } catch (Throwable e) {
            Logger.log(e, "mdm-notification", Log.INFO);
        }
    }

    public AnswerType getAnswerType() {
        return answerType;
    }

    public String getBody() {
        return body;
    }

    public String getButtonNegative() {
        return buttonNegative;
    }

    public String getButtonNeutral() {
        return buttonNeutral;
    }

    public String getButtonPositive() {
        return buttonPositive;
    }

    public MDMSurveyOption[] getSurveyOptions() {
        return surveyOptions;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("title", this.title);
            jsonObject.put("body", this.body);

            if (this.buttonPositive != null)
                jsonObject.put("buttonPositive", this.buttonPositive);
            if (this.buttonNegative != null)
                jsonObject.put("buttonNegative", this.buttonNegative);
            if (this.buttonNeutral != null)
                jsonObject.put("buttonNeutral", this.buttonNeutral);

            // answerType must be set here. A null one ends serialization at this point, and the
            // catch returns the object with only title, body and buttons.
            jsonObject.put("type", this.answerType.toString());

            JSONArray jsonArray = new JSONArray();
            // options is written only for a non-null array, which matches the has check in
            // fromJson.
            if (this.surveyOptions != null) {
                for (MDMSurveyOption surveyOption : this.surveyOptions) {
                    jsonArray.put(surveyOption.toJson());
                }
                jsonObject.put("options", jsonArray);
            }
        } catch (Throwable e) {
            Logger.log(e, "mdm-notification", Log.INFO);
        }

        return jsonObject;
    }

    public enum AnswerType {
        SINGLE("single"), MULTIPLE("multiple"), TEXT("text");

        private String value;

        AnswerType(String type) {
            // value is the lowercase name that toString returns, so feeding toString output to
            // fromString gives back the same constant.
            this.value = type.toLowerCase();
        }

        /**
         * Matching is exact and case-sensitive. Example: "multiple" gives MULTIPLE, while null,
         * "Multiple" or any other text gives TEXT.
         */
        public static AnswerType fromString(String type) {
            if (type == null)
                return TEXT;
            switch (type) {
                case "single":
                    return SINGLE;
                case "multiple":
                    return MULTIPLE;
                default:
                    return TEXT;
            }
        }

        @Override
        public String toString() {
            return value;
        }

    }

}
