// Stand-in for Flutter's embedding, which no registry here serves: an Activity that hands its
// subclasses a FlutterEngine, with none of Flutter's UI.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Flutter's FlutterActivity would also call configureFlutterEngine; this stub never does.
        flutterEngine = FlutterEngine()
    }
}
