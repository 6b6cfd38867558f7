/*
 * Shows the terms and privacy links, a consent checkbox and accept/decline buttons, then reports
 * the user's choice. onCreate inflates the layout, stores the device language through
 * SharedPreferencesUtil, reads optional ModuleRunnable callbacks from the intent, starts the
 * checker's version download, and then wires the checkbox and buttons. Tapping a link opens a
 * dialog. Its text comes from the checker's stored text, or, when that is empty or the language
 * check fails, from a checker download into the TextView handed over by setDialogText. Accept and
 * decline send a local TERMS_RESULT broadcast and finish the activity. Back and home finish with
 * RESULT_CANCELED unless ALREADY_ACCEPTED was passed.
 */
package br.ufc.great.termsandconditionslib.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import br.ufc.great.termsandconditionslib.Constants;
import br.ufc.great.termsandconditionslib.R;
import br.ufc.great.termsandconditionslib.utils.ModuleRunnable;
import br.ufc.great.termsandconditionslib.utils.SharedPreferencesUtil;
import br.ufc.great.termsandconditionslib.utils.TermsAndPrivacyChecker;

/*
 * Default implementation for terms and conditions screen management.
 * You can use a ModuleRunnable to be performed when user accepts terms.
 */
public class TermsAndConditionsActivity extends Activity {

	/**
	 * fireResultOk sets this action on its RESULT_OK intent and then sends that intent as a global
	 * broadcast.
	 */
	public static final String REGISTER_ACTION = "com.lge.advertisementwidget.REGISTER_ACTION";
	
	public static final String RESULT			= "RESULT";
	/**
	 * TERMS_RESULT is the local broadcast action sent on accept and on decline. The RESULT extra
	 * carries true for accept and false for decline.
	 */
	public static final String TERMS_RESULT = "TERMS_RESULT";
	
	/**
	 * These callbacks are deserialized from the launching intent and may be null, so each call
	 * site checks before running one.
	 */
	private ModuleRunnable acceptAction;
	private ModuleRunnable declineAction;
	private ModuleRunnable checkBoxMarkAction;
	private ModuleRunnable checkBoxUnmarkAction;
	
	private boolean firstTimeShowProgressBar = true;
	/**
	 * Created in onCreate. It supplies stored text, the language check, and background downloads
	 * that write into whichever TextView was given through setDialogText.
	 */
	private TermsAndPrivacyChecker checker;
	private String mAppLanguage;
	private String mPackageName;
	
	private Context mContext;
	
	private TextView mTermsLink;
	private TextView mPrivacyLink;
	private Button acceptButton;
	private Button declineButton;
	/**
	 * Holds the current checkbox state, which is copied into the accept broadcast and the
	 * RESULT_OK intent.
	 */
	private boolean mIsFlurryEnabled;
	private String mApplicationName;
	private TextView mFlurryLink;
	
	/**
	 * Set only when ALREADY_ACCEPTED is true. onPause then plays the slide-to-right exit
	 * animation.
	 */
	private boolean isToHome;
	
	/**
	 * Must run after setContentView because it looks up views. When the caller passed no "app"
	 * extra, the name falls back to the app_name resource.
	 */
	private void getReferences(Intent intent) {
		mContext = getApplicationContext();
		mPackageName = mContext.getPackageName();
		mAppLanguage = mContext.getResources().getConfiguration().locale.getLanguage(); // language
		mApplicationName = intent.getStringExtra(Constants.APP_NAME_PARAMETER);
		
		if(null==mApplicationName)
			mApplicationName =  getString(R.string.app_name);

		
		mTermsLink = (TextView)findViewById(R.id.read_terms);
		mPrivacyLink = (TextView)findViewById(R.id.read_privacy);
		mFlurryLink = (TextView)findViewById(R.id.flurry_link);
		
		// The empty href only gives the text a link style. Taps are handled by the click listeners
		// attached later, not by link navigation.
		mTermsLink.setText(Html.fromHtml("<a href=\"\">" + getString(R.string.read_link)));
		mPrivacyLink.setText(Html.fromHtml("<a href=\"\">" + getString(R.string.read_link)));
		// The link uses the same resource as both target and label, and LinkMovementMethod makes
		// it open when tapped.
		mFlurryLink.setText(Html.fromHtml("<a href=\"" + getString(R.string.flurry_link) + "\">" + getString(R.string.flurry_link) + "</a>"));
		mFlurryLink.setMovementMethod(LinkMovementMethod.getInstance());
		
		acceptButton = (Button)findViewById(R.id.bt_agree);
		declineButton = (Button)findViewById(R.id.bt_disagree);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);	
		Intent intent = getIntent();

