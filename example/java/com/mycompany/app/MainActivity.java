/*
 * Hosts the Capacitor bridge and registers both plug-ins with it before the bridge starts.
 */
package com.mycompany.app;

import android.os.Bundle;

import com.drabelio.plugin.DrabelioDigitalWalletPlugin;
import com.getcapacitor.BridgeActivity;
import com.mycompany.plugins.example.BrazePluginPlugin;

/**
 * The example app: a Capacitor activity that hosts both plug-ins.
 */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(BrazePluginPlugin.class);
        registerPlugin(DrabelioDigitalWalletPlugin.class);
        // registerPlugin must come before super.onCreate, which builds the bridge with the
        // plug-ins registered so far.
        super.onCreate(savedInstanceState);
    }
}
