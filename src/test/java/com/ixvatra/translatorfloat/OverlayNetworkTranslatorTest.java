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
    public void translatesMultiLineTextThroughPublicRoute() throws Exception {
        assertTranslated("hello world", "public", "你好\n世界", "en");
    }

    @Test
    public void answersSameLanguageAtOnce() throws Exception {
        assertTranslated("你好 世界", "same", " 你好 世界 ", "zh");
    }

    @Test
    public void textThePublicApiRefusesGoesThroughGoogle() throws Exception {
        assertTranslated("hello ".repeat(260).trim(), "google", "你好".repeat(260), "en");
    }

    @Test
    public void leavesLatinScriptTextToAutoRoute() throws Exception {
        assertTranslated("hello the world", "google_auto", "bonjour le monde", "en");
    }

    @Test
    public void refusesWhatNoRouteTranslates() {
        assertRefused("这一条结果看起来没有真正翻译，已自动切换下一条通道。", "喵喵", "en");
    }

    @Test
    public void refusesEmptyTextAndUnknownLanguage() {
        assertRefused("当前没有可翻译的文字。", " \n ", "zh");
        assertRefused("当前语种暂时不支持后台扫屏翻译。", "Hello world", "ko");
    }
}
