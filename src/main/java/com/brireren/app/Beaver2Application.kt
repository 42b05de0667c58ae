package com.brireren.app

import android.app.Application

class Beaver2Application : Application() {
    override fun onCreate() {
        // The Application is initialised before Monitoring receives it.
        super.onCreate()
        // Start monitoring as early as possible, before any Activity is created.
        Monitoring.start(this)
    }
}
