/*
 * Adds a TextView to the activity's content frame and posts its removal SHOW_MILLIS later. An
 * instance tracks at most one tip at a time.
 */
package utils;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Shows a short message for two seconds in the middle of the activity's screen, over the given
 * (full-screen) view. A new message replaces one that is still showing.
 */
public class NotifyTip {

    private static final long SHOW_MILLIS = 2000;

    private TextView tip;

    public void show(Activity activity, View view, String message) {
        // Removes any earlier tip first, so tips never stack.
        hide();
        int padding = DeviceUtils.dp2px(activity, 12);
        tip = new TextView(activity);
        tip.setText(message);
        tip.setTextColor(Color.WHITE);
        tip.setGravity(Gravity.CENTER);
        tip.setPadding(padding, padding, padding, padding);
        // Black with 0xCC alpha, 204 of 255, so the screen shows through slightly.
        tip.setBackgroundColor(0xCC000000);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(tip, params);
        // Remembers which tip this timer belongs to. If a newer show has replaced it, the old
        // timer finds tip != shown and leaves the newer tip, which would otherwise vanish early.
        TextView shown = tip;
        tip.postDelayed(() -> {
            if (tip == shown) {
                hide();
            }
        }, SHOW_MILLIS);
    }

    private void hide() {
        // Assumes the tip is still attached to a parent when it is removed.
        if (tip != null) {
            ((ViewGroup) tip.getParent()).removeView(tip);
            tip = null;
        }
    }
}
