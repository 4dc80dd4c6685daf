package com.brarotia.video.shortfree

import android.app.Activity

/** The launcher activity: opened from the playback notification and by the floating window's relaunch. */
class MainActivity : Activity()
