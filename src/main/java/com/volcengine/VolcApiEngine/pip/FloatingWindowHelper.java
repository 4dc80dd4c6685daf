package com.volcengine.VolcApiEngine.pip;

import android.content.Context;
import android.view.View;
import java.util.HashMap;
import java.util.Map;

/**
 * The one link between FloatingWindowService and the app that started the window: it keeps the live
 * service, hands each of the window's events on to the app's listener, and saves the state of a dismissed
 * window in the "floating_window_state" preferences that a start with remember_state reads back.
 */
public final class FloatingWindowHelper {
    /** Receives the window's events: created, destroyed, video_view, dismissed, close, play, pause,
     *  new_window, single_tap and resized (a map of enlarged, oldWidth, oldHeight, newWidth, newHeight). */
    public interface Listener {
        void onEvent(String event, Object data);
    }

    private static final FloatingWindowHelper INSTANCE = new FloatingWindowHelper();

    private FloatingWindowService service;
    private Listener listener;

    private FloatingWindowHelper() {
    }

    public static FloatingWindowHelper getInstance() {
        return INSTANCE;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** The running window service, for its owner calls (setPausedAsync, setProgressAsync, updateWindowConfig...). */
    public FloatingWindowService getService() {
        return service;
    }

    public void attachService(FloatingWindowService service) {
        this.service = service;
    }

    public void onServiceCreated() {
        sendEvent(service, "created", null);
    }

    public void onServiceDestroyed() {
        sendEvent(service, "destroyed", null);
        service = null;
    }

    public void setVideoView(View videoView) {
        sendEvent(service, "video_view", videoView);
    }

    public void onWindowDismissed(FloatingWindowService service) {
        int[] state = service.getWindowState();
        if (state != null) {
            service.getSharedPreferences("floating_window_state", Context.MODE_PRIVATE).edit()
                    .putInt("saved_x", state[0])
                    .putInt("saved_width", state[2])
                    .putInt("saved_height", state[3])
                    .putFloat("saved_aspect_ratio", Float.intBitsToFloat(state[4]))
                    .putBoolean("saved_start_small", state[5] == 1)
                    .apply();
        }
        sendEvent(service, "dismissed", null);
    }

    public void onCloseButtonClicked(FloatingWindowService service) {
        sendEvent(service, "close", null);
    }

    public void onNewWindowButtonClicked(FloatingWindowService service) {
        sendEvent(service, "new_window", null);
    }

    public void onSingleTap(FloatingWindowService service) {
        sendEvent(service, "single_tap", null);
    }

    public void onWindowResized(FloatingWindowService service, boolean enlarged, int oldWidth, int oldHeight,
            int newWidth, int newHeight) {
        Map<String, Object> size = new HashMap<>();
        size.put("enlarged", enlarged);
        size.put("oldWidth", oldWidth);
        size.put("oldHeight", oldHeight);
        size.put("newWidth", newWidth);
        size.put("newHeight", newHeight);
        sendEvent(service, "resized", size);
    }

    public void sendEvent(FloatingWindowService service, String event, Object data) {
        Listener current = listener;
        if (current != null) {
            current.onEvent(event, data);
        }
    }
}
