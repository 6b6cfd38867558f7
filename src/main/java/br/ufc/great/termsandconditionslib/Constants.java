/*
 * Holds the string keys the terms library uses as intent extra names and SharedPreferences keys,
 * plus a link marker and an int code.
 */
package br.ufc.great.termsandconditionslib;

public class Constants {
	
	//Displayed text in terms and conditions activity
	public static final String TERMS_TEXT = "terms_text";
	public static final String PRIVACY_TEXT = "privacy_text";
	public static final String LANGUAGE = "language";
	public static final String TERMS_VERSION = "terms_version";
	public static final String PRIVACY_VERSION = "privacy_version";
	public static final String EMPTY_STRING = "";
	/**
	 * insertLinkOnTermsAndConditionsText splits text at the first occurrence of this marker and
	 * renders everything from it to the end as HTML.
	 */
	public static final String DOWNLOAD_LINK_PATTERN = "<a href";
	
	//local broadcast manager
	public enum Option {TEXT, VERSION};
	public static final String TYPE_MESSAGE = "type_message";
	
	//Accept/decline actions
	public static final String ACCEPT_PROCEDURE = "accept_procedure";
	public static final String DECLINE_PROCEDURE = "decline_procedure";
	/**
	 * When this extra is true, the activity hides the accept and decline buttons, and back or home
	 * finish with RESULT_OK.
	 */
	public static final String ALREADY_ACCEPTED = "already_accepted";
	
	
	public static final String VERSION_CHECK = "version_check";
	
	//flurry
	public static final String FIRST_TIME = "first_time";
	public static final String MARK_PROCEDURE = "mark_procedure";
	public static final String UNMARK_PROCEDURE = "unmark_procedure";
	/**
	 * Serves as both an intent extra name and a preference key. The accept broadcast's literal
	 * "FLURRY" extra matches this value.
	 */
	public static final String FLURRY_ENABLE = "FLURRY";
	
	public static final String DOWNLOAD_INFO = "download_info";
	
	public static final String APP_NAME_PARAMETER = "app";
	
	//terms and conditions request code
	public static final int TERMS_REQUEST_CODE = 200;
}
