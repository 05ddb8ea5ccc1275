package com.lorrerel.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.lorrerel.stub.HavokBackendStub
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command (build/start.sh), not part of the test suite: starts the backend stand-in, points
 * the app at it, opens an activity as `am start` would (default: the launcher's), saves a PNG of its screen
 * under target/screenshots/ and prints its path.
 * Properties: start.activity (class name), start.extras (am-style: --es|--ei|--el|--ez|--ed key value …).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HavokStart {
    @Test
    fun start() {
        val stub = HavokBackendStub.start()
        try {
            val app = RuntimeEnvironment.getApplication()
            ApiConfig.setBaseUrl(app, stub.baseUrl())
            val name = System.getProperty("start.activity").orEmpty().ifBlank {
                app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component!!.className
            }
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(if ('.' in name) name else "com.lorrerel.app.$name") as Class<out Activity>
            val intent = Intent(app, cls)
            val args = System.getProperty("start.extras").orEmpty().split(' ').filter { it.isNotBlank() }
            for (i in 0 until args.size - 2 step 3) {
                val (flag, key, v) = Triple(args[i], args[i + 1], args[i + 2])
                when (flag) {
                    "--ei" -> intent.putExtra(key, v.toInt())
                    "--el" -> intent.putExtra(key, v.toLong())
                    "--ez" -> intent.putExtra(key, v.toBoolean())
                    "--ed" -> intent.putExtra(key, v.toDouble())
                    else -> intent.putExtra(key, v)
                }
            }
            val activity = Robolectric.buildActivity(cls, intent).setup().get()
            repeat(30) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() }
            val root = activity.window.decorView
            val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bmp))
            val out = File("target/screenshots/${cls.simpleName}.png").absoluteFile
            out.parentFile.mkdirs()
            out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: $out")
        } finally {
            stub.stop()
        }
    }
}
