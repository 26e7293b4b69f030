/*
 * Replacement for RootEncoder's connection callbacks (RootEncoder is on no registry reached here):
 * the seven callbacks that YouTubeSession implements, called by the replacement RtmpStream.
 */
package com.pedro.common;

public interface ConnectChecker {
    void onConnectionStarted(String url);
    void onConnectionSuccess();
    void onConnectionFailed(String reason);
    void onNewBitrate(long bitrate);
    void onDisconnect();
    void onAuthError();
    void onAuthSuccess();
}
