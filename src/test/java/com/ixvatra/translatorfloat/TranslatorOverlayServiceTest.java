package com.ixvatra.translatorfloat;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Jobs 5-7: the bubble as Android starts it, tapped over a screen that the real accessibility service reads. */
@RunWith(RobolectricTestRunner.class)
public class TranslatorOverlayServiceTest {

    private final ServiceController<TranslatorOverlayService> overlay =
        Robolectric.buildService(TranslatorOverlayService.class).create().startCommand(0, 1);
    private HttpServer server;

    @Before
    public void startServer() throws IOException {
        server = OverlayNetworkTranslatorTest.startStub();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private List<View> overlayViews() {
        return ((ShadowWindowManagerImpl) Shadow.extract(overlay.get().getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /** Taps the bubble and returns the text of the panel that shows the answer. */
    private String tapBubble() throws Exception {
        overlayViews().get(0).performClick();
        for (int wait = 0; wait < 100 && overlayViews().size() < 2; wait++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        return ((TextView) overlayViews().get(1)).getText().toString();
    }

    @Test
    public void tapTranslatesScreenIntoKeptLanguageAndStopRemovesViews() throws Exception {
        ServiceController<OverlayAccessibilityService> reader = OverlayAccessibilityServiceTest.connect();
        shadowOf(reader.get()).setRootInActiveWindow(OverlayAccessibilityServiceTest.node("Hello world", null, true));
        overlay.startCommand(0, 2);
        assertEquals(1, overlayViews().size());

        assertEquals("你好 世界", tapBubble());
        overlayViews().get(1).performClick();
        assertEquals(1, overlayViews().size());
        overlay.get().getSharedPreferences(TranslatorOverlayService.PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putString(TranslatorOverlayService.KEY_TARGET_LANGUAGE, "fr").apply();
        assertEquals("bonjour monde", tapBubble());

        overlay.destroy();
        reader.destroy();
        assertTrue(overlayViews().isEmpty());
    }

    @Test
    public void tapWithoutAccessibilityServiceShowsTranslatorMessage() throws Exception {
        assertEquals("当前没有可翻译的文字。", tapBubble());
        overlay.destroy();
    }
}
