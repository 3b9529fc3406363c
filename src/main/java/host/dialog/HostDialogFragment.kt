/*
 * Shows a dialog for choosing the ping host, either from a preset list or as a custom URL the user
 * types. show builds a HostState from stored preferences and passes it as a Parcelable argument.
 * onCreateDialog restores that state and wires the checkbox, text field and spinner to update it.
 * The OK handler saves the resulting host and reports its authority to the activity through
 * HostListener. The text watcher checks custom input and enables or disables OK, so any change to
 * the text also refreshes the button.
 */
package host.dialog

import android.app.Dialog
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.google.android.material.textfield.TextInputLayout
import com.daltano.ping.R
import org.koin.android.ext.android.get
import prefs.Preferences
import settings.PingPreferences

class HostDialogFragment : DialogFragment() {

    /**
     * Edit state shared by every view listener and read by the OK handler; it is set in
     * onCreateDialog before any listener is attached.
     */
    private lateinit var builder: HostState
    private var positiveButton: View? = null
    private var hostValues: Array<CharSequence>? = null
    private var listener: HostListener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val arguments = requireArguments()
        builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arguments.getParcelable("HostDialog", HostState::class.java)!!
        } else {
            arguments.getParcelable<Parcelable>("HostDialog") as HostState
        }
        hostValues = resources.getTextArray(R.array.host_values)

        val dialog = MaterialDialog(requireContext())
            .title(null, "Host/IP")
            .negativeButton(android.R.string.cancel)
            .positiveButton(android.R.string.ok, null) {
                val view = it.getCustomView()
                val customCheckBox = view.findViewById<CheckBox>(R.id.custom_host)!!
                // With the custom box ticked the typed host is used, and the literal applies only
                // while host is still null. Otherwise the preset at the last recorded spinner
                // index is used.
                val host = if (customCheckBox.isChecked) builder.host ?: "http://google.com/"
                else hostValues!![builder.selected].toString()
                this@HostDialogFragment.get<PingPreferences>()
                    .host = host

                listener?.putValue(
                    "host", Uri.parse(host)
                        .authority
                )

            }
        dialog.customView(R.layout.dialog_host, null, true, true).apply {
            val hostLayout = getCustomView()
            val customCheckBox = hostLayout.findViewById<CheckBox>(R.id.custom_host)
            val input = hostLayout.findViewById<EditText>(android.R.id.input)
            val inputArea = hostLayout.findViewById<TextInputLayout>(android.R.id.inputArea)
            val spinner = hostLayout.findViewById<Spinner>(R.id.spinner)
            customCheckBox.setOnCheckedChangeListener { _, b ->
                onCustomHostChanged(this@HostDialogFragment, inputArea, spinner, input, b)
            }
            input.addTextChangedListener(object : TextWatcher {
                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                    builder.host = (s ?: "").toString()
                        .trim()
                    // Only a custom host is validated; preset hosts are always accepted
                    if (builder.custom) {
                        inputArea.error =
                            when {
                                !builder.host!!.startsWith("http://") && !builder.host!!.startsWith(
                                    "https://"
                                ) -> getString(
                                    R.string.host_error_start_http
                                )
                                !builder.host!!.contains(".") || builder.host!!.endsWith(
                                    "."
                                ) -> getString(
                                    R.string.empty_host
                                )
                                else -> null
                            }
                    } else inputArea.error = null
                    // OK stays disabled while any error is shown, so an invalid custom host cannot
                    // be saved.
                    positiveButton!!.isEnabled = inputArea.error == null
                }

                override fun afterTextChanged(s: Editable?) {}

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }
            })

            spinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // Recording the index keeps the OK handler's preset choice in step with the
                    // spinner. In preset mode the field is refilled to mirror the chosen preset.
                    builder.selected = position
                    if (!builder.custom) {
                        input.setText(hostValues!![position])
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }
            // This must be assigned before the checkbox and text are set below, because those
            // calls fire the text watcher, which dereferences positiveButton.
            positiveButton = getActionButton(WhichButton.POSITIVE)
            val host = builder.host
            // Ticking the box runs onCustomHostChanged, which clears the input. Setting the stored
            // host afterwards keeps a saved custom URL from being wiped.
            customCheckBox.isChecked = builder.custom
            spinner.setSelection(builder.selected)
            input.setText(host)
            inputArea.isEnabled = builder.custom
        }


        return dialog
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The hosting activity must implement HostListener, or this cast throws
        // ClassCastException.
        listener = context as HostListener
    }

    class HostState(
        var custom: Boolean = false,
        var selected: Int = 0,
        var host: String? = null
    ) : Parcelable {
        override fun describeContents(): Int = 0
        /**
         * Fields are written in a fixed order: custom as 1 or 0, then selected, then the nullable
         * host. createFromParcel reads them back in the same order.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(if (custom) 1 else 0)
            dest.writeInt(selected)
            dest.writeString(host)
        }

        class HostStateCreator : Parcelable.Creator<HostState> {
            override fun createFromParcel(source: Parcel): HostState = HostState(
                source.readInt() != 0,
                source.readInt(),
                source.readString()
            )

            override fun newArray(size: Int): Array<HostState?> = arrayOfNulls(size)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<HostState> = HostStateCreator()
        }
    }

    private fun onCustomHostChanged(
        b: HostDialogFragment,
        inputArea: TextInputLayout,
        spinner: Spinner,
        input: EditText,
        isChecked: Boolean
    ) {
        // The mode is updated before setText so the watcher checks the text under the new mode.
        // Ticking empties the field, which then shows the http error and disables OK until a valid
        // URL is typed.
        b.builder.custom = isChecked
        inputArea.isEnabled = isChecked
        spinner.isEnabled = !isChecked
        input.setText(
            if (isChecked) ""
            else hostValues!![spinner.selectedItemPosition]
        )
        if (!isChecked)
            inputArea.error = null
    }

    companion object {
        fun show(context: FragmentActivity) {
            val dialog =
                context.supportFragmentManager.findFragmentByTag("HostDialog")
            // Any existing instance under the same tag is dismissed and removed first, so only one
            // host dialog is shown.
            if (dialog is DialogFragment) {
                dialog.dismiss()
                context.supportFragmentManager.beginTransaction()
                    .remove(dialog)
                    .commit()
            }

            val hostValues = context.resources.getStringArray(R.array.host_values)
            val builder = HostState()
            builder.host = Preferences.getSharedPreferences(context)
                .getString("host", hostValues[0])
            // A stored host that is not one of the presets counts as custom
            builder.custom = hostValues.find { it == builder.host } == null
            builder.selected = maxOf(hostValues.indexOf(builder.host), 0)

            val arg = Bundle()
            arg.putParcelable("HostDialog", builder)

            HostDialogFragment().apply {
                arguments = arg
            }.show(context.supportFragmentManager, "HostDialog")
        }
    }
}
