// Stand-in for the app maker's material preference library: only what the app calls; not the real library.
package com.daltano.materialpreference

typealias Preference = androidx.preference.Preference
typealias SwitchPreference = androidx.preference.SwitchPreferenceCompat
