/*
 * Keeps an in-memory set of Integers mirrored to the default shared preferences as a string set
 * under INTS_KEY. The constructor loads the set, and add and remove write its whole current
 * contents back after each change.
 */
package com.lge.advertisementwidget.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.util.Log;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Set of ints that is kept persisted in the default shared preferences.
 */
public class PersistableIntLinkedHashSet extends LinkedHashSet<Integer> {

    private final SharedPreferences mPrefs;
    public static final String INTS_KEY = "persitableInts";

    public PersistableIntLinkedHashSet(Context context) {

        mPrefs =  PreferenceManager.getDefaultSharedPreferences(context);
        // Each stored value must parse as an int, since Integer.parseInt throws on anything else;
        // super.add skips the write-back that add performs.
        Set<String> strings = mPrefs.getStringSet(INTS_KEY, new HashSet<String>());
        for (String id : strings) {
            Log.d("id ==> ", id);
            super.add(Integer.parseInt(id));
        }
    }

    @Override
    public synchronized boolean add(Integer value) {
        boolean add = super.add(value);
        // Builds a new string set from the current contents and writes it only when the element
        // was new; apply saves asynchronously.
        Set<String> actualInts = getActualList();

        if (add) {
            actualInts.add(String.valueOf(value));
            mPrefs.edit().putStringSet(INTS_KEY, actualInts).apply();
        }
        return add;
    }

    @NonNull
    private Set<String> getActualList() {
        // A fresh HashSet keeps no order, so after a reload the elements follow the stored set's
        // iteration order, not their insertion order.
        Set<String> actualInts = new HashSet<>();
        for (Integer thisInt : this) {

            actualInts.add(String.valueOf(thisInt));
        }
        return actualInts;
    }

    @Override
    public synchronized boolean remove(Object value) {
        boolean removed = super.remove(value);
        Set<String> actualInts = getActualList();

        if (removed) {
            actualInts.remove(value);
            mPrefs.edit().putStringSet(INTS_KEY, actualInts).apply();
        }
        return removed;
    }
}
