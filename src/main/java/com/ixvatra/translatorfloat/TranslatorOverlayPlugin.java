package com.ixvatra.translatorfloat;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * The page's way to the floating translator: what is still to grant, the two settings screens,
 * and starting or stopping TranslatorOverlayService.
 */
@CapacitorPlugin(name = "TranslatorOverlay")
public class TranslatorOverlayPlugin extends Plugin {

    @PluginMethod
    public void getStatus(PluginCall call) {
        JSObject status = new JSObject();
        status.put("overlayAllowed", Settings.canDrawOverlays(getContext()));
        status.put("accessibilityEnabled", OverlayAccessibilityService.isEnabled(getContext()));
        call.resolve(status);
    }

    @PluginMethod
    public void openOverlaySettings(PluginCall call) {
        Uri packageUri = Uri.parse("package:" + getContext().getPackageName());
        getActivity().startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, packageUri));
        call.resolve();
    }

    @PluginMethod
    public void openAccessibilitySettings(PluginCall call) {
        getActivity().startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
        call.resolve();
    }

    @PluginMethod
    public void startOverlay(PluginCall call) {
        Context context = getContext();
        if (!Settings.canDrawOverlays(context)) {
            call.reject("请先允许悬浮窗权限。");
            return;
        }
        // Kept in the preferences because MainActivity also starts the service, with a bare intent.
        String targetLanguage = call.getString("targetLanguage", TranslatorOverlayService.DEFAULT_TARGET_LANGUAGE);
        context.getSharedPreferences(TranslatorOverlayService.PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(TranslatorOverlayService.KEY_TARGET_LANGUAGE, targetLanguage)
            .apply();
        context.startService(new Intent(context, TranslatorOverlayService.class));
        call.resolve();
    }

    @PluginMethod
    public void stopOverlay(PluginCall call) {
        getContext().stopService(new Intent(getContext(), TranslatorOverlayService.class));
        call.resolve();
    }
}
