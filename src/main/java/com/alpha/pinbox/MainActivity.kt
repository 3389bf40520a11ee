/*
 * Hosts the Flutter UI and checks a shared-preferences flag each time it resumes;
 * ReceiveShareActivity sets that flag after saving an item. When the flag reads "yes", it asks the
 * Dart side over "com.alpha.MethodChannel" to refresh, then clears the flag.
 */
package com.alpha.pinbox

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import androidx.core.content.edit
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    var sp: SharedPreferences? = null
    var channel: MethodChannel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //获取preference
        sp = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        //初始化channel
        channel = MethodChannel(flutterEngine?.dartExecutor?.binaryMessenger, "com.alpha.MethodChannel")

    }

    //Activity 生命周期的恢复
    override fun onResume() {
        super.onResume()
        //让flutter重新获取数据刷新UI
        if (sp?.getString("flutter.needRefresh", "") == "yes") {
            channel?.invokeMethod("needRefresh", mapOf("arguments" to "yes"))
            // Clearing the flag after the call keeps later resumes from refreshing again until
            // another save sets it to "yes".
            sp!!.edit { putString("flutter.needRefresh", "") }
        }
    }
}
