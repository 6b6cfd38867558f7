/*
 * Stores in-app survey items as one JSON array under "inapp" in the mdm_notification preferences,
 * and shows a survey as an AlertDialog whose body follows its answer type. The dialog's listeners
 * share local state with the chosen option ids and the text field. The positive button hands that
 * state to answer, which queues a POST through QueueStorage, and then drops the item. getItems,
 * removeItem and saveItems each read or write the whole array.
 */
package br.com.quadevo.mdm.libs.android.notification;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.widget.EditText;

import br.com.quadevo.mdm.libs.android.core.Logger;
import br.com.quadevo.mdm.libs.android.core.QueueStorage;
import br.com.quadevo.mdm.libs.android.core.models.MDMEndpoints;
import br.com.quadevo.mdm.libs.android.notification.models.MDMInAppItem;
import br.com.quadevo.mdm.libs.android.notification.models.MDMSurvey;
import br.com.quadevo.mdm.libs.android.notification.models.MDMSurveyOption;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stored in-app surveys, by their data id, and the dialog that asks one and reports the
 * answer. The neutral button ("later") keeps the survey with its dateLater; an answer or a
 * refusal removes it.
 */
public final class InAppHelper {

    private static final String PREFERENCES = "mdm_notification";
    private static final String KEY_IN_APP = "inapp";

    private InAppHelper() {
    }

    /** The stored item whose data has that id, or null. */
    public static MDMInAppItem getItem(String id, Context context) {
        // Linear search in stored order, so when several items share an id the first one is
        // returned.
        for (MDMInAppItem item : getItems(context)) {
            if (item.getData().getId().equals(id)) {
                return item;
            }
        }
        return null;
    }

    public static void show(final MDMInAppItem item, final Activity activity) {
        final Context context = activity.getApplicationContext();
        final MDMSurvey survey = item.getData().getContent().getSurvey();
        // A survey without options gets an empty array, so a SINGLE or MULTIPLE dialog then shows
        // no choices.
        final MDMSurveyOption[] options = survey.getSurveyOptions() != null ? survey.getSurveyOptions() : new MDMSurveyOption[0];
        String[] labels = new String[options.length];
        for (int i = 0; i < options.length; i++) {
            labels[i] = options[i].getDescription();
        }
        // Option ids picked so far, shared by the choice listeners and the positive button; an
        // untouched dialog answers with an empty list.
        final List<String> chosen = new ArrayList<>();
        // Added to the dialog only for free-text surveys, but always created so the positive
        // button can read it; for the other types its text stays "".
        final EditText text = new EditText(activity);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(survey.getTitle());
        switch (survey.getAnswerType()) {
            case SINGLE:
                // No row starts checked (-1); each tap replaces the one chosen id, so the list
                // holds at most one.
                builder.setSingleChoiceItems(labels, -1, (dialog, which) -> {
                    chosen.clear();
                    chosen.add(options[which].getId());
                });
                break;
            case MULTIPLE:
                // remove drops the first equal id, which undoes the add from when that row was
                // checked.
                builder.setMultiChoiceItems(labels, null, (dialog, which, checked) -> {
                    if (checked) {
                        chosen.add(options[which].getId());
                    } else {
                        chosen.remove(options[which].getId());
                    }
                });
                break;
            default:
                builder.setMessage(survey.getBody()).setView(text);
                break;
        }
        // Falls back to the platform's OK label, so a positive button is shown for every survey.
        builder.setPositiveButton(survey.getButtonPositive() != null ? survey.getButtonPositive() : activity.getString(android.R.string.ok),
                (dialog, which) -> {
                    // The answer is queued before the stored item is deleted, so an answered
                    // survey is not offered again.
                    answer(item, survey.getAnswerType(), chosen, text.getText().toString(), context);
                    removeItem(item, context);
                });
        if (survey.getButtonNegative() != null) {
            builder.setNegativeButton(survey.getButtonNegative(), (dialog, which) -> removeItem(item, context));
        }
        if (survey.getButtonNeutral() != null) {
            builder.setNeutralButton(survey.getButtonNeutral(), (dialog, which) -> {
                // The stored copy is removed before this one is added, so the item is not stored
                // twice; it goes back at the end of the list, carrying the new date.
                item.setDateLater(new Date());
                removeItem(item, context);
                List<MDMInAppItem> items = getItems(context);
                items.add(item);
                saveItems(items, context);
            });
        }
        builder.show();
    }

    private static void answer(MDMInAppItem item, MDMSurvey.AnswerType type, List<String> chosen, String text, Context context) {
        try {
            JSONObject json = new JSONObject();
            json.put("id", item.getData().getId());
            json.put("campaign", item.getData().getCampaign());
            json.put("pushset", item.getData().getPushset());
            String alias;
            if (type == MDMSurvey.AnswerType.SINGLE) {
                // With no row chosen the value is null, and Android's JSONObject.put removes a key
                // set to null, so the report then has no answer field.
                json.put("answer", chosen.isEmpty() ? null : chosen.get(0));
                alias = MDMEndpoints.NOTIFICATION_INAPP_SINGLE;
            } else if (type == MDMSurvey.AnswerType.MULTIPLE) {
                // Example: checking option a and then option c gives ["a","c"], in the order the
                // rows were checked.
                json.put("answer", new JSONArray(chosen));
                alias = MDMEndpoints.NOTIFICATION_INAPP_MULTIPLE;
            } else {
                json.put("answer", text);
                alias = MDMEndpoints.NOTIFICATION_INAPP_TEXT;
            }
            QueueStorage.add(context, json.toString(), alias, "POST");
        } catch (JSONException e) {
            Logger.log(e, "mdm-notification", Log.INFO);
        }
    }

    private static synchronized List<MDMInAppItem> getItems(Context context) {
        List<MDMInAppItem> items = new ArrayList<>();
        try {
            // A missing key reads as "[]" and gives an empty list; on a parse error the items read
            // before it are still returned.
            JSONArray array = new JSONArray(context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY_IN_APP, "[]"));
            for (int i = 0; i < array.length(); i++) {
                items.add(new MDMInAppItem(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            Logger.log(e, "mdm-notification", Log.INFO);
        }
        return items;
    }

    private static synchronized void removeItem(MDMInAppItem item, Context context) {
        List<MDMInAppItem> items = getItems(context);
        // Walks backwards so that removing at i does not shift the indexes still to visit; every
        // entry with the same data id is dropped.
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i).getData().getId().equals(item.getData().getId())) {
                items.remove(i);
            }
        }
        saveItems(items, context);
    }

    private static synchronized void saveItems(List<MDMInAppItem> items, Context context) {
        JSONArray array = new JSONArray();
        for (MDMInAppItem item : items) {
            array.put(item.toJson());
        }
        // commit writes the preferences synchronously on the calling thread, and its result is not
        // checked.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(KEY_IN_APP, array.toString()).commit();
    }
}
