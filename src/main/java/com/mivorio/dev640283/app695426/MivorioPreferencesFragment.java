package com.mivorio.dev640283.app695426;

import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
    /**
     * Left empty and final, so subclasses cannot add work to a().
     */
    @Override
    public final void a() {
        // This method is empty
    }
}
