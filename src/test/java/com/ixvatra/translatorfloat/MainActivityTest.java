package com.ixvatra.translatorfloat;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWebView;

/** Job 1, and jobs 2-6 called as the page calls them, through the bridge of the real activity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowServiceWorkerController.class)
public class MainActivityTest {

    /** Test-side stand-in: with no WebView provider, Robolectric's ServiceWorkerController.getInstance() throws. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    private MainActivity start(boolean overlayAllowed) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        ShadowSettings.setCanDrawOverlays(overlayAllowed);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Returns what the bridge answered the page. */
    private static String call(MainActivity activity, String method, String options) {
        WebView webView = activity.getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
            "{\"callbackId\":\"7\",\"pluginId\":\"TranslatorOverlay\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        shadowOf(getMainLooper()).idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    @Test
    public void startsBridgeWithPluginAndPageAndOverlayService() throws Exception {
        MainActivity activity = start(true);

        assertNotNull(activity.getBridge().getPlugin("TranslatorOverlay"));
        assertEquals("https://localhost", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        activity.getAssets().open("public/index.html").close();
        assertEquals(TranslatorOverlayService.class.getName(),
            shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void withoutOverlayPermissionNothingStarts() {
        MainActivity activity = start(false);
        assertNull(shadowOf(app).getNextStartedService());

        String answer = call(activity, "startOverlay", "{\"targetLanguage\":\"fr\"}");

        assertTrue(answer, answer.contains("\"success\":false") && answer.contains("请先允许悬浮窗权限。"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void getStatusAnswersOverlayAndAccessibilityState() {
        MainActivity activity = start(false);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "com.ixvatra.translatorfloat/com.ixvatra.translatorfloat.OverlayAccessibilityService");

        String answer = call(activity, "getStatus", "{}");

        assertTrue(answer, answer.contains("\"data\":{\"overlayAllowed\":false,\"accessibilityEnabled\":true}"));
    }

    @Test
    public void openSettingsOpensOverlayAndAccessibilityScreens() {
        MainActivity activity = start(false);

        assertTrue(call(activity, "openOverlaySettings", "{}").contains("\"success\":true"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, opened.getAction());
        assertEquals("package:com.ixvatra.translatorfloat", opened.getDataString());
        assertTrue(call(activity, "openAccessibilitySettings", "{}").contains("\"success\":true"));
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void startOverlayKeepsLanguageAndStartsServiceAndStopOverlayStopsIt() {
        MainActivity activity = start(true);
        shadowOf(app).clearStartedServices();

        assertTrue(call(activity, "startOverlay", "{\"targetLanguage\":\"fr\"}").contains("\"success\":true"));
        assertEquals(TranslatorOverlayService.class.getName(),
            shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("fr", app.getSharedPreferences(TranslatorOverlayService.PREFS_NAME, Context.MODE_PRIVATE)
            .getString(TranslatorOverlayService.KEY_TARGET_LANGUAGE, null));

        assertTrue(call(activity, "stopOverlay", "{}").contains("\"success\":true"));
        assertEquals(TranslatorOverlayService.class.getName(),
            shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
