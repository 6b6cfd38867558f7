package br.com.quadevo.mdm.libs.android.core.network;

import org.json.JSONObject;

/**
 * Outcome of an HttpClient request: onSuccess for a 2xx answer with a JSON object (or no) body,
 * onError with the status otherwise, onFailure when no answer came; onComplete always comes last.
 */
public interface ResponseListener {

    /**
     * Every default here does nothing except onFailure, so a listener overrides only the outcomes
     * it needs.
     */
    default void onSuccess(JSONObject response) {
    }

    default void onError(int code) {
    }

    /** By default a request that got no answer counts as an error with code -1. */
    default void onFailure() {
        onError(-1);
    }

    default void onComplete() {
    }
}
