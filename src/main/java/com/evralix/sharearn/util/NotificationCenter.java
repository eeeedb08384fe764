package com.evralix.sharearn.util;

import com.evralix.sharearn.interf.IWXAuthentication;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands WeChat authentication results (message type 1) from WXEntryActivity to the subscribers.
 */
public class NotificationCenter {

    public static final int TYPE_WX_AUTHENTICATION = 1;

    /**
     * Copy-on-write, so a listener may unsubscribe during fireMessage without
     * ConcurrentModificationException. The loop still walks the old list.
     */
    private static final List<IWXAuthentication> wxAuthListeners = new CopyOnWriteArrayList<IWXAuthentication>();

    public static void subscribeWXAuthentication(IWXAuthentication listener) {
        // A listener added twice is called twice; remove drops one copy.
        wxAuthListeners.add(listener);
    }

    public static void unSubscribeWXAuthentication(IWXAuthentication listener) {
        wxAuthListeners.remove(listener);
    }

    /** For type 1, msg "success", "failure" or "cancel" calls the matching method of every subscriber. */
    public static void fireMessage(int type, String msg) {
        if (type != TYPE_WX_AUTHENTICATION) {
            return;
        }
        for (IWXAuthentication listener : wxAuthListeners) {
            // Any other msg, null included, notifies nobody.
            if ("success".equals(msg)) {
                listener.onSuccess();
            } else if ("failure".equals(msg)) {
                listener.onFailure();
            } else if ("cancel".equals(msg)) {
                listener.onCancel();
            }
        }
    }
}
