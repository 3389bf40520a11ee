package com.alpha.pinbox

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts the activity that the manifest resolves the intent to, as Android would. */
fun <T : Activity> launch(intent: Intent): ActivityController<T> {
    val info = RuntimeEnvironment.getApplication().packageManager.resolveActivity(intent, 0)!!.activityInfo
    @Suppress("UNCHECKED_CAST")
    return Robolectric.buildActivity(Class.forName(info.name) as Class<T>, intent).setup()
}

@RunWith(RobolectricTestRunner::class)
class ReceiveShareActivityTest {
    private fun assertClosesThreeSecondsLater(activity: Activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900))
        assertFalse(activity.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertTrue(activity.isFinishing)
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun loggedOutShowsLoginPromptAndClosesAfterThreeSeconds() {
        val activity = launch<ReceiveShareActivity>(Intent(Intent.ACTION_SEND).setType("text/plain")).get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.share_box).visibility)
        assertEquals("请先登录 Pinbox", activity.text(R.id.share_title))
        assertClosesThreeSecondsLater(activity)
    }

    @Test
    fun tapOnBackdropCloses() {
        val activity = launch<ReceiveShareActivity>(Intent(Intent.ACTION_SEND).setType("text/plain")).get()
        activity.findViewById<View>(R.id.share_container).performClick()
        assertTrue(activity.isFinishing)
    }
}
