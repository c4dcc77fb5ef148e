/*
 * Hosts the Capacitor bridge with the overlay plugin registered, and each time the activity starts
 * it launches the overlay service, but only once the app may draw over other apps.
 */
package com.ixvatra.translatorfloat;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The plugin is registered before super.onCreate() because BridgeActivity builds the
        // bridge there.
        registerPlugin(TranslatorOverlayPlugin.class);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        startOverlayServiceIfAllowed();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent() calls see this newest intent, not the
        // one that first launched the activity.
        setIntent(intent);
    }

    private void startOverlayServiceIfAllowed() {
        if (!Settings.canDrawOverlays(this)) {
            return;
        }
        Intent serviceIntent = new Intent(this, TranslatorOverlayService.class);
        startService(serviceIntent);
    }
}
