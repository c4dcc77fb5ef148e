package com.ixvatra.translatorfloat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.TranslateStub;

/** Job 9: each route of translateText against the stand-in translation server. */
@RunWith(RobolectricTestRunner.class)
public class OverlayNetworkTranslatorTest {

    private HttpServer server;

    /** Starts the stand-in server on a free port and points the translator's two addresses at it. */
    static HttpServer startStub() throws IOException {
        HttpServer server = TranslateStub.start(0);
        String base = "http://localhost:" + server.getAddress().getPort();
        System.setProperty("translatorfloat.publicTranslateUrl", base + "/get");
        System.setProperty("translatorfloat.googleTranslateUrl", base + "/translate_a/single");
        return server;
    }

    @Before
    public void startServer() throws IOException {
        server = startStub();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static void assertTranslated(String expected, String route, String text, String targetLanguage)
            throws Exception {
        OverlayNetworkTranslator.TranslationResult result = OverlayNetworkTranslator.translateText(text, targetLanguage);
        assertEquals(route, result.route);
        assertEquals(expected, result.translatedText);
    }

    private static void assertRefused(String message, String text, String targetLanguage) {
        Exception error = assertThrows(Exception.class, () -> OverlayNetworkTranslator.translateText(text, targetLanguage));
        assertEquals(message, error.getMessage());
    }

    @Test
    public void translatesThroughPublicRoute() throws Exception {
        assertTranslated("你好 世界", "public", "Hello world", "zh");
    }

    @Test
    public void answersSameLanguageAtOnce() throws Exception {
        assertTranslated("Hello world", "same", " Hello world ", "en");
    }

    @Test
    public void textThePublicApiRefusesGoesThroughGoogle() throws Exception {
        String text = "hello ".repeat(99) + "world";
        assertTranslated("你好 ".repeat(99) + "世界", "google", text, "zh");
    }

    @Test
    public void misdetectedLanguageIsRejectedUntilAutoRouteTranslatesIt() throws Exception {
        assertTranslated("你好 这 世界", "google_auto", "bonjour le monde", "zh");
    }

    @Test
    public void refusesWhatNoRouteTranslates() {
        assertRefused("这一条结果看起来没有真正翻译，已自动切换下一条通道。", "xyzzy plugh", "zh");
    }

    @Test
    public void refusesEmptyTextAndUnknownLanguage() {
        assertRefused("当前没有可翻译的文字。", " \n ", "zh");
        assertRefused("当前语种暂时不支持后台扫屏翻译。", "Hello world", "ko");
    }
}
