// Stand-in for the Flutter embedding's activity, which would host the Flutter UI: a plain Activity.
package io.flutter.embedding.android

import android.app.Activity

/**
 * Empty here, unlike the real class, which hosts a Flutter engine.
 */
open class FlutterActivity : Activity()
