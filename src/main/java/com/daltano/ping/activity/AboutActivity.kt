package com.daltano.ping.activity

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.afollestad.materialdialogs.MaterialDialog
import com.daltano.ping.R
import utils.openUrl
import mehdi.sakout.aboutpage.AboutPage
import mehdi.sakout.aboutpage.Element
import java.util.Calendar

class AboutActivity : AppCompatActivity() {

    /**
     * Each handler takes a View it does not use, so that its signature matches the click listener
     * and it can be passed as a function reference.
     */
    private fun openLibrariesPage(view: View) {
        openUrl("https://pages.example/open-source-libraries")
    }

    private fun openPrivacyPolicy(view: View) {
        openUrl("https://pages.example/privacy-policy")
    }

    private fun showNoticeDialog(view: View) {
        MaterialDialog(this)
            .title(R.string.notice_)
            .message(R.string.notice_content)
            .positiveButton(android.R.string.ok)
            .show()
    }

    private fun sendSupportEmail(view: View) {
        // ACTION_SENDTO with a mailto URI limits the choice to apps that handle email, and
        // EXTRA_EMAIL also fills in the recipient.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:feedback@mail.example"))
            .putExtra(Intent.EXTRA_EMAIL, arrayOf("feedback@mail.example"))
            .putExtra(Intent.EXTRA_SUBJECT, "SD: Support & feedback")

        // If no app can take the intent, the ActivityNotFoundException is caught and a short toast
        // is shown instead of a crash.
        try {
            startActivity(Intent.createChooser(intent, getString(R.string.send_through)))
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(baseContext, R.string.no_email_clients, Toast.LENGTH_SHORT).show()
        }
    }

    private fun showCopyrightToast(copyrights: String, view: View) {
        Toast.makeText(view.context, copyrights, Toast.LENGTH_SHORT).show()
    }

    private fun buildCopyrightItem(): Element {
        val currentYear = Calendar.getInstance().get(Calendar.YEAR)
        val copyrights = "Copyrights ${Typography.copyright} 2015 - $currentYear Jordan Lee"
        return Element()
            .setTitle(copyrights)
            .setIconTint(R.color.about_item_icon_color)
            .setGravity(Gravity.CENTER)
            .setOnClickListener { showCopyrightToast(copyrights, it) }
    }

    private fun openReleaseNotes(view: View) {
        openUrl("https://pages.example/release-notes")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        // The toolbar must be set as the action bar after setContentView; this is what makes
        // supportActionBar non-null, which the !! below depends on.
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        val actionBar = supportActionBar!!
        actionBar.setDisplayHomeAsUpEnabled(true)

        // Entries appear in the order they are added. addGroup puts a "Feedback" header before the
        // support entry, and create() returns the finished View.
        val aboutPage = AboutPage(this)
            .setImage(R.drawable.ic_app_icon)
            .setDescription(getString(R.string.app_about_desc_test))
            .addItem(Element()
                .setTitle("Release Notes")
                .setOnClickListener(::openReleaseNotes)
            )
            .addItem(
                Element()
                    .setTitle("Open Source Libraries")
                    .setOnClickListener(::openLibrariesPage)
            )
            .addItem(
                Element()
                    .setTitle(getString(R.string.privacy_policy))
                    .setOnClickListener(::openPrivacyPolicy)
            )
            .addItem(
                Element()
                    .setTitle(getString(R.string.notice_))
                    .setOnClickListener(::showNoticeDialog)
            )
            .addGroup("Feedback")
            .addItem(
                Element()
                    .setTitle(getString(R.string.support_n_feedback))
                    .setIconDrawable(R.drawable.about_icon_email)
                    .setIconTint(R.color.about_instagram_color)
                    .setOnClickListener(::sendSupportEmail)
            )
            .addPlayStore("com.example.ping")
            .addItem(buildCopyrightItem())
            .create()

        // The layout must contain a LinearLayout with this id, or findViewById fails here.
        findViewById<LinearLayout>(R.id.main_content).addView(aboutPage)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home id is the toolbar's up arrow. It finishes the activity but still passes the
        // item to super and returns super's result.
        if (item.itemId == android.R.id.home) finish()
        return super.onOptionsItemSelected(item)
    }
}
