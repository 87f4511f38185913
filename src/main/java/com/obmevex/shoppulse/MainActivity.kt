/*
 * Starts the Capacitor bridge activity with the Updates plugin registered.
 */
package com.obmevex.shoppulse

import android.os.Bundle
import com.getcapacitor.BridgeActivity
import com.obmevex.shoppulse.updates.UpdatesPlugin

class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Registered ahead of super.onCreate, which builds the bridge.
        registerPlugin(UpdatesPlugin::class.java)
        super.onCreate(savedInstanceState)
    }
}
