/*
 * Drives the profile registration screen under Robolectric. select() picks a spinner entry by its
 * text and idles so the next spinner reloads, and fillIn() sets name, email, a birth date through
 * the date picker, gender, and then country, state and city in that order. Tests that submit first
 * call registerWithGcm() so the screen has a GCM id to send. That helper then resets the stub
 * server, so only requests made after it are counted. The tests check the shipped state and city
 * lists, validation that blocks sending, the sent JSON and stored profile on success, and that a
 * server error keeps the screen open.
 */
package com.lge.push.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.lge.advertisementwidget.FreshProcess;
import com.lge.advertisementwidget.Waits;
import com.lge.gcm.client.core.GCMRegister;
import com.lge.push.R;
import com.lge.push.core.PushController;
import com.lge.push.util.UserInformation;
import com.lge.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    private static final String REGISTER = "/pushserver/device/register";

    @Rule
    public FreshProcess process = new FreshProcess();

    private StubServer server;
    private Application app;
    private RegisterActivity activity;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Spinner spinner(int id) {
        return activity.findViewById(id);
    }

    /**
     * Selecting by displayed text keeps the test independent of list order. Idling lets the
     * selection listener fill the dependent spinner before the caller selects from it. Throws when
     * the text is not offered.
     */
    private void select(int id, String item) {
        Spinner spinner = spinner(id);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(item)) {
                spinner.setSelection(i);
                idle();
                return;
            }
        }
        throw new AssertionError(item + " is not offered");
    }

    private void fillIn(String name, String email) {
        ((EditText) activity.findViewById(R.id.name_et)).setText(name);
        ((EditText) activity.findViewById(R.id.email_et)).setText(email);
        // Clicking the birth date field opens a DatePickerDialog. Month 4 is zero-based, so the
        // date is 20 May 1990, which the sent body shows as 05/20/90.
        activity.findViewById(R.id.birthdate_et).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(1990, 4, 20);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // Gender is chosen by position 2, not by text.
        spinner(R.id.gender_sp).setSelection(2);
        // Country, state and city must be picked in this order, because each list is filled from
        // the choice above it.
        select(R.id.country_et, "Brasil");
        select(R.id.state_et, "Ceará");
        select(R.id.city_et, "Fortaleza");
    }

    /** Registers with GCM as the app does, so that the screen finds the registration id. */
    private void registerWithGcm() throws Exception {
        // Waits for both a stored GCM id and a push register request. reset() then clears the
        // server, so later checks see only the profile submission.
        new GCMRegister(app).registerClient(PushController.getInstance().getConfig(), false);
        Waits.until("the registration", () -> !PushController.getInstance().getGcmId().isEmpty()
                && !server.requests(REGISTER).isEmpty());
        server.reset();
    }

    @Test
    public void statesComeFromTheShippedListAndAStateBringsItsCities() {
        select(R.id.country_et, "Brasil");
        Spinner states = spinner(R.id.state_et);
        // 28 entries: one leading entry at position 0, then the states from Acre at 1 to Tocantins
        // at 27.
        assertEquals(28, states.getCount());
        assertEquals("Acre", states.getItemAtPosition(1));
        assertEquals("Tocantins", states.getItemAtPosition(27));

        select(R.id.state_et, "São Paulo");

        Spinner cities = spinner(R.id.city_et);
        // São Paulo offers three cities after the leading entry, with Campinas first and São Paulo
        // at position 3.
        assertEquals(4, cities.getCount());
        assertEquals("Campinas", cities.getItemAtPosition(1));
        assertEquals("São Paulo", cities.getItemAtPosition(3));
    }

    @Test
    public void anEmptyNameOrABadEmailIsShownAndNothingIsSent() throws Exception {
        registerWithGcm();
        fillIn("", "maria@example.com");
        activity.findViewById(R.id.done_bt).performClick();
        // Index 2 of getCompoundDrawables is the right-hand drawable, which marks the empty name.
        assertTrue(((EditText) activity.findViewById(R.id.name_et)).getCompoundDrawables()[2] != null);

        fillIn("Maria", "maria.example.com");
        activity.findViewById(R.id.done_bt).performClick();
        // Sleeps and idles so that any background send would have reached the server before the
        // test asserts that none did.
        Thread.sleep(1500);
        idle();

        assertEquals("Invalid email", ((EditText) activity.findViewById(R.id.email_et)).getError().toString());
        assertTrue(server.requests(REGISTER).isEmpty());
        // Nothing is saved locally either, so the name stays empty.
        assertEquals("", UserInformation.getName());
    }

    @Test
    public void aValidProfileIsSentWithTheGcmIdAndKeptEncrypted() throws Exception {
        registerWithGcm();
        fillIn("Maria", "maria@example.com");

        activity.findViewById(R.id.done_bt).performClick();

        // Waits for the success AlertDialog, which appears only after the server has answered.
        Waits.until("the saved message", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(app.getString(R.string.data_saved_successfully),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        JSONObject sent = new JSONObject(server.requests(REGISTER).get(0).body);
        assertEquals(PushController.getInstance().getGcmId(), sent.getString("GCM_ID"));
        assertEquals("Maria", sent.getString("NAME"));
        assertEquals("05/20/90", sent.getString("BIRTH_DATE"));
        assertEquals("Fortaleza", sent.getString("CITY"));
        // The stored NAME must not contain the plain name, yet UserInformation returns it, so the
        // value is decoded when read.
        String stored = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).getString("NAME", "");
        assertFalse(stored.contains("Maria"));
        assertEquals("Maria", UserInformation.getName());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling after the dialog's positive button is clicked lets the screen finish.
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRefusedProfileKeepsTheScreenOpenWithTheError() throws Exception {
        registerWithGcm();
        // A 500 answer must leave exactly one request sent, the status text shown, the screen open
        // and no name stored.
        server.answer(REGISTER, 500, "");
        fillIn("Maria", "maria@example.com");

        activity.findViewById(R.id.done_bt).performClick();

        Waits.until("the error", () -> activity.findViewById(R.id.tv_status).getVisibility() == View.VISIBLE);
        assertEquals(1, server.requests(REGISTER).size());
        assertFalse(activity.isFinishing());
        assertEquals("", UserInformation.getName());
    }
}
