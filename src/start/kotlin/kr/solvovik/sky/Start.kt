/*
 * Runs the app's launcher screen once, outside a device, and reports what it shows. main hands the
 * nested Screen class to JUnit. The Robolectric runner on Screen supplies the simulated Android
 * runtime in which launch finds, starts and renders the activity.
 */
package kr.solvovik.sky

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start: Robolectric plays Android's part. It asks the manifest for the launcher activity,
 * creates it, lets the main looper run, prints the texts on the screen and saves it as
 * target/start.png. Run: mvn -q test-compile exec:exec@start
 */
object Start {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore.runClasses(Screen::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        // Exits with status 1 when any test failed, after the traces are printed to stderr.
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }

    @RunWith(RobolectricTestRunner::class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    class Screen {
        @Test
        fun launch() {
            val app = RuntimeEnvironment.getApplication()
            // Resolves the launcher activity through the package manager, so no activity class is
            // named in this code.
            val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
                ?: error("no launcher activity in the manifest")
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            // setup drives the activity through create, start and resume, so its views exist
            // before they are read.
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            val root = activity.window.decorView
            println("== ${type.simpleName}")
            // Depth-first walk that prints shown, non-blank TextView text; Buttons and EditTexts
            // are TextViews, so their labels print too.
            fun texts(v: View) {
                if (v is TextView && v.isShown && v.text.isNotBlank()) println(v.text)
                if (v is ViewGroup) for (i in 0 until v.childCount) texts(v.getChildAt(i))
            }
            texts(root)
            val png = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(png))
            File("target/start.png").outputStream().use { png.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== target/start.png ${root.width}x${root.height}")
        }
    }
}
