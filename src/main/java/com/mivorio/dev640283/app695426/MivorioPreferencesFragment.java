package com.mivorio.dev640283.app695426;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
    /**
     * Left empty and final, so subclasses cannot add work to onCreatePreferences().
     */
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // This method is empty
    }
}
