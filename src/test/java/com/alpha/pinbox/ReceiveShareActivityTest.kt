/*
 * Drives ReceiveShareActivity with Android share intents against a loopback ApiServer that knows
 * one user, u1 with token t1, and allows two items. Each test stores the login in shared
 * preferences, launches the activity, pumps the main looper until the HTTP callbacks land, then
 * checks the shown text, the server's items and the close timer. JUnit makes a new instance per
 * test, so each test gets a fresh server.
 */
package com.alpha.pinbox

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import stubs.ApiServer

/** Starts the activity that the manifest resolves the intent to, as Android would. */
fun <T : Activity> launch(intent: Intent): ActivityController<T> {
    // Resolving through the package manager makes the test follow the manifest's intent filters,
    // so an intent no activity accepts fails here on the !!; setup() then takes the activity
    // through create, start and resume.
    val info = RuntimeEnvironment.getApplication().packageManager.resolveActivity(intent, 0)!!.activityInfo
    @Suppress("UNCHECKED_CAST")
    return Robolectric.buildActivity(Class.forName(info.name) as Class<T>, intent).setup()
}

@RunWith(RobolectricTestRunner::class)
class ReceiveShareActivityTest {
    private val prefs = RuntimeEnvironment.getApplication()
        .getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
    /**
     * The limit of two is what sends the third live save in failuresShowTheirMessages down the 403
     * path.
     */
    private val server = ApiServer(mapOf("u1" to "t1"), limit = 2).start()

    @Before
    fun pointApiAtServer() {
        // The tests rely on the activity taking its API base from this property, and the server's
        // port is picked fresh each time, so it is set before every test.
        System.setProperty("alpha.api", server.url)
    }

    @After
    fun stopServer() = server.stop()

    private fun share(text: String, title: String? = null, token: String = "t1"): ReceiveShareActivity {
        // A token other than t1 makes the server answer 401.
        prefs.edit().putString("flutter.alphaInfo", """{"uid":"u1","token":"$token"}""").commit()
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        if (title != null) intent.putExtra(Intent.EXTRA_TITLE, title)
        val activity = launch<ReceiveShareActivity>(intent).get()
        // Callers read the save outcome from share_title as soon as this returns, so the visible
        // box is taken as the save having been answered.
        idleUntil { activity.view<View>(R.id.share_box).visibility == View.VISIBLE }
        return activity
    }

