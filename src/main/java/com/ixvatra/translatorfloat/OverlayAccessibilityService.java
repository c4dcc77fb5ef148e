/*
 * Reads the text currently visible on screen through the accessibility framework and returns it as
 * one capped string. When the service connects, it stores its instance in a static field and
 * clears it again on destroy. While no instance is connected, the static capture call returns an
 * empty string. Capture walks the active window's node tree first and falls back to the other
 * windows only if that yields nothing. Fragments are deduplicated in first-seen order and joined
 * with newlines up to 900 characters.
 */
package com.ixvatra.translatorfloat;

import android.accessibilityservice.AccessibilityService;
import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import java.util.LinkedHashSet;

public class OverlayAccessibilityService extends AccessibilityService {

    private static final int MAX_CAPTURE_CHARS = 900;
    private static OverlayAccessibilityService activeService;

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        activeService = this;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // We only need active window content for capture, not event callbacks.
    }

    @Override
    public void onInterrupt() {
        // No-op.
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the field only if it still points to this instance, so an older instance being
        // torn down never clears a newer connected one.
        if (activeService == this) {
            activeService = null;
        }
    }

    /**
     * Returns true only when the global accessibility switch is 1 and this class's flattened
     * component name matches, ignoring case, one entry of the colon-separated enabled-services
     * list. An empty list or any exception gives false.
     */
    public static boolean isEnabled(Context context) {
        try {
            int accessibilityEnabled = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 0);
            if (accessibilityEnabled != 1) {
                return false;
            }

            String enabledServices = Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
            );
            if (TextUtils.isEmpty(enabledServices)) {
                return false;
            }

            String target = new ComponentName(context, OverlayAccessibilityService.class).flattenToString();
            TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
            splitter.setString(enabledServices);
            while (splitter.hasNext()) {
                if (target.equalsIgnoreCase(splitter.next())) {
                    return true;
                }
            }
            return false;
        } catch (Exception ignored) {
            return false;
        }
    }

    public static String captureVisibleText() {
        // Reads the field once so the null check and the call use the same instance even if
        // onDestroy clears the field in between.
        OverlayAccessibilityService service = activeService;
        if (service == null) {
            return "";
        }
        return service.readVisibleText();
    }

    private String readVisibleText() {
        LinkedHashSet<String> fragments = new LinkedHashSet<>();
        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root != null) {
            try {
                collectVisibleText(root, fragments, 0);
            } finally {
                root.recycle();
            }
        }

        // The fallback scan runs only when the active window gave no text, and it stops at the
        // first window that adds any fragment.
        if (fragments.isEmpty() && getWindows() != null) {
            for (AccessibilityWindowInfo window : getWindows()) {
                if (window == null) {
                    continue;
                }
                AccessibilityNodeInfo windowRoot = window.getRoot();
                if (windowRoot == null) {
                    continue;
                }
                try {
                    collectVisibleText(windowRoot, fragments, 0);
                } finally {
                    windowRoot.recycle();
                }
                if (!fragments.isEmpty()) {
                    break;
                }
            }
        }

        return joinFragments(fragments);
    }

    private void collectVisibleText(AccessibilityNodeInfo node, LinkedHashSet<String> fragments, int depth) {
        // Bounds the walk to depth 32 and stops once more than 120 fragments are held. The count
        // is checked only on entry, so one node can still add its text and description beyond
        // that.
        if (node == null || depth > 32 || fragments.size() > 120) {
            return;
        }
        // A node hidden from the user is skipped together with its whole subtree.
        if (!node.isVisibleToUser()) {
            return;
        }

        appendTextFragment(fragments, node.getText());
        appendTextFragment(fragments, node.getContentDescription());

        int childCount = node.getChildCount();
        for (int index = 0; index < childCount; index++) {
            AccessibilityNodeInfo child = node.getChild(index);
            if (child == null) {
                continue;
            }
            try {
                collectVisibleText(child, fragments, depth + 1);
            } finally {
                child.recycle();
            }
        }
    }

    private void appendTextFragment(LinkedHashSet<String> fragments, CharSequence value) {
        if (value == null) {
            return;
        }
        String normalized = value.toString()
            .replace('\u00A0', ' ')
            .replaceAll("\\s+", " ")
            .trim();
        if (normalized.length() < 2) {
            return;
        }
        fragments.add(normalized);
    }

    private String joinFragments(LinkedHashSet<String> fragments) {
        StringBuilder builder = new StringBuilder();
        for (String fragment : fragments) {
            if (builder.length() > 0) {
                builder.append('\n');
            }
            // The newline separator counts toward the cap. For example, 895 chars plus '\n' makes
            // 896, so a 10-char fragment is cut to its first 4 chars and the loop ends. A
            // separator left without a fragment is removed by the final trim.
            if (builder.length() + fragment.length() <= MAX_CAPTURE_CHARS) {
                builder.append(fragment);
            } else {
                int remaining = MAX_CAPTURE_CHARS - builder.length();
                if (remaining > 0) {
                    builder.append(fragment, 0, Math.min(fragment.length(), remaining));
                }
                break;
            }
        }
        return builder.toString().trim();
    }
}
