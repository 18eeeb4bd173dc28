package com.telreno.spades.service.online;

/**
 * Passes one socket's callbacks on to its SRClient. After close() every callback is dropped, so
 * closing the socket from SRClient.close() raises no disconnect. Only the first of onError and
 * onClose is passed on, because a failed connect reports both and onError already starts the retry
 * with the next URL.
 */
class WebSocketDelegate {
    private final SRClient client;
    private volatile boolean closed;

    WebSocketDelegate(SRClient client) {
        this.client = client;
    }

    void onOpen() {
        if (!closed) {
            client.onOpen();
        }
    }

    void onTextMessage(String message) {
        if (!closed) {
            client.onTextMessage(message);
        }
    }

    void onClose(int code, String reason) {
        if (end()) {
            client.onClose(code, reason);
        }
    }

    void onError(Exception e) {
        if (end()) {
            client.onError(e);
        }
    }

    synchronized void close() {
        closed = true;
    }

    /**
     * Marks the delegate closed and tells whether it was open until now.
     */
    private synchronized boolean end() {
        boolean wasOpen = !closed;
        closed = true;
        return wasOpen;
    }
}
