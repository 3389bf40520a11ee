/*
 * Takes text shared from other apps and saves it for the logged-in user. onCreate reads stored
 * credentials and either posts the shared text as a link with a title or as plain text. The
 * server's reply is kept in item, which the edit, update and delete actions then use for their
 * paths and form contents. After each request the result box is shown and a delayed runnable
 * closes the activity three seconds later, unless the user starts editing or deleting. Each
 * successful save sets the preference flag that MainActivity reads to refresh.
 */
package com.alpha.pinbox

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.core.widget.ContentLoadingProgressBar
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.core.extensions.jsonBody
import io.flutter.embedding.android.FlutterActivity
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import org.json.JSONObject

/**
 * A top-level value, so it is visible across this package. The system property "alpha.api"
 * points it at another server; the given address is the default.
 */
val API: String
    get() = System.getProperty("alpha.api") ?: "https://service.example/api"

class ReceiveShareActivity: FlutterActivity() {
    /**
     * Opens the same preferences file the Flutter side uses, so keys here carry the "flutter."
     * prefix.
     */
    var sp: SharedPreferences? = null
    /**
     * Stays null when no credentials are stored, which sends onCreate down the login-prompt
     * branch.
     */
    var userInfo: AlphaInfo? = null
    /**
     * Set only from a successful add response; the edit, update and delete actions read its id and
     * type, and delItem's !! throws if no add succeeded.
     */
    var item: Item? = null

    /**
     * Runs at construction, before onCreate, setting global Fuel defaults so every relative path
     * below resolves against API and carries the extra header.
     */
    init {
        FuelManager.instance.basePath = API
        FuelManager.instance.baseHeaders = mapOf("X-Requested-With" to "XMLHttpRequest")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.receive_share_activity)

        val action: String? = intent.action
        // Defaulting to "unknown" lets the startsWith check below work without null handling.
        val type: String = intent.type ?: "unknown"

        sp = this.getSharedPreferences("FlutterSharedPreferences",
            Context.MODE_PRIVATE)
        // An empty or missing string means not logged in; any other value must be valid AlphaInfo
        // JSON, or decodeFromString throws and onCreate fails.
        val alphaInfoSp = sp?.getString("flutter.alphaInfo", "")
        if (alphaInfoSp != "" && alphaInfoSp != null) {
            userInfo = Json.decodeFromString<AlphaInfo>(alphaInfoSp)
        }

        if(userInfo != null) {
            if (Intent.ACTION_SEND == action && type != "unknown" && type.startsWith("text/")) {
                // Handle sent text.
                val content = intent.getStringExtra(Intent.EXTRA_TEXT)
                val titleExtra = intent.getStringExtra(Intent.EXTRA_TITLE)

                if(content != null) {
                    val pattern = Regex("""(.*?)(https?://[^\s]*)""")
                    if (pattern.containsMatchIn(content)) {
                        // The !! holds because containsMatchIn just confirmed a match.
                        val matchRes = pattern.find(content)!!
                        var title = matchRes.groupValues[1]
                        // When the shared text starts with the URL, the title is empty and falls
                        // back to EXTRA_TITLE.
                        if (title == "" && titleExtra != null){
                            title = titleExtra
                        }
                        val link = matchRes.groupValues[2]
                        addWebsite(link, title.trim())
                    } else {
                        addText(content)
                    }
                }
            }
        } else {
            // Without credentials, a login prompt is shown in place of the spinner and the
            // activity closes after three seconds.
            findViewById<ContentLoadingProgressBar>(R.id.progress_bar).hide()
            findViewById<View>(R.id.share_box).visibility = View.VISIBLE
            findViewById<TextView>(R.id.share_title).text = "请先登录 Pinbox"
            handler.postDelayed(runnable, 3000)
        }


