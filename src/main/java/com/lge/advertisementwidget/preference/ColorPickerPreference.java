/*
 * Stores an int colour for a settings screen: a click opens a list dialog of the colour strings
 * from the resource array, and the chosen one is parsed, offered to the change listener and, if
 * accepted, persisted.
 */
package com.lge.advertisementwidget.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;

import com.lge.advertisementwidget.R;

/**
 * A preference holding a colour, picked from R.array.default_color_choice_values.
 */
public class ColorPickerPreference extends Preference {

    private int mValue;

    public ColorPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getValue() {
        return mValue;
    }

    /**
     * Persists the colour and calls notifyChanged so the preference's shown view is refreshed.
     */
    public void setValue(int value) {
        mValue = value;
        persistInt(value);
        notifyChanged();
    }

    @Override
    protected void onClick() {
        final String[] colors = getContext().getResources().getStringArray(R.array.default_color_choice_values);
        new AlertDialog.Builder(getContext())
                .setTitle(getTitle())
                .setItems(colors, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog lists the raw strings, so each array entry must be one that
                        // Color.parseColor accepts, such as "#FF0000", or this throws; a change
                        // listener returning false vetoes the choice and nothing is stored.
                        int color = Color.parseColor(colors[which]);
                        if (callChangeListener(color)) {
                            setValue(color);
                        }
                    }
                })
                .show();
    }
}
