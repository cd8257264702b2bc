package com.calnevo.ringconn

import io.flutter.embedding.android.FlutterActivity

/**
 * The app's start, from the launcher or from a widget tap, whose
 * ringWidget://<item>?size=<small|medium>&homeWidget=true link stays on the intent.
 */
class MainActivity : FlutterActivity()
