/*
 * Checks that each resume of MainActivity turns a waiting "yes" under flutter.needRefresh into
 * exactly one needRefresh call on com.alpha.MethodChannel, carrying that flag as its argument, and
 * that a later resume with no new flag sends nothing.
 */
package com.alpha.pinbox

import android.content.Context
import android.content.Intent
import io.flutter.plugin.common.MethodCall
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val prefs = RuntimeEnvironment.getApplication()
        .getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

    @Test
    fun eachNeedRefreshFlagBringsOneRefreshCall() {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.alpha.pinbox")
        val controller = launch<MainActivity>(intent)
        val sent = controller.get().flutterEngine!!.dartExecutor.binaryMessenger.sent
        assertEquals(0, sent.size)

        prefs.edit().putString("flutter.needRefresh", "yes").commit()
        controller.pause().resume()
        assertEquals(listOf("com.alpha.MethodChannel" to MethodCall("needRefresh", mapOf("arguments" to "yes"))), sent)
        // After the call the flag reads as an empty string, and the next resume must then leave
        // the sent list at one call.
        assertEquals("", prefs.getString("flutter.needRefresh", null))

        controller.pause().resume()
        assertEquals(1, sent.size)
    }
}
