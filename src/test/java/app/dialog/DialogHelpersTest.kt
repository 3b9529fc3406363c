/*
 * Checks that invokeAll applies a list of dialog-receiver blocks to one dialog.
 */
package app.dialog

import com.afollestad.materialdialogs.MaterialDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DialogHelpersTest {

    /**
     * App.onCreate starts Koin for each test's application, so it is stopped here before the next
     * start.
     */
    @After
    fun tearDown() = stopKoin()

    @Test
    fun invokeAllRunsEachBlockInOrderOnOneDialog() {
        val dialog = MaterialDialog(RuntimeEnvironment.getApplication())
        val calls = mutableListOf<Pair<String, MaterialDialog>>()
        listOf<MaterialDialog.() -> Unit>({ calls += "first" to this }, { calls += "second" to this }, { calls += "third" to this })
            .invokeAll(dialog)
        // The pairs check both the call order and that every block received the same dialog.
        assertEquals(listOf("first" to dialog, "second" to dialog, "third" to dialog), calls)
    }
}