		setContentView(R.layout.activity_terms_and_conditions);
		
		// Get references to layout and params
		getReferences(intent);
		// These listeners attach to the link views, so they must run after getReferences.
		setReadTermsListener();
		setReadPrivacyListener();
		
		// Store application language
		SharedPreferencesUtil.getPreferences(mContext).putStringValue(Constants.LANGUAGE, mAppLanguage);
		
		getModuleRunnableFromIntent(intent);	
		// The checker receives this activity's private preferences along with the context. The
		// version download starts before any link is tapped.
		checker = new TermsAndPrivacyChecker(mContext, mApplicationName, mPackageName, mAppLanguage, getPreferences(MODE_PRIVATE));
		checker.downloadVersionThread();
		
		configureFlurry();
		
		checkIfAccepted(intent);
	}
	
	private void configureFlurry() {
		CheckBox flurry = (CheckBox) findViewById(R.id.allow_check_box);
		// The caller's FLURRY extra comes first; tracking defaults to enabled when no choice has
		// been passed or stored yet.
		mIsFlurryEnabled = getIntent().getBooleanExtra(Constants.FLURRY_ENABLE,
				SharedPreferencesUtil.getPreferences(mContext).getBooleanValue(Constants.FLURRY_ENABLE, true));
		flurry.setChecked(mIsFlurryEnabled);
		flurry.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Each toggle updates the field and persists the choice, so a later launch without
				// the extra restores it. It then runs the matching optional callback.
				mIsFlurryEnabled = isChecked;
				SharedPreferencesUtil.getPreferences(mContext).putBooleanValue(Constants.FLURRY_ENABLE, isChecked);
				if (isChecked) {
					if (checkBoxMarkAction != null)
						checkBoxMarkAction.run();
				} else {
					if (checkBoxUnmarkAction != null)
						checkBoxUnmarkAction.run();
				}
			}
		});
	}
	
	private void checkIfAccepted(Intent intent) {
		// Hide buttons if user already accepted
		if (intent.getBooleanExtra(Constants.ALREADY_ACCEPTED, false)) {
			isToHome = true;
			acceptButton.setVisibility(View.GONE);
			declineButton.setVisibility(View.GONE);
		// Registering actions for buttons
		} else {
			// Runs the optional callback, broadcasts RESULT true with the checkbox state, and
			// finishes with RESULT_OK.
			acceptButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (acceptAction != null)
						acceptAction.run();
					
					// If local broadcast is registered
					Intent intent = new Intent(TERMS_RESULT);
					intent.putExtra(RESULT,true);
					intent.putExtra("FLURRY", mIsFlurryEnabled);
					        // you can put some data to let receiver have more information what to do.
					LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
					fireResultOk();
				}
			});
			
			// Mirrors accept, but sends RESULT false without the FLURRY extra and finishes with
			// RESULT_CANCELED.
			declineButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (declineAction != null)
						declineAction.run();
					
					// If local broadcast is registered
					Intent intent = new Intent(TERMS_RESULT);
					intent.putExtra(RESULT,false);
					        // you can put some data to let receiver have more information what to do.
					LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
					fireResultCanceled();
				}
			});
		}
	}
	
	private void setReadTermsListener() {
		mTermsLink.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {

				// The toast replaces the dialog only when the device is offline and the stored
				// terms or privacy text is empty. If the device is offline but both texts are
				// stored, the dialog still opens.
				if (!isConnectingToInternet() &&
						(SharedPreferencesUtil.getPreferences(mContext).getStringValue(Constants.TERMS_TEXT).equals("") ||
									SharedPreferencesUtil.getPreferences(mContext).getStringValue(Constants.PRIVACY_TEXT).equals(""))) {
					Toast.makeText(TermsAndConditionsActivity.this, getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
				} else {										
					Dialog readerDialog = new Dialog(TermsAndConditionsActivity.this);	
					readerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					readerDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
					readerDialog.setContentView(R.layout.dialog_terms_and_conditions);
					WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
					lp.copyFrom(readerDialog.getWindow().getAttributes());
					
					String recoveredTermsText = checker.sharedTermsText();
					TextView dialogTitle = (TextView) readerDialog.findViewById(R.id.dialog_title);
					dialogTitle.setText(getString(R.string.terms_and_conditions_title));
					TextView dialogText = (TextView) readerDialog.findViewById(R.id.dialog_text);	
					dialogText.clearComposingText();
					// The checker gets the dialog's TextView and the TERMS option so that a
					// download can fill the dialog later.
					checker.setDialogText(dialogText);
					checker.mOption = TermsAndPrivacyChecker.TermPrivacy.TERMS;
					
					// The regex "\\\\" matches one literal backslash, so "don\&#39;t" becomes
					// "don't".
					recoveredTermsText = recoveredTermsText.replaceAll("\\\\&#39;", "'");							
					// Stored text is used only when it is non-empty and the language check passes.
					// Otherwise a download starts, and whatever is stored now is shown at once;
					// insertLink ignores the text if it is empty.
					if (!recoveredTermsText.equals("") && checker.checkLanguage())							
						insertLinkOnTermsAndConditionsText(recoveredTermsText, dialogText);
					else {
						checker.downloadTextThread();
						insertLinkOnTermsAndConditionsText(checker.sharedTermsText(), dialogText);
					}	
					readerDialog.show();
				}
			}			
		});
	}
	
	private void setReadPrivacyListener() {
		mPrivacyLink.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {						
				if (!isConnectingToInternet() &&
						(SharedPreferencesUtil.getPreferences(mContext).getStringValue(Constants.TERMS_TEXT).equals("") ||
									SharedPreferencesUtil.getPreferences(mContext).getStringValue(Constants.PRIVACY_TEXT).equals(""))) {
					Toast.makeText(TermsAndConditionsActivity.this, getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
				} else {				
					Dialog reader = new Dialog(TermsAndConditionsActivity.this);					
					reader.requestWindowFeature(Window.FEATURE_NO_TITLE);
					reader.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
					reader.setContentView(R.layout.dialog_terms_and_conditions);
					WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
					lp.copyFrom(reader.getWindow().getAttributes());
					
					String recoveredPrivacyText = checker.sharedPrivacyText();						

					TextView dialogTitle = (TextView) reader.findViewById(R.id.dialog_title);
					dialogTitle.setText(getString(R.string.privacy_policy_read));
					TextView dialogText = (TextView) reader.findViewById(R.id.dialog_text);	
					recoveredPrivacyText = recoveredPrivacyText.replaceAll("\\\\&#39;", "'");
					// Unlike the terms dialog, this text is set directly, so an "<a href" marker
					// in it appears as raw text.
					dialogText.setText(recoveredPrivacyText);
					
					if (!recoveredPrivacyText.equals("") && checker.checkLanguage())
						reader.show();
					else {
						// The checker receives this TextView before the download starts. mOption
						// is set to PRIVACY only after downloadTextThread is called.
						checker.setDialogText(dialogText);
						checker.setDialogText(dialogText);
						checker.downloadTextThread();
						checker.mOption = TermsAndPrivacyChecker.TermPrivacy.PRIVACY;
						reader.show();		
					}
				}	
			}
		});
	}
	
	/**
	 * An absent extra yields null. A serialized value of another type throws ClassCastException at
	 * the cast.
	 */
	private void getModuleRunnableFromIntent(Intent intent) {
		// Recupera a ação desejada
		acceptAction = (ModuleRunnable) intent.getSerializableExtra(Constants.ACCEPT_PROCEDURE);
		declineAction = (ModuleRunnable) intent.getSerializableExtra(Constants.DECLINE_PROCEDURE);
		checkBoxMarkAction = (ModuleRunnable) intent.getSerializableExtra(Constants.MARK_PROCEDURE);
		checkBoxUnmarkAction = (ModuleRunnable) intent.getSerializableExtra(Constants.UNMARK_PROCEDURE);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (firstTimeShowProgressBar)
			firstTimeShowProgressBar = false;
	}
	
	/**
	 * Empty text leaves the TextView unchanged. Text without the marker is shown whole.
	 */
	public static void insertLinkOnTermsAndConditionsText(String termsAndConditionText, TextView textView) {		
		if (!termsAndConditionText.equals("")) {
			// Localiza o hiperlink e retira-o do texto para o hiperlink não aparecer apenas como texto simples
			int index = termsAndConditionText.indexOf(Constants.DOWNLOAD_LINK_PATTERN);			
			// Texto sem hiperlink: exibe-o inteiro
			if (index < 0) {
				textView.setText(termsAndConditionText);
				return;
			}
			// Everything from the first "<a href" to the end counts as the link. For example,
			// "Read <a href='x'>doc</a>" gives the plain text "Read " and the link "<a
			// href='x'>doc</a>".
			String link = termsAndConditionText.substring(index, termsAndConditionText.length());
			String textWithoutLink = termsAndConditionText.replace(link, "");
			// Insere o conteúdo do termo e condições sem o link do documento
			textView.setText("");
			textView.append(textWithoutLink);
			// Insere o link no termo de uso
			textView.append(Html.fromHtml(link));
			// Without LinkMovementMethod, the appended anchor would be styled but not tappable.
			textView.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Home leads to the same result as back. Returning false lets normal menu handling
		// continue.
		if(item.getItemId() == android.R.id.home)
			fireResult();
		
		return false;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true shows the menu, although nothing is added to it.
		return true;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		if (isToHome)
			overridePendingTransition(R.anim.animation_keep_screen, R.anim.animation_to_right);
	}
	
	@Override
	public void onBackPressed(){
		fireResult();		
	}
	
	/**
	 * Reports RESULT_OK when the screen was opened with ALREADY_ACCEPTED, and RESULT_CANCELED
	 * otherwise.
	 */
	private void fireResult() {
		if (getIntent().getBooleanExtra(Constants.ALREADY_ACCEPTED, false))
			fireResultOk();
		else
			fireResultCanceled();
	}
	
	private void fireResultCanceled() {
		Intent returnIntent = new Intent();
		setResult(RESULT_CANCELED, returnIntent);        
		finish();
	}
	
	private void fireResultOk() {
		Intent returnIntent = new Intent();
		// One intent serves first as the activity result and then, with REGISTER_ACTION set, as a
		// global broadcast. Both uses carry the FLURRY_ENABLE flag.
		returnIntent.putExtra(Constants.FLURRY_ENABLE, mIsFlurryEnabled);
		setResult(RESULT_OK, returnIntent);    
		returnIntent.setAction(REGISTER_ACTION);
		sendBroadcast(returnIntent);
		finish();
	}
	
	/**
	 * Returns true as soon as any reported network is CONNECTED. Returns false when the service or
	 * the network list is null.
	 */
	public boolean isConnectingToInternet() {
		ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null)
				for (int i = 0; i < info.length; i++)
					if (info[i].getState() == NetworkInfo.State.CONNECTED)
						return true;
		}
		return false;
	}
	
}
