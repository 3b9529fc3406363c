/*
 * Drives the about page the way a user reaches it: it taps the settings screen's about row,
 * launches the activity that tap recorded, then taps each page item in turn. After each tap it
 * checks the intent, dialog or toast that results. It ends by pressing the up button and checking
 * that the page finishes. Items are found by a depth-first search for their visible text, not by
 * view ids. Koin is stopped after each test so no global context carries into the next one.
 */
package com.daltano.ping.activity

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.daltano.ping.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Searches depth first, children in index order, and returns the first TextView whose text starts
 * with prefix. Other views and empty groups give null.
 */
private fun View.findText(prefix: String): TextView? = when (this) {
    is TextView -> takeIf { text.startsWith(prefix) }
    is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findText(prefix) }
    else -> null
}

@RunWith(RobolectricTestRunner::class)
class AboutActivityTest {

    @After
    fun tearDown() = stopKoin()

    @Test
    fun aboutRowOpensPageWhoseItemsDoWhatTheySay() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        (settings.supportFragmentManager.fragments.first() as PreferenceFragmentCompat).findPreference<Preference>("about")!!.performClick()
        val started = shadowOf(settings).nextStartedActivity
        // The about activity is built from the intent the row recorded, so the test fails if that
        // row stops naming AboutActivity.
        val activity = Robolectric.buildActivity(AboutActivity::class.java, started).setup().get()
        val page = activity.window.decorView
        // Clicks the parent of the matching text, treated here as the row that handles the tap. A
        // title that is not found fails with a NullPointerException.
        fun click(title: String) = (page.findText(title)!!.parent as View).performClick()
        // Each call takes one recorded started activity off the queue, so every call must follow
        // the click that produced it.
        fun next() = shadowOf(activity).nextStartedActivity

        assertEquals(R.drawable.ic_app_icon, shadowOf(page.findViewById<ImageView>(mehdi.sakout.aboutpage.R.id.image).drawable).createdFromResId)
        assertNotNull(page.findText(activity.getString(R.string.app_about_desc_test)))
        for ((title, url) in listOf("Release Notes" to "release-notes", "Open Source Libraries" to "open-source-libraries",
            "Privacy policy" to "privacy-policy")) {
            click(title)
            // Each link item must open the shared base URL with the item's own path appended.
            assertEquals("https://pages.example/$url", next().data.toString())
        }
        click("Notice")
        // Notice opens a dialog, not an intent, so its text is searched for in the dialog's own
        // view tree.
        assertNotNull(ShadowDialog.getLatestDialog().window!!.decorView.findText(activity.getString(R.string.notice_content)))

        click("Support & feedback")
        // The mail intent arrives wrapped in the started intent's EXTRA_INTENT and is unwrapped to
        // check its mailto data and SENDTO action.
        val mail = next().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("mailto:feedback@mail.example" to Intent.ACTION_SENDTO, mail.data.toString() to mail.action)
        // With activity checking on, Robolectric throws ActivityNotFoundException for an intent
        // nothing resolves. The second tap must turn that into the no-email-client toast.
        shadowOf(activity.application).checkActivities(true)
        click("Support & feedback")
        assertEquals(activity.getString(R.string.no_email_clients), ShadowToast.getTextOfLatestToast())
        // Switched off again so the later taps only record their intents.
        shadowOf(activity.application).checkActivities(false)

        click("Rate us")
        assertTrue(next().data.toString().startsWith("https://play.google.com/store/apps/details?id="))
        click("Copyrights")
        assertEquals(page.findText("Copyrights")!!.text, ShadowToast.getTextOfLatestToast())

        // The home item is the action-bar up button. Idling the main looper runs any posted work
        // before isFinishing is checked.
        shadowOf(activity).clickMenuItem(android.R.id.home)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }
}
