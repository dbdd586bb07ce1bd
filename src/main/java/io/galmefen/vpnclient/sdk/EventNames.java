/*
 * Collects event names as string constants plus one shared instance. Each value is its constant's
 * name in lower case, so callers can name events without repeating literals.
 */
package io.galmefen.vpnclient.sdk;

import org.jetbrains.annotations.NotNull;

public final class EventNames {
    @NotNull
    public static final EventNames INSTANCE = new EventNames();
    @NotNull
    public static final String CONNECTION_ADDRESS = "connection_address";
    @NotNull
    public static final String CONNECT_TO_ROOM_FAILED = "connect_to_room_failed";
    @NotNull
    public static final String NEW_CONNECTION = "new_connection";
    @NotNull
    public static final String TCP_DATA = "tcp_data";
    @NotNull
    public static final String CONTRACT = "contract";
    @NotNull
    public static final String GETTED_IP = "getted_ip";
    @NotNull
    public static final String TUNNELING_READY = "tunneling_ready";
    @NotNull
    public static final String TUNNEL_READY_FOR_SEND_DATA = "tunnel_ready_for_send_data";
    @NotNull
    public static final String TUNNELING_REQUEST = "tunneling_request";
    @NotNull
    public static final String ROOM_LIST = "room_list";
    @NotNull
    public static final String USER_CHANNEL_CONF = "user_channel_conf";
    @NotNull
    public static final String USER_ID = "user_id";
}
