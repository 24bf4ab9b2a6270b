/*
 * Loads the kb12_core native library once when the application process starts.
 */
package com.kb12.vpn

import android.app.Application
import android.util.Log

class Kb12Application : Application() {
    override fun onCreate() {
        super.onCreate()
        Log.d("Kb12Application", "Loading native library")
        System.loadLibrary("kb12_core")
    }
}
