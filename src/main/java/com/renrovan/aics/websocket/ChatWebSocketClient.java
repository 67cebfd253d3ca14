/*
 * Wraps a WebSocket connection that speaks RFC 6455; every lifecycle callback only writes a debug
 * log line under one tag, so messages are not parsed or passed on.
 */
package com.renrovan.aics.websocket;

import com.renrovan.aics.utils.AicsLog;

import java.net.URI;

import javax.net.ssl.SSLParameters;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;

public class ChatWebSocketClient extends WebSocketClient {
    private static final String TAG = "aics.ChatWebSocket";

    public ChatWebSocketClient(URI serverURI) {
        // Draft_6455 fixes the handshake and framing to the RFC 6455 protocol.
        super(serverURI, new Draft_6455());
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        AicsLog.d(TAG, "onOpen: " + handshakedata.getHttpStatusMessage());
    }

    @Override
    public void onMessage(String message) {
        AicsLog.d(TAG, "onMessage: " + message);
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        // Only the reason is logged; the close code and the remote flag are ignored.
        AicsLog.d(TAG, "onClose: " + reason);
    }

    @Override
    public void onError(Exception ex) {
        AicsLog.d(TAG, "onError: " + ex.getMessage());
    }

    @Override
    protected void onSetSSLParameters(SSLParameters sslParameters) {
        // Only delegates to the superclass and adds no settings of its own.
        super.onSetSSLParameters(sslParameters);
    }
}
