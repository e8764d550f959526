/*
 * Runs the app inside Robolectric as a program. main hands the -e and --ez triples from the
 * command line to launch through the start.extras system property, and launch turns them into
 * extras on the launcher intent. launch grants every requested permission and builds MainActivity.
 * Then, for twelve steps of 500 ms of looper time, it builds each activity and LockService start
 * the app asks for. Last it takes the lock overlay if one is shown, else the top activity's
 * window, prints its visible texts and draws it to target/screen.png.
 */
package com.callera.tefillin

import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.system.exitProcess

/**
 * The app's start on this machine (run.sh): Robolectric is its host. Launches MainActivity from
 * the launcher intent with each `-e KEY VALUE` as a string extra (`--ez KEY true` a boolean, as
 * adb's), as a debuggable build with every
 * permission and grant given; runs what the app starts (its activities, LockService) as the system
 * would while the main looper runs a few seconds; then prints the top screen's texts and writes
 * a PNG of it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
class Start {
    @Test fun launch() {
        val app = RuntimeEnvironment.getApplication()
        Setup.debuggable(); Setup.grants()
        shadowOf(app).grantPermissions(*app.packageManager
            .getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!)
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Lines come in threes: flag, key, value. A short group at the end is dropped. toBoolean
        // makes an --ez value true only for "true" in any case.
        System.getProperty("start.extras").orEmpty().split("\n").chunked(3).filter { it.size == 3 }
            .forEach { (f, k, v) -> if (f == "--ez") intent.putExtra(k, v.toBoolean()) else intent.putExtra(k, v) }

        var top: Activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        var lock: ServiceController<LockService>? = null
        repeat(12) {
            Setup.idle(500)
            while (true) {
                val i = shadowOf(app).nextStartedActivity ?: break
                // An intent naming a class that cannot be loaded is skipped, and the loop goes on
                // to the next started activity.
                val cls = runCatching { Class.forName(i.component!!.className) }.getOrNull() ?: continue
                @Suppress("UNCHECKED_CAST")
                top = Robolectric.buildActivity(cls as Class<Activity>, i).setup().get()
            }
            while (true) {
                val i = shadowOf(app).nextStartedService ?: break
                // One LockService instance takes every start command in turn. It is created only
                // on the first start after none was running.
                lock = (lock ?: Robolectric.buildService(LockService::class.java, i).create()).withIntent(i).startCommand(0, 1)
            }
            val stopped = shadowOf(app).nextStoppedService != null
            // A stop request or the service stopping itself destroys the instance, so a later
            // start creates a fresh one.
            if (lock != null && (stopped || shadowOf(lock!!.get()).isStoppedBySelf)) { lock!!.destroy(); lock = null }
        }
        val overlay = lock?.let { Setup.overlay(it.get()) }
        val screen = overlay ?: top.window.decorView
        val w = top.window.decorView.width; val h = top.window.decorView.height
        // A view with zero width has not been laid out. It is measured and laid out at the
        // activity window's size so the bitmap below gets real dimensions.
        if (screen.width == 0) {
            screen.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
            screen.layout(0, 0, w, h)
        }
        println("== ${if (overlay != null) "LockService overlay" else top.javaClass.simpleName} ==")
        texts(screen)
        val png = File("target/screen.png").absoluteFile
        val bmp = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bmp))
        png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("picture: $png")
    }

    private fun texts(v: View) {
        // Views that are invisible or gone are skipped together with all their children.
        if (v.visibility != View.VISIBLE) return
        if (v is TextView && v.text.isNotBlank()) println(v.text)
        if (v is ViewGroup) for (i in 0 until v.childCount) texts(v.getChildAt(i))
    }

    companion object {
        @JvmStatic fun main(args: Array<String>) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false")
            // Keeps each window of three arguments that starts with -e or --ez, so flag, key and
            // value stay together and in order.
            val extras = args.toList().windowed(3, 1).filter { it[0] == "-e" || it[0] == "--ez" }.flatten()
            System.setProperty("start.extras", extras.joinToString("\n"))
            val r = JUnitCore.runClasses(Start::class.java)
            r.failures.forEach { System.err.println(it.trace) }
            // Traces of failures go to standard error first, and the exit status is 0 only when
            // the run succeeded.
            exitProcess(if (r.wasSuccessful()) 0 else 1)
        }
    }
}
