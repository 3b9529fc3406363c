package app.dialog

import com.afollestad.materialdialogs.MaterialDialog

/** Helper function for invoking a list of functions with an single argument type.  */
fun List<MaterialDialog.() -> Unit>.invokeAll(dialog: MaterialDialog) {
    // Blocks run in list order, each on the same builder instance.
    for (block in this) {
        // A block that throws stops the blocks after it; an empty list leaves the dialog
        // untouched.
        block(dialog)
    }
}
