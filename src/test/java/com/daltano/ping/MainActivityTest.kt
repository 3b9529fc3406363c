/*
 * Launches MainActivity the way the launcher does and checks its initial state: 20 status rows,
 * Start visible, Stop hidden. It then renders the window into a PNG.
 */
package com.daltano.ping

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.daltano.ping.activity.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Native graphics mode makes drawing produce real pixels. The qualifiers give 360×640 dp at xhdpi
 * (2×), which is 720×1280 px.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class MainActivityTest {

    @After
    fun tearDown() = stopKoin()

    /** The start command: launches the app as the launcher does and writes target/screenshots/main.png. */
    @Test
    fun startsAsLauncherWithStatusPageAndStart() {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        val rows = activity.findViewById<ViewGroup>(R.id.status_container)
        // The status list starts with 20 rows before any ping runs.
        assertEquals(20, rows.childCount)
        val toolbar = activity.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
        assertTrue(toolbar.menu.findItem(R.id.action_start).isVisible)
        assertFalse(toolbar.menu.findItem(R.id.action_stop).isVisible)

        val root = activity.window.decorView
        // If layout has not run yet, the decor view is sized to match the qualifier's 720×1280 px.
        if (root.width == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, 720, 1280)
        }
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the test's working directory.
        File("target/screenshots").mkdirs()
        File("target/screenshots/main.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
