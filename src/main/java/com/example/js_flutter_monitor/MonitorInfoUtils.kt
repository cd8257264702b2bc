/*
 * Reads resident memory from /proc, so it throws where that file or its VmRSS line is absent.
 */
package com.example.js_flutter_monitor

import java.io.File

object MonitorInfoUtils {
  /**
   * The memory this process holds in RAM right now, in bytes, from the VmRSS line of
   * /proc/self/status.
   */
  fun getTotalMemory(): Long =
    File("/proc/self/status").readLines().first { it.startsWith("VmRSS:") }
      .split(Regex("\\s+"))[1].toLong() * 1024
}
