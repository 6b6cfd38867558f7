package br.ufc.great.termsandconditionslib.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;

import br.ufc.great.termsandconditionslib.activities.TermsAndConditionsActivity;

import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Checks the terms and privacy versions against the web service and keeps the texts up to date.
 */
public class TermsAndPrivacyChecker {

    private final Context mContextApplication;

    private String mAppName;
    private String mLang;
    private String mPkgName;

    private TextView mDialogText;
    public TermPrivacy mOption;

    private SharedPreferences mSharedPreferences;
    private Float mTermsVersion;
    private Float mPrivacyVersion;

    private String mPrivacyText;
    private String mTermsText;

    /**
     * Runs on the thread whose Looper was current when the checker was built, so mDialogText can
     * be touched here; it is null until a reader dialog has been opened.
     */
    private Handler mTextHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            mTermsText = bundle.getString("terms_text");
            if(mTermsText != null)
                mTermsText = mTermsText.replaceAll("\\\\&#39;","\'");

            mPrivacyText = bundle.getString("privacy_text");
            if(mPrivacyText != null)
                mPrivacyText = mPrivacyText.replaceAll("\\\\&#39;","\'");

            // The language is stored even when both texts came back empty, so checkLanguage() can
            // pass on the next run while only older cached texts exist. It goes beside the
            // versions, in the preferences that checkLanguage() reads.
            mSharedPreferences.edit().putString("language", Locale.getDefault().getLanguage()).apply();

            // An empty or null download, including the timeout path, never overwrites the cache;
            // the previously stored text is shown instead, and its version is cleared.
            if (mPrivacyText != null && !mPrivacyText.equals("")) {
                persistData("privacy_text", mPrivacyText);
            } else {
                mPrivacyText = getPersistentData("privacy_text");
                mSharedPreferences.edit().remove("privacy_version").apply();
            }

            if (mTermsText != null && !mTermsText.equals("")) {
                persistData("terms_text", mTermsText);
            } else {
                mTermsText = getPersistentData("terms_text");
                mSharedPreferences.edit().remove("terms_version").apply();
            }

            if (mDialogText == null) {
                return;
            }
            if(mOption == TermPrivacy.PRIVACY) {
                mDialogText.setText(mPrivacyText);
            } else {
                TermsAndConditionsActivity.insertLinkOnTermsAndConditionsText(mTermsText, mDialogText);
            }
        }
    };

    /**
     * Stored versions default to -1, so a first run never matches and always triggers a text
     * download.
     */
    private Handler mVersionHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            Float localTermsVersion = mSharedPreferences.getFloat("terms_version", -1);
            Float localPrivacyVersion = mSharedPreferences.getFloat("privacy_version", -1);

            Bundle b = msg.getData();
            // WebServiceUtil returns "" for a null response: a version that is not a number
            // leaves the stored versions and texts as they are.
            try {
                mTermsVersion = Float.valueOf(b.getString("terms_version"));
                mPrivacyVersion = Float.valueOf(b.getString("privacy_version"));
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return;
            }

            // Texts are fetched again when either version changes or when the device language
            // differs from the one stored with the last texts.
            if(localTermsVersion.equals(mTermsVersion) && localPrivacyVersion.equals(mPrivacyVersion) &&
                    checkLanguage()){
                Log.d("TermsAndConditionsLib", "Equal versions");
            } else{
                // Versions are stored before the texts arrive; a text that fails to download
                // clears its version again, so the next check fetches the texts once more.
                mSharedPreferences.edit().putFloat("privacy_version", mPrivacyVersion).apply();
                mSharedPreferences.edit().putFloat("terms_version", mTermsVersion).apply();

                downloadTextThread();
            }
        }
    };

    public TermsAndPrivacyChecker(Context appContext, String appName, String pkgName, String lang, SharedPreferences shared) {
        mContextApplication = appContext;
        mSharedPreferences = shared;
        mPkgName = pkgName;
        mAppName = appName;
        mLang = lang;
    }

    /**
     * The versions are read as floats from the SharedPreferences passed to the constructor, where
     * the version check stores them; -1 while none is stored.
     */
    public String sharedPrivacyVersion() { return String.valueOf(mSharedPreferences.getFloat("privacy_version", -1)); }
    public String sharedTermsVersion() { return String.valueOf(mSharedPreferences.getFloat("terms_version", -1)); }

    public String sharedTermsText() { return  getPersistentData("terms_text"); }
    public String sharedPrivacyText() { return  getPersistentData("privacy_text"); }

    public void persistData(String key, String data) {
        SharedPreferencesUtil.getPreferences(mContextApplication).putStringValue(key, data);
    }

    private String getPersistentData(String key) {
        return SharedPreferencesUtil.getPreferences(mContextApplication).getStringValue(key);
    }

    public void downloadVersionThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                WebServiceUtil util = new WebServiceUtil(mContextApplication);
                try {
                    // Each call waits up to 5 seconds; a failure or timeout only logs, and no
                    // message reaches the handler.
                    String terms = util.getTermsVersion(mAppName).get(5, TimeUnit.SECONDS);
                    String privacy = util.getPrivacyVersion(mAppName).get(5, TimeUnit.SECONDS);

                    Bundle bundle = new Bundle();
                    bundle.putString("terms_version", terms);
                    bundle.putString("privacy_version", privacy);
                    Message msg = new Message();
                    msg.setData(bundle);

                    mVersionHandler.sendMessage(msg);

                } catch (InterruptedException | ExecutionException | TimeoutException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Each call makes a new WebServiceUtil with its own single-thread executor, so terms and
     * privacy are fetched one after the other, up to 5 seconds each.
     */
    public void downloadTextThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                WebServiceUtil util = new WebServiceUtil(mContextApplication);

                Bundle bundle = new Bundle();
                Message msg = new Message();
                try {
                    String terms = util.getTerms(mLang, mAppName, mPkgName).get(5, TimeUnit.SECONDS);
                    String privacy = util.getPrivacy(mLang, mAppName, mPkgName).get(5, TimeUnit.SECONDS);

                    bundle.putString("terms_text", terms);
                    bundle.putString("privacy_text", privacy);
                    msg.setData(bundle);

                    mTextHandler.sendMessage(msg);

                } catch (InterruptedException | ExecutionException | TimeoutException e) {
                    // On failure empty texts are still posted, so the handler falls back to the
                    // cached texts and the dialog is still filled.
                    bundle.putString("terms_text", "");
                    bundle.putString("privacy_text", "");
                    msg.setData(bundle);

                    mTextHandler.sendMessage(msg);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public boolean checkLanguage() {
        // Compares against the language stored with the last texts, beside the versions.
        return mSharedPreferences.getString("language", "").equals(Locale.getDefault().getLanguage());

    }



    public void setDialogText(TextView dialogText) {
        mDialogText = dialogText;
    }

    public enum TermPrivacy {
        TERMS,
        PRIVACY
    }

}
