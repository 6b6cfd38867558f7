/*
 * Fetches terms and privacy texts and their versions from addresses kept as string resources. Each
 * request goes through HttpConnector as a task on an executor that this instance owns, and the
 * caller gets back a Future. Every task turns a null response into "", so callers such as a
 * version parser see an empty string rather than null. The shorter overloads fill in the device's
 * default language and the context's package name before delegating.
 */
package br.ufc.great.termsandconditionslib.utils;

import android.content.Context;

import br.ufc.great.termsandconditionslib.R;
import br.ufc.great.termsandconditionslib.conectivity.HttpConnector;

import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class WebServiceUtil {
	private HttpConnector mHttpConnector;
	private Context mContext;
	
	public WebServiceUtil(Context context) {
		mContext = context;
		mHttpConnector = new HttpConnector(context);

        // A single-thread executor runs the submitted requests one at a time in submission order,
        // so a request submitted second starts only after the first finishes.
        threadPool = Executors.newSingleThreadExecutor();
	}

    public Future<String> getTerms(String appName) {
        return getTerms(Locale.getDefault().getLanguage(), appName, mContext.getPackageName());}

    public Future<String> getTerms(String lang, String appName) {
        return getTerms(lang, appName, mContext.getPackageName()); }

	/**
	 * 
	 * @param lang Language to fetch
	 */
	public Future<String> getTerms(final String lang, final String appName, final String pkgName) {
        return  threadPool.submit(new Callable<String>() {
            public String call() throws Exception {
                String result = mHttpConnector.getStringFromWebService(
                        mContext.getString(R.string.term_text_address),
                        lang, appName, pkgName);

                // "" stands for a null response. An exception thrown by the connector instead
                // reaches the caller as ExecutionException from Future.get.
                result = result == null ? "": result;
                return result;
            }
        });
	}


    public Future<String> getPrivacy(String appName) {
        return getPrivacy(Locale.getDefault().getLanguage(), appName, mContext.getPackageName());}

    public Future<String> getPrivacy(String lang, String appName) {
        return getPrivacy(lang, appName, mContext.getPackageName());}
	
	/**
	 * 
	 * @param lang Language to fetch
	 */
    public Future<String> getPrivacy(final String lang, final String appName, final String pkgName) {
        return  threadPool.submit(new Callable<String>() {
            public String call() throws Exception {
                String result = mHttpConnector.getStringFromWebService(
                        mContext.getString(R.string.privacy_text_address),
                        lang, appName, pkgName);

                result = result == null ? "": result;
                return result;
            }
        });
    }

    /**
     * Passes "" as the app name, so the request carries no app name.
     */
    public Future<String> getTermsVersion(){return getTermsVersion("");}

	/*
	 * Return current term's version
	 */
	public Future<String> getTermsVersion(final String appName) {
		return  threadPool.submit(new Callable<String>() {
            public String call() throws Exception {
                // Language and package are read when the task runs, not when it is submitted, so a
                // locale change in between is picked up.
                String lang = Locale.getDefault().getLanguage();
                String pkgName = mContext.getPackageName();
                String result = mHttpConnector.getStringFromWebService(
                        mContext.getString(R.string.term_version_address),
                        lang, appName, pkgName);

                result = result == null ? "": result;
                return result;
            }
        });
	}

    public Future<String> getPrivacyVersion(){return getPrivacyVersion("");}

	/*
	 * Return current privacy's version
	 */
	public Future<String> getPrivacyVersion(final String appName) {
		return  threadPool.submit(new Callable<String>() {
            public String call() throws Exception {
                String lang = Locale.getDefault().getLanguage();
                String pkgName = mContext.getPackageName();
                String result = mHttpConnector.getStringFromWebService(
                        mContext.getString(R.string.privacy_version_address),
                        lang, appName, pkgName);

                result = result == null ? "": result;
                return result;
            }
        });
	}
	
	/**
	 * Desliga o pool de trheads
	 * 
	 */
	public void shutDown() {
		// Stops accepting tasks, while those already submitted still run. Any later fetch call on
		// this instance has its submit rejected with RejectedExecutionException.
		threadPool.shutdown();
	}
	
	/**
	 * Assigned in the constructor, so it is set before any fetch method can run.
	 */
	private ExecutorService threadPool;

	
}
