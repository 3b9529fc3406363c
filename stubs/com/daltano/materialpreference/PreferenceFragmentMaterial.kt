// Stand-in for the app maker's material preference library: only what the app calls; not the real library.
// Shows the nested PreferenceScreen named by the root-key argument instead of the whole screen.
package com.daltano.materialpreference

import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen

abstract class PreferenceFragmentMaterial : PreferenceFragmentCompat() {

    override fun setPreferenceScreen(preferenceScreen: PreferenceScreen?) {
        val root = arguments?.getString(ARG_PREFERENCE_ROOT)
        val nested = root?.let { preferenceScreen?.findPreference<PreferenceScreen>(it) }
        super.setPreferenceScreen(nested ?: preferenceScreen)
    }

    companion object {
        const val ARG_PREFERENCE_ROOT = "com.daltano.materialpreference.PreferenceFragmentMaterial.PREFERENCE_ROOT"
    }
}