    /** Runs the main looper, where Fuel posts its callbacks, until the condition holds. */
    private fun idleUntil(condition: () -> Boolean) {
        // Replies arrive on the server's own threads, so the loop sleeps in real time before
        // draining the main looper; ten seconds bound a hang.
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun assertClosesThreeSecondsLater(activity: Activity) {
        // The looper clock is simulated and idleFor advances it: still open at 2.9 s and finishing
        // by 3.0 s, which pins the close delay inside that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900))
        assertFalse(activity.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertTrue(activity.isFinishing)
    }

    private fun <T : View> Activity.view(id: Int): T = findViewById(id)
    private fun Activity.text(id: Int) = view<TextView>(id).text.toString()
    private fun Activity.click(id: Int) = view<View>(id).performClick()
    private fun Activity.type(id: Int, text: String) = view<EditText>(id).setText(text)
    /**
     * Item ids only grow and mutableMapOf keeps insertion order, so the list comes back in save
     * order.
     */
    private fun savedItems() = server.items["u1"].orEmpty().values.toList()

    private fun updateAndWait(activity: Activity): String {
        // Clearing old toasts makes the wait end on this update's reply, not on a leftover
        // message.
        ShadowToast.reset()
        activity.click(R.id.update_btn)
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast().toString()
    }

    @Test
    fun loggedOutShowsLoginPromptAndClosesAfterThreeSeconds() {
        val activity = launch<ReceiveShareActivity>(Intent(Intent.ACTION_SEND).setType("text/plain")).get()
        assertEquals(View.VISIBLE, activity.view<View>(R.id.share_box).visibility)
        assertEquals("请先登录 Pinbox", activity.text(R.id.share_title))
        assertClosesThreeSecondsLater(activity)
    }

    @Test
    fun tapOnBackdropCloses() {
        val activity = launch<ReceiveShareActivity>(Intent(Intent.ACTION_SEND).setType("text/plain")).get()
        activity.click(R.id.share_container)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun sharedLinkIsSavedAsWebsiteWithTitle() {
        val activity = share("看看这个 https://a.example/page")
        assertEquals(View.VISIBLE, activity.view<View>(R.id.edit_box).visibility)
        assertEquals("yes", prefs.getString("flutter.needRefresh", null))
        assertClosesThreeSecondsLater(activity)

        share("https://b.example/", title = "Extra title")
        assertEquals(listOf("website" to "https://a.example/page", "website" to "https://b.example/"),
            savedItems().map { it.item_type to it.url })
        assertEquals(listOf("看看这个", "Extra title"), savedItems().map { it.title })
    }

    @Test
    fun sharedPlainTextIsSavedAsText() {
        val activity = share("just some words")
        assertEquals(listOf("text" to "just some words"), savedItems().map { it.item_type to it.content })
        assertEquals(View.VISIBLE, activity.view<View>(R.id.edit_box).visibility)
        assertEquals("yes", prefs.getString("flutter.needRefresh", null))
    }

    @Test
    fun editedLinkIsUpdatedAndBackdropStaysOpenWhileEditing() {
        val activity = share("Title https://a.example/")
        activity.click(R.id.edit_btn)
        assertEquals(View.VISIBLE, activity.view<View>(R.id.edit_container).visibility)
        assertEquals(listOf("Title", "", "https://a.example/"),
            listOf(R.id.edit_item_inp_title, R.id.edit_item_inp_des, R.id.edit_item_inp_link).map { activity.text(it) })
        activity.click(R.id.share_container)
        // Five simulated seconds pass the 3 s close delay, so an open editor must hold the
        // activity open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertFalse(activity.isFinishing)

        activity.type(R.id.edit_item_inp_link, "")
        activity.click(R.id.update_btn)
        // The brief still being empty afterwards shows the empty link was refused before any
        // update reached the server.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("请输入链接", ShadowToast.getTextOfLatestToast())
        assertEquals("", savedItems().single().brief)
        activity.type(R.id.edit_item_inp_title, "New title")
        activity.type(R.id.edit_item_inp_des, "A note")
        activity.type(R.id.edit_item_inp_link, "https://c.example/")
        assertEquals("更新成功", updateAndWait(activity))
        val item = savedItems().single()
        assertEquals(listOf("New title", "A note", "https://c.example/"), listOf(item.brief, item.note, item.link))
        assertClosesThreeSecondsLater(activity)
    }

    @Test
    fun editedTextShowsOnlyContentAndIsUpdated() {
        val activity = share("old words")
        activity.click(R.id.edit_btn)
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE), listOf(R.id.edit_item_inp_title,
            R.id.edit_item_inp_link, R.id.edit_item_inp_des).map { activity.view<View>(it).visibility })
        assertEquals("文本内容", activity.text(R.id.edit_item_des))
        assertEquals("old words", activity.text(R.id.edit_item_inp_des))

        activity.type(R.id.edit_item_inp_des, "")
        activity.click(R.id.update_btn)
        // No looper run comes before this check, so the empty-content toast is shown straight from
        // the click.
        assertEquals("请输入内容", ShadowToast.getTextOfLatestToast())
        activity.type(R.id.edit_item_inp_des, "new words")
        assertEquals("更新成功", updateAndWait(activity))
        assertEquals("new words", savedItems().single().content)
    }

    @Test
    fun deletedItemIsGoneFromServer() {
        val activity = share("words to delete")
        activity.click(R.id.del)
        idleUntil { activity.text(R.id.share_title) != "收藏成功" }
        assertEquals("已删除", activity.text(R.id.share_title))
        assertEquals(View.GONE, activity.view<View>(R.id.edit_box).visibility)
        assertEquals(0, savedItems().size)
        assertClosesThreeSecondsLater(activity)
    }

    @Test
    fun failuresShowTheirMessages() {
        assertEquals("登录过期，请重新登录", share("a", token = "wrong").text(R.id.share_title))

        val saved = share("b")
        // Emptying the server's store makes the delete name an unknown id, so the server's 404 is
        // shown with its code.
        server.items["u1"]!!.clear()
        saved.click(R.id.del)
        idleUntil { saved.text(R.id.share_title) != "收藏成功" }
        assertEquals("删除失败，错误码：404", saved.text(R.id.share_title))

        // With b removed, c and d fill the two-item limit, so e gets 403 and the upgrade message.
        share("c")
        share("d")
        assertEquals("您的收藏个数已达上限，请升级专业版", share("e").text(R.id.share_title))
    }
}
