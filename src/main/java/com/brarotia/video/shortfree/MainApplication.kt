package com.brarotia.video.shortfree

import android.app.Application
import com.google.firebase.FirebaseApp

/** Initialises Firebase at the app's start from the project values in its resources, for Crashlytics. */
class MainApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        FirebaseApp.initializeApp(this)
    }
}
