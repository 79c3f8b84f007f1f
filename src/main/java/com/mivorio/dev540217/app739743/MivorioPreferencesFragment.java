/*
 * Preference fragment whose onCreatePreferences adds nothing; the method is final, so subclasses
 * cannot override it.
 */
package com.mivorio.dev540217.app739743;

import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences(android.os.Bundle savedInstanceState, String rootKey) {
    }
}
