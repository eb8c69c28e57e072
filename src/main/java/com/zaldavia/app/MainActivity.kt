package com.zaldavia.app

import android.os.Bundle
import com.getcapacitor.BridgeActivity
import com.zaldavia.app.lox.LoxVaultPlugin

/** The app's start: Capacitor's bridge, with the LoxVault plug-in registered on it. */
class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        registerPlugin(LoxVaultPlugin::class.java)
        super.onCreate(savedInstanceState)
    }
}
