/*
 * Walks the host dialog opened from the ping settings screen. Picking a preset fills the input,
 * saving it updates the host row, and reopening shows it again. A custom host is then typed,
 * rejected while invalid, kept across recreation and saved. Finally an edit that is cancelled must
 * leave the saved host alone. The helpers look up the activity, fragment and dialog again on every
 * call because recreate replaces them. The saved host is read back through a new PingPreferences
 * each time.
 */
package host.dialog

import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import androidx.preference.Preference
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.customview.getCustomView
import com.daltano.ping.R
import com.daltano.ping.activity.SettingsActivity
import com.google.android.material.textfield.TextInputLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import settings.PingPreferences
import settings.SettingsFragment

@RunWith(RobolectricTestRunner::class)
class HostDialogFragmentTest {

    @After
    fun tearDown() = stopKoin()

    @Test
    fun presetThenCustomHostIsValidatedSavedAndKept() {
        val app = RuntimeEnvironment.getApplication()
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        // A lambda so the manager always comes from the current activity after recreate().
        val manager = { controller.get().supportFragmentManager }
        fun idle() = shadowOf(Looper.getMainLooper()).idle()
        // Returns the clicked preference after idling, so its refreshed summary can be read.
        fun click(key: String) = (manager().findFragmentByTag("SettingsActivity") as SettingsFragment)
            .findPreference<Preference>(key)!!.apply { performClick(); idle() }
        fun dialog() = (manager().findFragmentByTag("HostDialog") as HostDialogFragment).dialog as MaterialDialog
        fun <T : View> find(id: Int) = dialog().getCustomView().findViewById<T>(id)
        fun error() = find<TextInputLayout>(android.R.id.inputArea).error
        fun input() = find<EditText>(android.R.id.input)
        fun button(which: WhichButton) = dialog().getActionButton(which)
        click("screen_ping")
        click("host")
        // Selects preset 1. Idling lets the selection reach the spinner's listener, which fills
        // the input.
        find<Spinner>(R.id.spinner).setSelection(1)
        idle()
        assertEquals("https://www.bing.com/", input().text.toString())
        button(WhichButton.POSITIVE).performClick()
        // Clicking host reopens the dialog and returns the row. Its summary is the saved URL
        // without the scheme and trailing slash.
        assertEquals("www.bing.com", click("host").summary)
        assertEquals("https://www.bing.com/", input().text.toString())

        // Ticking custom host clears the input.
        find<CheckBox>(R.id.custom_host).performClick()
        assertEquals("", input().text.toString())
        input().setText("example.com")
        // Input without an http scheme gets the start-with-http error and disables OK.
        assertEquals(app.getString(R.string.host_error_start_http), error())
        assertFalse(button(WhichButton.POSITIVE).isEnabled)
        input().setText("http://local")
        // A scheme alone is not enough: this input gets the empty-host error.
        assertEquals(app.getString(R.string.empty_host), error())
        input().setText("http://127.0.0.1:8080/")
        // Recreated while the dialog is open with a valid custom host typed. The checkbox must
        // come back ticked.
        controller.recreate()
        idle()
        assertTrue(find<CheckBox>(R.id.custom_host).isChecked)
        button(WhichButton.POSITIVE).performClick()
        assertEquals("http://127.0.0.1:8080/", PingPreferences(app).host)
        // The summary shows the host and port without the scheme or trailing slash.
        assertEquals("127.0.0.1:8080", click("host").summary)

        assertTrue(find<CheckBox>(R.id.custom_host).isChecked)
        assertEquals("http://127.0.0.1:8080/", input().text.toString())
        input().setText("http://other.example/")
        // Cancel discards the new text, so the stored host stays the one saved before.
        button(WhichButton.NEGATIVE).performClick()
        assertEquals("http://127.0.0.1:8080/", PingPreferences(app).host)
    }
}
