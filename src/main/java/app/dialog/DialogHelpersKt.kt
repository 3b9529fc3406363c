package app.dialog

import com.afollestad.materialdialogs.MaterialDialog as DialogBuilder

/** Helper function for invoking a list of functions with an single argument type.  */
fun List<DialogBuilder.() -> kotlin.Unit>.invokeAll(dialog: DialogBuilder) {
    // Blocks run in list order, each on the same builder instance.
    for (block in this) {
        block(dialog)
    }
}
