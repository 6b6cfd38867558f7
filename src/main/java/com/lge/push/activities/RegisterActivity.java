/*
 * Runs a profile form for name, email, birth date, gender and country/state/city, checks it, and
 * sends it to a server through PushController. onCreate wires the views and listeners, fills the
 * state spinner from StateDAO and pre-fills the form from UserInformation. Picking a state refills
 * the city spinner from CityDAO. The Done button runs validation, a network check, change
 * detection and updateUserInformation, then sendInformationToServer. That method polls once a
 * second until PushController has a GCM id, then makes the request on a worker thread and posts
 * the result back through mHandler. A "200" status shows a saved dialog; any other status, or ten
 * polls without an id, restores the backup and re-enables the buttons.
 */
package com.lge.push.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.lge.gcm.client.core.GCMConfig;
import com.lge.gcm.client.network.NetworkUtil;
import com.lge.push.R;
import com.lge.push.application.PusherApplication;
import com.lge.push.core.PushController;
import com.lge.push.dao.CityDAO;
import com.lge.push.dao.StateDAO;
import com.lge.push.model.City;
import com.lge.push.model.State;
import com.lge.push.util.PermissionsUtils;
import com.lge.push.util.UserInformation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class RegisterActivity extends Activity {

    /**
     * Activity opened after Skip or after the saved dialog, unless the intent extra
     * "register_from_settings" is true.
     */
    private Class<? extends PushActivity> mPushClass;

    /**
     * Period of the GCM-id polling task. With the first run at 100 ms and the limit of ten empty
     * polls, the task gives up at about 100 + 9 × 1000 = 9100 ms.
     */
    private static final int TIME_TO_WAIT_IN_MS = 1000;
    /**
     * Compared as STATUS_OK.equals(status), so a null status from the request counts as a failure.
     */
    private final static String STATUS_OK = "200";

    private ProgressBar mPbStatus;
    private TextView mStatus;
    private EditText mName;
    private EditText mEmail;
    private EditText mBirthDate;
    private Spinner mGender;
    private Spinner mCountry;
    private Spinner mState;
    private Spinner mCity;
    private Button mSkipButton;
    private Button mDoneButton;
    private LinearLayout mGenderContainer;
    /**
     * Birth date in the MM/dd/yy server format built by updateBirthDate; it stays empty until a
     * date is picked.
     */
    private String mBirthDateSent;

    /**
     * Holds the picked birth date. It also sets the picker's starting date and is what
     * validateBirthDate checks. Until a date is picked, it holds the moment the screen was
     * created.
     */
    private Calendar mCalendar;

    private PushController mPushController;
    private GCMConfig mPushConfig;
    /**
     * Written on the worker thread in postThread and read in the runnable that postThread posts to
     * the UI thread.
     */
    private String mRequestStatus;
    /**
     * Number of polls that found no GCM id. It is reset to 0 on every send, and the polling task
     * stops when it reaches 10.
     */
    private int mRequestCount;

    private SharedPreferences mPrefs;
    /**
     * Lets the gender listener skip its first callback, which fires when the spinner first gets a
     * selection, so the required highlight does not show as soon as the screen opens.
     */
    private boolean mFirstTime;
    //Flag que bloqueia o botao de back enquanto as informacoes sao enviadas
    private boolean mAllowBackPress;
    /**
     * Result of checkForChanges, taken when Done is pressed; it decides which message
     * showSavedMessage shows.
     */
    private boolean mInfoChanged;

    //Flag para quando aperta o botao de back durante o processo de salvar
    private boolean mIsBackButtonPressed;

    //Posicoes dos campos para alteracao ou nao de informacoes
    private int positionOfStateSpinner;
    /**
     * Index into cityAdapter; 0 means the first, unselected entry. It is reset to 0 when the
     * country spinner returns to position 0.
     */
    int positionOfCitySpinner;
    /**
     * A new adapter is built on every populateStateSpinner call. positionOfStateSpinner indexes
     * into the current one, so the two must be read together.
     */
    private ArrayAdapter stateAdapter;
    private ArrayAdapter cityAdapter;

    //Handler para publicar o resultado das threads na UI
    private Handler mHandler = new Handler();

    //Variaveis para armazenar informacoes no caso do server nao responder
    private UserInformation mUserInfo;
    /**
     * Snapshot of the stored profile under the keys NAME, EMAIL, BIRTH_DATE, GENDER, COUNTRY,
     * STATE and CITY. It is overwritten before each send.
     */
    private Map<String, String> mBackupInformationMap;

    //Variaveis para fazer requisicoes a cada segundo esperando id do gcm
    private ScheduledExecutorService mScheduler;
    /**
     * Handle of the polling task. It is cancelled when an id arrives, after ten empty polls, or on
     * back press.
     */
    private ScheduledFuture<?> mIncrementTask;

    /**
     * When true, onResume calls PermissionsUtils.checkPermissions on every resume. onCreate sets
     * it to true, and a subclass can clear it afterwards because it is protected.
     */
    protected boolean mEnableCheckPermissions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must be called before setContentView; the platform throws if the
        // content is already set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_register);

        // Default target; setPushActivity only takes effect if called after this point.
        mPushClass = PushActivity.class;
        mPushController = PushController.getInstance();
        mPushConfig = mPushController.getConfig();
        // Holds the "first_time_saving" flag and the two-way mapping between the displayed birth
        // date and the server-format birth date.
        mPrefs = getSharedPreferences(PusherApplication.PREFS_NAME, Context.MODE_PRIVATE);
        mBirthDateSent = "";
        mEnableCheckPermissions = true;

        mUserInfo = new UserInformation();
        mBackupInformationMap = new HashMap<String, String>();

        // A single thread runs the polling task off the UI thread, so the task hands every view
        // change to mHandler.
        mScheduler = Executors.newScheduledThreadPool(1);

        mPbStatus = (ProgressBar) findViewById(R.id.pb_status);
        mStatus = (TextView) findViewById(R.id.tv_status);
        mName = (EditText) findViewById(R.id.name_et);
        mEmail = (EditText) findViewById(R.id.email_et);
        mBirthDate = (EditText) findViewById(R.id.birthdate_et);
        mGender = (Spinner) findViewById(R.id.gender_sp);
        mCountry = (Spinner) findViewById(R.id.country_et);
        mState = (Spinner) findViewById(R.id.state_et);
        mCity = (Spinner) findViewById(R.id.city_et);
        mSkipButton = (Button) findViewById(R.id.skip_bt);
        mDoneButton = (Button) findViewById(R.id.done_bt);
        mGenderContainer = (LinearLayout) findViewById(R.id.gender_container);

        // Initialize calendar instance
        mCalendar = Calendar.getInstance();

        // Checks for an empty name only when focus leaves the field, so the icon does not appear
        // while the user is typing.
        mName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (mName.getText().toString().equals("")) {
                        setErrorIcon(mName);
                    } else {
                        removeErrorIcon(mName);
                    }
                }
            }
        });

        // Any typed text clears the icon. Clearing the text does not bring it back until focus
        // leaves the field or validateFields runs.
        mName.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() != 0) {
                    removeErrorIcon(mName);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Checks only for an empty email here; the format is checked by validateEmail when Done is
        // pressed.
        mEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    if (mEmail.getText().toString().equals("")) {
                        setErrorIcon(mEmail);
                    } else {
                        removeErrorIcon(mEmail);
                    }
                }
            }
        });

        mEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() != 0) {
                    removeErrorIcon(mEmail);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Set before the listener is registered, so the first gender callback is ignored.
        mFirstTime = true;
        mGender.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                if (mFirstTime) {
                    mFirstTime = false;
                } else {
                    // validateGender already sets the container background, so each branch sets
                    // the same drawable it chose.
                    if (validateGender()) {
                        mGenderContainer.setBackgroundResource(R.drawable.combobox_normal);
                    } else {
                        mGenderContainer.setBackgroundResource(R.drawable.combobox_required);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        // Copies the picked day, month and year into mCalendar and keeps its time of day;
        // updateBirthDate then formats the date and stores it.
        mDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                mCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                mCalendar.set(Calendar.MONTH, monthOfYear);
                mCalendar.set(Calendar.YEAR, year);
                updateBirthDate();
            }
        };


        mBirthDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the soft keyboard before the date dialog opens, since the date comes from
                // the picker.
                InputMethodManager inputManager = (InputMethodManager)
                        getSystemService(RegisterActivity.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(mBirthDate.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                // The dialog opens on mCalendar's date, so reopening it shows the last date
                // picked.
                new DatePickerDialog(RegisterActivity.this, mDateListener,
                        mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH),
                        mCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        // Setting mIsBackButtonPressed makes a request result that arrives later skip all view
        // updates after the screen closes.
        mSkipListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Seta flag para que durante o proximo request nao altere nenhuma view
                mIsBackButtonPressed = true;
                if (!getIntent().getBooleanExtra("register_from_settings", false)) {
                    Intent intent = new Intent(RegisterActivity.this,
                                mPushClass);
                    startActivity(intent);
                }
                finish();
            }
        };

        mSkipButton.setOnClickListener(mSkipListener);

        // The && stops at the first failure, so the no-internet dialog only appears when the
        // fields are valid. checkForChanges runs before updateUserInformation writes the form into
        // mUserInfo.
        mDoneListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateFields() && isNetworkAvailable(v.getContext())) {
                    mInfoChanged = checkForChanges();
                    updateUserInformation();
                    sendInformationToServer();
                }
            }
        };

        mDoneButton.setOnClickListener(mDoneListener);

        //Quando eh postado um novo item na combo de "State" ou "City", eh alterado o adapter.
        // Portando, para pegar o nome selecionado eh necessario obter o mesmo da variavel adapter
        // atualizada. Alem disso, quando o spinner eh alterado para "Select a Country" tem que ser
        // resetado os values dos outros spinners.
        mCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the unselected country, so the saved state and city positions are
                // dropped to keep old indexes out of updateUserInformation and checkForChanges.
                if (position == 0) {
                    positionOfStateSpinner = 0;
                    positionOfCitySpinner = 0;
                }
                // Runs for every country choice, position 0 included; in that case
                // getStateTableValues asks the DAO for country index -1.
                populateStateSpinner();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Runs once here so mState has an adapter before retrieveUserInformation reads its count
        // and sets its selection.
        populateStateSpinner();
        retrieveUserInformation();
    }

    /**
     * Inserts items on the state spinner and adds an onItemLister to
     * listen to state's item selection events.
     */
    public void populateStateSpinner() {
        // Same view as mState, looked up again by id.
        Spinner stateSpinner = (Spinner) findViewById(R.id.state_et);
        // The list depends on the country selected at the time of the call.
        ArrayList<String> stateArray = getStateTableValues();

        stateAdapter = new ArrayAdapter<String>(
                RegisterActivity.this, android.R.layout.simple_spinner_item, stateArray);
        stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        stateSpinner.setAdapter(stateAdapter);
        // The selected state's position is passed directly to populateCitySpinner as the state id,
        // so cities are looked up by spinner position.
        stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                positionOfStateSpinner = position;

                populateCitySpinner(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }
        });
        // Selects the stored state by name, ignoring case; if the name is not in the new list,
        // getItemPositionOnSpinner returns 0.
        if (!UserInformation.getState().equals("")) {
            stateSpinner.setSelection(getItemPositionOnSpinner(stateSpinner, UserInformation.getState()));

        }
    }

    /**
     * Inserts items on the city spinner and adds an onItemLister to
     * listen to city's item selection events.
     *
     * @param id the position of the state item that was selected.
     */
    public void populateCitySpinner(int id) {
        // id is the state spinner position, passed straight to CityDAO.getCitiesByState.
        ArrayList<String> cityArray = getCityTableValuesById(id);
        cityAdapter = new ArrayAdapter<String>(
                RegisterActivity.this, android.R.layout.simple_spinner_item, cityArray);
        cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mCity.setAdapter(cityAdapter);
        mCity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                positionOfCitySpinner = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
        // Selects the stored city by name, falling back to position 0 when it is not in the list.
        if (!UserInformation.getCity().equals("")) {
            mCity.setSelection(getItemPositionOnSpinner(mCity, UserInformation.getCity()));
        }

    }

    /**
     * Loops all items on a spinner until finds the desired one, returning the index of the found item.
     *
     * @param spinner The spinner to find the item.
     * @param item    The name of the item that must be found.
     * @return The index of the found item, or 0 if it is not found.
     */
    private int getItemPositionOnSpinner(AdapterView spinner, String item) {
        // Linear scan that compares each item's toString ignoring case; the first match wins.
        // Example: items ["Select", "Texas"] and "texas" give 1.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equalsIgnoreCase(item)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Requests a list of the DB's states of the selected country.
     *
     * @return. The state list.
     */
    public ArrayList<String> getStateTableValues() {
        ArrayList<String> stateList = new ArrayList<>();

        StateDAO dao = new StateDAO(getApplicationContext());
        dao.open();
        // Subtracts one to turn the spinner position into a country index, because position 0 is
        // the unselected entry. For example, position 3 asks for country 2.
        List<State> states = dao.getAllStates(mCountry.getSelectedItemPosition() - 1);
        dao.close();
        // Names keep the order the DAO returns, so spinner positions follow that order.
        for (State item : states) {
            stateList.add(item.getEst_nome());
        }
        return stateList;
    }

    /**
     * Requests a list of the DB's cities of a state.
     *
     * @param stateId the state id in order to retrieve only the state's cities.
     * @return. The city list.
     */
    public ArrayList<String> getCityTableValuesById(int stateId) {
        ArrayList<String> cityList = new ArrayList<>();

        // The DAO is opened and closed around this single query.
        CityDAO dao = new CityDAO(getApplicationContext());
        dao.open();
        List<City> cities = dao.getCitiesByState(stateId);
        dao.close();
        for (City item : cities) {
            cityList.add(item.getCid_nome());
        }
        return cityList;

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each time the screen comes back to the front, this re-enables back and clears the flag
        // that suppresses request results.
        mIsBackButtonPressed = false;
        mAllowBackPress = true;

        if (mEnableCheckPermissions) {
            PermissionsUtils.checkPermissions(this, false);
        }
    }

    @Override
    public void onBackPressed() {
        // While a send is running, mAllowBackPress is false and back presses are ignored;
        // showError sets it back to true.
        if (mAllowBackPress) {
            if (mIncrementTask != null) {
                // Stops the polling so it cannot post postThread or showError after the screen is
                // left; cancel(true) also interrupts a run in progress.
                mIncrementTask.cancel(true);
            }

            //Seta flag para que durante o proximo request nao altere nenhuma view
            mIsBackButtonPressed = true;

            super.onBackPressed();
        }
    }

    private void callMainActivity(String status) {
        // Hides the progress bar. A status other than "200" shows the status text; "200" opens the
        // saved dialog.
        mPbStatus.setVisibility(View.GONE);

        if (!STATUS_OK.equals(status)) {
            mStatus.setVisibility(View.VISIBLE);
        } else {
            showSavedMessage(mInfoChanged);

        }
    }

    private void showSavedMessage(boolean changed) {
        AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
        // Picks one of three messages: data_not_updated when nothing changed;
        // data_saved_successfully on the first changed save, which also clears the
        // "first_time_saving" flag (default true); data_updated_successfully after that.
        if (!changed) {
            builder.setMessage(getString(R.string.data_not_updated));
        } else {
            if (mPrefs.getBoolean("first_time_saving", true)) {
                builder.setMessage(getString(R.string.data_saved_successfully));
                SharedPreferences.Editor editor = mPrefs.edit();
                editor.putBoolean("first_time_saving", false);
                editor.apply();
            } else {
                builder.setMessage(getString(R.string.data_updated_successfully));
            }
        }


        // The dialog cannot be cancelled, so OK is the only way out, and OK always finishes the
        // activity.
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                finish();
                // From settings, this only finishes; otherwise it also opens mPushClass.
                if (!getIntent().getBooleanExtra("register_from_settings", false)) {
                    Intent intent = new Intent(RegisterActivity.this,
                                    mPushClass);
                    startActivity(intent);
                }
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private boolean validateFields() {
        boolean ok = true;
        // Clears every marker first, so only errors from this run remain visible.
        mGenderContainer.setBackgroundResource(R.drawable.combobox_normal);
        removeErrorIcon(mBirthDate);
        removeErrorIcon(mEmail);
        removeErrorIcon(mName);
        // The name, email, birth date and gender checks all run, so every missing field is marked
        // at once.
        if (mName.getText().length() == 0) {
            ok = false;
            setErrorIcon(mName);
        }
        if (!validateEmail()) {
            ok = false;
        }
        if (mBirthDate.getText().length() == 0) {
            ok = false;
            setErrorIcon(mBirthDate);
        }
        if (!validateGender()) {
            ok = false;
            mGenderContainer.setBackgroundResource(R.drawable.combobox_required);
        }
        // The date range and location checks run only when the basic fields pass, and each shows
        // at most one dialog.
        if (ok) {
            if (!validateBirthDate()) {
                ok = false;
                setErrorIcon(mBirthDate);
                showMessage(getString(R.string.field_birthday_invalid));
            } else {
                // A chosen country needs a state, and a chosen state needs a city. For example,
                // country 2 with state 0 gives the state message; country 2, state 4 and city 0
                // gives the city message.
                if (mCountry.getSelectedItemPosition() != 0 && mState.getSelectedItemPosition() == 0) {
                    ok = false;
                    showMessage(getString(R.string.field_state_cant_be_empty));
                } else if (mCountry.getSelectedItemPosition() != 0 && mState.getSelectedItemPosition() != 0 && mCity.getSelectedItemPosition() == 0) {
                    ok = false;
                    showMessage(getString(R.string.field_city_cant_be_empty));
                }
            }
        }
        return ok;
    }

    private boolean validateGender() {
        boolean result;
        // Position 0 counts as no gender chosen. The container background is set either way as a
        // side effect.
        if (mGender.getSelectedItemPosition() == 0) {
            result = false;
            mGenderContainer.setBackgroundResource(R.drawable.combobox_required);
        } else {
            result = true;
            mGenderContainer.setBackgroundResource(R.drawable.combobox_normal);
        }

        return result;
    }

    private boolean validateEmail() {
        boolean result = false;
        // An empty email shows the icon. A value that fails Patterns.EMAIL_ADDRESS takes focus and
        // shows the email_not_valid error text instead of the icon.
        if (mEmail.getText().length() == 0) {
            setErrorIcon(mEmail);
        } else if (!Patterns.EMAIL_ADDRESS.matcher(mEmail.getText().toString()).matches()) {
            removeErrorIcon(mEmail);
            mEmail.requestFocus();
            mEmail.setError(getString(R.string.email_not_valid));
        } else {
            result = true;
        }
        return result;
    }

    private boolean validateBirthDate() {
        // Moves today to 23:59:59.059, so any time on today's date passes and any date from
        // tomorrow on fails.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 59);
        Date today = calendar.getTime();
        // Reads mCalendar, not the text in the birth date field.
        Date birthDate = mCalendar.getTime();
        if (birthDate.after(today)) {
            return false;
        } else {
            return true;
        }
    }

    private boolean isNetworkAvailable(Context context) {
        // On false, shows the no-internet dialog before returning.
        boolean networkStatus = NetworkUtil.isNetworkAvailable(context, 3);
        if (networkStatus) {
            return true;
        } else {
            showMessage(getString(R.string.message_no_internet));
            return false;
        }
    }

    /**
     * A cancelable dialog with a single OK button that only closes it.
     */
    private void showMessage(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
        builder.setMessage(msg);
        builder.setCancelable(true);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Returns true if any form value differs from what UserInformation currently holds; once
     * changed is true, the later checks short-circuit.
     */
    private boolean checkForChanges() {
        boolean changed = false;
        if (changed || !mName.getText().toString().equals(UserInformation.getName())) {
            changed = true;
        }
        if (changed || !mEmail.getText().toString().equals(UserInformation.getEmail())) {
            changed = true;

        }
        // Uses the displayed birth date as a preferences key to get its MM/dd/yy form, written by
        // updateBirthDate, and compares that with the stored birth date.
        if (changed || !mPrefs.getString(mBirthDate.getText().toString(), "").equals(UserInformation.getBirthDate())) {
            changed = true;

        }
        // Gender is stored as the spinner position in text form, for example "2".
        if (changed || !String.valueOf(mGender.getSelectedItemPosition()).equals(UserInformation.getGender())) {
            changed = true;

        }
        // Country is compared by position, using getCountryPosition on the stored name.
        if (changed || !(mCountry.getSelectedItemPosition() == getCountryPosition(UserInformation.getCountry()))) {
            changed = true;

        }
        // With a state selected, its name is compared; with position 0, any stored non-empty state
        // counts as a change.
        if (positionOfStateSpinner > 0) {
            if (changed || !String.valueOf(stateAdapter.getItem(positionOfStateSpinner)).equals(UserInformation.getState())) {
                changed = true;

            }
        } else {
            if (changed || !UserInformation.getState().equals("")) {
                changed = true;

            }
        }

        // Works like the state check, using the city adapter and the stored city name.
        if (positionOfCitySpinner > 0) {
            if (changed || !String.valueOf(cityAdapter.getItem(positionOfCitySpinner)).equals(UserInformation.getCity())) {
                changed = true;

            }
        } else {
            if (changed || !UserInformation.getCity().equals("")) {
                changed = true;

            }
        }


        return changed;
    }

    private void retrieveUserInformation() {
        mName.setText(UserInformation.getName());
        mEmail.setText(UserInformation.getEmail());
        // The stored birth date is in server format; the reverse preferences entry turns it back
        // into display text, or an empty field if there is no entry.
        mBirthDate.setText(mPrefs.getString(UserInformation.getBirthDate(), ""));
        // Expects a numeric gender string, like the one updateUserInformation writes; an empty
        // value selects position 0.
        mGender.setSelection(TextUtils.isEmpty(UserInformation.getGender()) ? 0 : Integer.parseInt(UserInformation.getGender()));
        mCountry.setSelection(TextUtils.isEmpty(UserInformation.getCountry()) ? 0 : getCountryPosition(UserInformation.getCountry()));
        if (TextUtils.isEmpty(UserInformation.getState())) {
            mState.setSelection(0);
        } else {
            // Looks up the stored state by name and uses its DAO id directly as the spinner
            // position, but only when that id is below the adapter count; otherwise it selects 0.
            State state;
            StateDAO dao = new StateDAO(getApplicationContext());
            dao.open();
            state = dao.getStateByName(UserInformation.getState());
            dao.close();
            if (state != null && state.getId() < mState.getAdapter().getCount()) {
                mState.setSelection(state.getId());
            } else {
                mState.setSelection(0);
            }


        }

        // Matches the city by name ignoring case, like getItemPositionOnSpinner; if there is no
        // match, it selects 0.
        if (!TextUtils.isEmpty(UserInformation.getCity())) {
            int spinnerCity = 0;
            for (int i = 0; i < mCity.getCount(); i++) {
                if (mCity.getItemAtPosition(i).toString().equalsIgnoreCase(UserInformation.getCity())) {
                    spinnerCity = i;
                    break;
                }
            }
            mCity.setSelection(spinnerCity);
        } else {
            mCity.setSelection(0);
        }

    }

    /**
     * Returns the array index plus one, because spinner position 0 is the unselected entry. With
     * country_array [A, B, C], "B" gives 2; an unknown or empty name gives 0. The match is exact
     * and case-sensitive.
     */
    private int getCountryPosition(String country) {
        String[] countries = getResources().getStringArray(R.array.country_array);
        for (int index = 0; index < countries.length; index++) {
            if (countries[index].equals(country)) {
                return index + 1;
            }
        }
        return 0;

    }


    private void updateBirthDate() {
        String format = getString(R.string.birthdate_format);
        // Locale.US fixes the digits and month names whatever the device language.
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
        mBirthDate.setText(sdf.format(mCalendar.getTime()));
        removeErrorIcon(mBirthDate);
        // For example, 5 March 1990 becomes "03/05/90".
        String serverFormat = "MM/dd/yy";
        SimpleDateFormat serverDateFormat = new SimpleDateFormat(serverFormat, Locale.US);
        mBirthDateSent = serverDateFormat.format(mCalendar.getTime());

        // Stores the pair in both directions: display to server for updateUserInformation and
        // checkForChanges, server to display for retrieveUserInformation. apply writes
        // asynchronously.
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(mBirthDate.getText().toString(), mBirthDateSent);
        editor.putString(mBirthDateSent, mBirthDate.getText().toString());
        editor.apply();
    }

    private void updateUserInformation() {
        // Takes the backup before mUserInfo is overwritten, so showError can put the old values
        // back.
        backupUserInformation();

        String[] countries = getResources().getStringArray(R.array.country_array);
        String country = "";
        String state = "";
        String city = "";
        // State and city are saved only when a country is chosen, and only when their positions
        // are past the unselected entry.
        if (mCountry.getSelectedItemPosition() > 0) {
            // Subtracting one undoes the +1 offset used by getCountryPosition.
            country = countries[mCountry.getSelectedItemPosition() - 1];
            if (positionOfStateSpinner > 0) {
                state = String.valueOf(stateAdapter.getItem(positionOfStateSpinner));
            }
            if (positionOfCitySpinner > 0) {
                city = String.valueOf(cityAdapter.getItem(positionOfCitySpinner));
            }
        }
        mUserInfo.setName(mName.getText().toString());
        mUserInfo.setEmail(mEmail.getText().toString());
        // The preferences map the displayed birth date to the server format (MM/dd/yy).
        mUserInfo.setBirthDate(mPrefs.getString(mBirthDate.getText().toString(), ""));
        mUserInfo.setGender(String.valueOf(mGender.getSelectedItemPosition()));
        mUserInfo.setCountry(country);
        mUserInfo.setState(state);
        mUserInfo.setCity(city);
    }

    /**
     * Creates a backup of the user's informations in order to be able
     * to restore them if something goes wrong.
     */
    private void backupUserInformation() {
        // Reads the current stored values through UserInformation's static getters.
        mBackupInformationMap.put("NAME", UserInformation.getName());
        mBackupInformationMap.put("EMAIL", UserInformation.getEmail());
        mBackupInformationMap.put("BIRTH_DATE", UserInformation.getBirthDate());
        mBackupInformationMap.put("GENDER", UserInformation.getGender());
        mBackupInformationMap.put("COUNTRY", UserInformation.getCountry());
        mBackupInformationMap.put("STATE", UserInformation.getState());
        mBackupInformationMap.put("CITY", UserInformation.getCity());
    }

    /**
     * Restores the user's informations from the backup saved in case
     * of user's informations are not saved.
     */
    private void restoreBackupUserInformation() {
        // Writes the snapshot back through mUserInfo's setters.
        mUserInfo.setName(mBackupInformationMap.get("NAME"));
        mUserInfo.setEmail(mBackupInformationMap.get("EMAIL"));
        mUserInfo.setBirthDate(mBackupInformationMap.get("BIRTH_DATE"));
        mUserInfo.setGender(mBackupInformationMap.get("GENDER"));
        mUserInfo.setCountry(mBackupInformationMap.get("COUNTRY"));
        mUserInfo.setState(mBackupInformationMap.get("STATE"));
        mUserInfo.setCity(mBackupInformationMap.get("CITY"));
    }

    private void sendInformationToServer() {
        Log.e("### ", "sendInformationToServer");
        // Blocks back presses and removes both button listeners so a second send cannot start;
        // showError restores them.
        mAllowBackPress = false;
        mStatus.setVisibility(View.GONE);

        mPbStatus.setVisibility(View.VISIBLE);
        mDoneButton.setOnClickListener(null);
        mSkipButton.setOnClickListener(null);

        //Usa uma task para repetir depois de um tempo determinado
        mRequestCount = 0;

        // First run after 100 ms, then every TIME_TO_WAIT_IN_MS. Each run happens on the scheduler
        // thread, so UI work is posted to mHandler.
        mIncrementTask = mScheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                if (mPushController.getGcmId().equals("")) {
                    mRequestCount++;
                } else {
                    // Cancels before posting, so postThread is posted only once.
                    mIncrementTask.cancel(true);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            postThread();
                        }
                    });
                }
                // On the tenth empty poll the task stops and showError runs on the UI thread. A
                // run that finds an id does not touch the count, so only one of the two paths
                // fires.
                if (mRequestCount == 10) {
                    mIncrementTask.cancel(true);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showError();
                        }
                    });
                }
            }
        }, 100, TIME_TO_WAIT_IN_MS, TimeUnit.MILLISECONDS);
    }

    private void postThread() {
        // Cleared so a status from an earlier request is never read.
        mRequestStatus = null;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Blocking server call, kept off the UI thread.
                mRequestStatus = mPushController.updateUserInformation(mPushConfig);

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        //Se o flag estiver true quer dizer que quando estava requisitando ao 
                        //servidor foi pressionado o botal de back.
                        if (!mIsBackButtonPressed) {
                            // Only "200" goes to callMainActivity; any other status, null
                            // included, goes to showError.
                            if (STATUS_OK.equals(mRequestStatus)) {
                                callMainActivity(mRequestStatus);
                            } else {
                                showError();
                            }
                        }
                    }
                });
            }

        });
        thread.start();

    }

    public void showError() {
        // Undoes the state set by sendInformationToServer: back is allowed again, the backup is
        // restored, the progress bar is hidden, the status text is shown and both button listeners
        // are reattached.
        mAllowBackPress = true;
        restoreBackupUserInformation();
        mPbStatus.setVisibility(View.GONE);
        mStatus.setVisibility(View.VISIBLE);
        mDoneButton.setOnClickListener(mDoneListener);
        mSkipButton.setOnClickListener(mSkipListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed with no further action.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Kept as fields so sendInformationToServer can detach these listeners and showError can
     * reattach them.
     */
    private View.OnClickListener mSkipListener;
    private View.OnClickListener mDoneListener;
    private DatePickerDialog.OnDateSetListener mDateListener;

    public void setErrorIcon(EditText view) {
        int icon = R.drawable.indicator_input_error;
        // Puts the icon in the right-hand compound drawable slot; removeErrorIcon clears all four
        // slots.
        view.setCompoundDrawablesWithIntrinsicBounds(0, 0, icon, 0);
    }

    public void removeErrorIcon(EditText view) {
        view.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    }

    /**
     * Must be called after onCreate, because onCreate resets mPushClass to PushActivity.
     */
    public void setPushActivity(Class<? extends PushActivity> activityClass) {
        mPushClass = activityClass;
    }
}
