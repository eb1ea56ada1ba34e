// Stand-in for the app's log module, which can't be had here: writes to android.util.Log.
package com.zaz.translate.log

import android.util.Log

fun log(msg: String) {
    Log.d("log", msg)
}