        // Tapping the surrounding container closes the activity at once.
        findViewById<View>(R.id.share_container).setOnClickListener{
            super.onBackPressed()
        }
        findViewById<TextView>(R.id.del).setOnClickListener{
            // Cancelling the pending close keeps the activity open while the delete runs; delItem
            // schedules its own close when the request finishes.
            handler.removeCallbacks(runnable)
            delItem()
        }
        findViewById<Button>(R.id.edit_btn).setOnClickListener{
            handler.removeCallbacks(runnable)
            findViewById<View>(R.id.share_box).visibility = View.GONE
            findViewById<View>(R.id.edit_box).visibility = View.GONE
            // An empty listener replaces the one set above, so tapping outside no longer dismisses
            // the activity while the form is open.
            findViewById<View>(R.id.share_container).setOnClickListener{  }

            if(item?.item_type=="website") {
                findViewById<EditText>(R.id.edit_item_inp_title).setText(item?.title)
                findViewById<EditText>(R.id.edit_item_inp_des).setText(item?.description)
                findViewById<EditText>(R.id.edit_item_inp_link).setText(item?.url)
            } else if(item?.item_type=="text"){
                findViewById<TextView>(R.id.edit_item_title).visibility = View.GONE
                findViewById<EditText>(R.id.edit_item_inp_title).visibility = View.GONE
                findViewById<TextView>(R.id.edit_item_link).visibility = View.GONE
                findViewById<EditText>(R.id.edit_item_inp_link).visibility = View.GONE
                findViewById<TextView>(R.id.edit_item_des).text = "文本内容"
                findViewById<EditText>(R.id.edit_item_inp_des).hint = "请输入内容"
                findViewById<EditText>(R.id.edit_item_inp_des).setText(item?.content)
            }
            findViewById<View>(R.id.edit_container).visibility = View.VISIBLE
        }
        findViewById<Button>(R.id.update_btn).setOnClickListener {
            update()
        }
    }

    /**
     * Created during construction, so it is bound to the looper of the thread that constructs the
     * activity.
     */
    var handler = Handler()
    /**
     * The same instance is posted with a 3000 ms delay on every path and removed by the edit and
     * delete clicks, so removeCallbacks matches it.
     */
    var runnable = Runnable {
        super.onBackPressed()
    }

    /**
     * Posts the url, plus the title only when it is non-empty. On 200 or 201 it stores the
     * returned item, reveals the edit box and sets needRefresh for MainActivity.
     */
    fun addWebsite(url: String, title: String) {
        val json = JSONObject()
        val endPath = "/user/${userInfo?.uid}/website"

        json.put("url", url)
        if (title != "") {
            json.put("title", title)
        }

        Fuel.post(endPath)
            .jsonBody(json.toString())
            .header("Authorization", "Bearer ${userInfo?.token}")
            .responseString { request, response, result ->
                val (responseStr, error) = result
                if (response.statusCode == 200 || response.statusCode == 201) {
                    item = Json.decodeFromString<Item>(responseStr!!)
                    findViewById<View>(R.id.edit_box).visibility = View.VISIBLE
                    val sharedPrefEdit = sp!!.edit()
                    sharedPrefEdit.putString("flutter.needRefresh", "yes")
                    sharedPrefEdit.apply()
                }
                // 401 is checked first so an expired login gets its own message; otherwise any
                // error shows either the collection-limit message for 403 or the status code.
                if (response.statusCode == 401) {
                    findViewById<TextView>(R.id.share_title).text = "登录过期，请重新登录"
                } else if (error != null) {
                    if (response.statusCode == 403) {
                        findViewById<TextView>(R.id.share_title).text = "您的收藏个数已达上限，请升级专业版"
                    } else {
                        findViewById<TextView>(R.id.share_title).text = "收藏失败，错误码：${response.statusCode}"
                    }
                }
                // The result box and the delayed close follow every outcome, success or failure.
                findViewById<ContentLoadingProgressBar>(R.id.progress_bar).hide()
                findViewById<View>(R.id.share_box).visibility = View.VISIBLE
                handler.postDelayed(runnable, 3000)
            }
    }

    /**
     * Same flow as addWebsite, but only the content goes to the text endpoint.
     */
    fun addText(content: String) {
        val json = JSONObject()
        val endPath = "/user/${userInfo?.uid}/text"

        json.put("content", content)

        Fuel.post(endPath)
            .jsonBody(json.toString())
            .header("Authorization", "Bearer ${userInfo?.token}")
            .responseString { request, response, result ->
                val (responseStr, error) = result

                if (response.statusCode == 200 || response.statusCode == 201) {
                    item = Json.decodeFromString<Item>(responseStr!!)
                    findViewById<View>(R.id.edit_box).visibility = View.VISIBLE
                    val sharedPrefEdit = sp!!.edit()
                    sharedPrefEdit.putString("flutter.needRefresh", "yes")
                    sharedPrefEdit.apply()
                }
                if (response.statusCode == 401) {
                    findViewById<TextView>(R.id.share_title).text = "登录过期，请重新登录"
                } else if (error != null) {
                    if (response.statusCode == 403) {
                        findViewById<TextView>(R.id.share_title).text = "您的收藏个数已达上限，请升级专业版"
                    } else {
                        findViewById<TextView>(R.id.share_title).text = "收藏失败，错误码：${response.statusCode}"
                    }
                }
                findViewById<ContentLoadingProgressBar>(R.id.progress_bar).hide()
                findViewById<View>(R.id.share_box).visibility = View.VISIBLE
                handler.postDelayed(runnable, 3000)
            }
    }

    /**
     * Builds a PUT from the edit form: websites send brief, note and link to the store path, and
     * every other type sends content to the text path. An empty link or content shows a toast and
     * skips the request.
     */
    fun update(){
        val json = JSONObject()
        var endPath = "/user/${userInfo?.uid}/store/${item?.id}"
        var pass = true
        val titleInp: String = findViewById<EditText>(R.id.edit_item_inp_title).text.toString()
        val noteInp: String = findViewById<EditText>(R.id.edit_item_inp_des).text.toString()
        // Read for every item type, though only websites use the title and link values.
        val linkInp: String = findViewById<EditText>(R.id.edit_item_inp_link).text.toString()

        if(item?.item_type=="website"){
            json.put("brief", titleInp)
            json.put("note", noteInp)
            json.put("link", linkInp)

            if(linkInp == ""){
                Toast.makeText(this, "请输入链接", Toast.LENGTH_SHORT).show()
                pass = false
            }
        } else {
            endPath = "/user/${userInfo?.uid}/text/${item?.id}"
            json.put("content", noteInp)
            if(noteInp == ""){
                Toast.makeText(this, "请输入内容", Toast.LENGTH_SHORT).show()
                pass = false
            }
        }

        if(pass){
            Fuel.put(endPath)
                .jsonBody(json.toString())
                .header("Authorization", "Bearer ${userInfo?.token}")
                .responseString { request, response, result ->
                    val (responseStr, error) = result
                    // Only 204 counts as success, and only then is the close scheduled, so the
                    // form stays open after a failure.
                    if (response.statusCode == 204) {
                        Toast.makeText(this, "更新成功", Toast.LENGTH_SHORT).show()
                        handler.postDelayed(runnable, 3000)
                    }
                    if (response.statusCode == 401) {
                        Toast.makeText(this, "登录过期，请重新登录", Toast.LENGTH_SHORT).show()
                    }
                    if (error != null) {
                        Toast.makeText(this, "更新失败，错误码：${response.statusCode}", Toast.LENGTH_SHORT).show()
                    }
                }
        }
    }

    /**
     * Sends a DELETE to the store path with the item's id in a one-element storeIds list.
     */
    fun delItem(){
        val endPath = "/user/${userInfo?.uid}/store"

        val storeIds = listOf(item!!.id)
        val parameters = listOf("storeIds" to storeIds)

        Fuel.delete(endPath, parameters)
            .header("Authorization", "Bearer ${userInfo?.token}")
            .response { req, res, result ->
                val (responseStr, error) = result
                // Any of 200, 201 or 204 counts as deleted and hides the edit box.
                if (res.statusCode == 200 || res.statusCode == 201 || res.statusCode == 204) {
                    findViewById<TextView>(R.id.share_title).text = "已删除"
                    findViewById<View>(R.id.edit_box).visibility = View.GONE
                }
                if (res.statusCode == 401) {
                    findViewById<TextView>(R.id.share_title).text = "登录过期，请重新登录"
                } else if (error != null) {
                    findViewById<TextView>(R.id.share_title).text = "删除失败，错误码：${res.statusCode}"
                }
                // The close is scheduled after every outcome, since the delete click cancelled the
                // earlier one.
                handler.postDelayed(runnable, 3000)
            }
    }
}
