package com.ixvatra.translatorfloat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Job 8, through the service as Android connects it. */
@RunWith(RobolectricTestRunner.class)
public class OverlayAccessibilityServiceTest {

    private final ServiceController<OverlayAccessibilityService> reader = connect();

    static ServiceController<OverlayAccessibilityService> connect() {
        ServiceController<OverlayAccessibilityService> reader = Robolectric.buildService(OverlayAccessibilityService.class).create();
        reader.get().onServiceConnected();
        return reader;
    }

    static AccessibilityNodeInfo node(CharSequence text, CharSequence description, boolean visible, AccessibilityNodeInfo... children) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setText(text);
        node.setContentDescription(description);
        node.setVisibleToUser(visible);
        for (AccessibilityNodeInfo child : children) {
            shadowOf(node).addChild(child);
        }
        return node;
    }

    @After
    public void destroy() {
        reader.destroy();
    }

    @Test
    public void capturesVisibleTextsAndDescriptionsOnceEach() {
        shadowOf(reader.get()).setRootInActiveWindow(node("  Hello\n\t world ", "Hello world", true,
            node("Settings", "x", true),
            node("Secret", null, false, node("Hidden child", null, true)),
            node("Settings", "Open", true)));

        assertEquals("Hello world\nSettings\nOpen", OverlayAccessibilityService.captureVisibleText());
    }

    @Test
    public void capturesAtMost900Characters() {
        AccessibilityNodeInfo root = node(null, null, true);
        for (char letter = 'a'; letter < 'l'; letter++) {
            shadowOf(root).addChild(node(String.valueOf(letter).repeat(100), null, true));
        }
        shadowOf(reader.get()).setRootInActiveWindow(root);

        String text = OverlayAccessibilityService.captureVisibleText();

        assertEquals(900, text.length());
        assertTrue(text.endsWith("\n" + "i".repeat(92)));
    }

    @Test
    public void readsOtherWindowsWhenActiveOneGivesNoText() {
        shadowOf(reader.get()).setRootInActiveWindow(node("Behind", null, false));
        AccessibilityWindowInfo[] windows = {AccessibilityWindowInfo.obtain(), AccessibilityWindowInfo.obtain(), AccessibilityWindowInfo.obtain()};
        shadowOf(windows[0]).setRoot(node(null, null, true));
        shadowOf(windows[1]).setRoot(node("Dialog text", null, true));
        shadowOf(windows[2]).setRoot(node("Not read", null, true));
        shadowOf(reader.get()).setWindows(Arrays.asList(windows));

        assertEquals("Dialog text", OverlayAccessibilityService.captureVisibleText());
    }

    @Test
    public void capturesNothingOnceDestroyed() {
        shadowOf(reader.get()).setRootInActiveWindow(node("Hello world", null, true));
        reader.destroy();

        assertEquals("", OverlayAccessibilityService.captureVisibleText());
    }

    @Test
    public void isEnabledOnlyWithSwitchOnAndServiceListed() {
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver resolver = context.getContentResolver();
        Settings.Secure.putString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "other.app/.Reader:com.ixvatra.translatorfloat/com.ixvatra.translatorfloat.OverlayAccessibilityService");
        assertFalse(OverlayAccessibilityService.isEnabled(context));

        Settings.Secure.putInt(resolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        assertTrue(OverlayAccessibilityService.isEnabled(context));

        Settings.Secure.putString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "other.app/.Reader");
        assertFalse(OverlayAccessibilityService.isEnabled(context));
    }
}
