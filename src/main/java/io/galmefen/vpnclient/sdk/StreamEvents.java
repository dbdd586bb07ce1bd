/*
 * Defines string constants for stream lifecycle events, close, connect, data, drain, pause and
 * ready, each its name in lower case, plus a shared stateless instance.
 */
package io.galmefen.vpnclient.sdk;

import org.jetbrains.annotations.NotNull;

public final class StreamEvents {
    @NotNull
    public static final StreamEvents INSTANCE = new StreamEvents();
    @NotNull
    public static final String CLOSE = "close";
    @NotNull
    public static final String CONNECT = "connect";
    @NotNull
    public static final String DATA = "data";
    @NotNull
    public static final String DRAIN = "drain";
    @NotNull
    public static final String PAUSE = "pause";
    @NotNull
    public static final String READY = "ready";
}
