package com.ixvatra.translatorfloat;

import android.content.Intent;
import android.provider.Settings;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onStart() {
        // The plugin is registered before super.onStart() so it already exists when the bridge
        // starts.
        registerPlugin(TranslatorOverlayPlugin.class);
        super.onStart();
        startOverlayServiceIfAllowed();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes later getIntent() calls return this newest intent, not the one that first launched
        // the activity.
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
