package com.ixvatra.translatorfloat;

import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The floating bubble drawn over other apps. A tap on it reads the visible screen text through
 * OverlayAccessibilityService, translates it off the main thread and shows the result, or the
 * error's message, in a text panel; a tap on the panel closes it.
 */
public class TranslatorOverlayService extends Service {

    static final String PREFS_NAME = "translator_overlay";
    static final String KEY_TARGET_LANGUAGE = "targetLanguage";
    static final String DEFAULT_TARGET_LANGUAGE = "zh";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService translateExecutor = Executors.newSingleThreadExecutor();
    private WindowManager windowManager;
    private TextView bubble;
    private TextView panel;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A second start keeps the bubble that is already on the screen.
        if (bubble == null) {
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            int size = Math.round(56 * getResources().getDisplayMetrics().density);
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(0xFF1565C0);
            bubble = new TextView(this);
            bubble.setText("译");
            bubble.setTextSize(22);
            bubble.setTextColor(Color.WHITE);
            bubble.setGravity(Gravity.CENTER);
            bubble.setBackground(circle);
            bubble.setOnClickListener(view -> translateScreen());
            windowManager.addView(bubble, overlayParams(size, size, Gravity.TOP | Gravity.END));
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        translateExecutor.shutdownNow();
        removePanel();
        if (bubble != null) {
            windowManager.removeView(bubble);
            bubble = null;
        }
        super.onDestroy();
    }

    private void translateScreen() {
        String text = OverlayAccessibilityService.captureVisibleText();
        String targetLanguage = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            .getString(KEY_TARGET_LANGUAGE, DEFAULT_TARGET_LANGUAGE);
        translateExecutor.execute(() -> {
            String shown;
            try {
                shown = OverlayNetworkTranslator.translateText(text, targetLanguage).translatedText;
            } catch (Exception error) {
                // The translator's messages are written for the user.
                shown = error.getMessage();
            }
            String result = shown;
            mainHandler.post(() -> showPanel(result));
        });
    }

    private void showPanel(String text) {
        if (bubble == null) {
            return; // stopped while translating
        }
        if (panel == null) {
            int padding = Math.round(16 * getResources().getDisplayMetrics().density);
            panel = new TextView(this);
            panel.setTextSize(16);
            panel.setTextColor(Color.WHITE);
            panel.setBackgroundColor(0xE6212121);
            panel.setPadding(padding, padding, padding, padding);
            panel.setOnClickListener(view -> removePanel());
            windowManager.addView(panel, overlayParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
        panel.setText(text);
    }

    private void removePanel() {
        if (panel != null) {
            windowManager.removeView(panel);
            panel = null;
        }
    }

    private static WindowManager.LayoutParams overlayParams(int width, int height, int gravity) {
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            : WindowManager.LayoutParams.TYPE_PHONE;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
            width, height, type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = gravity;
        return params;
    }
}
