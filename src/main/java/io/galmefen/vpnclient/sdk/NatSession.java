/*
 * Represents one NAT session as an immutable triple: a short key, an int remote IP and a short
 * remote port. Equality and hashing compare all three fields, so sessions behave as values in maps
 * and sets. The copy method builds a new instance with the given fields, and copy$default lets a
 * caller keep chosen fields from an existing session.
 */
package io.galmefen.vpnclient.sdk;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class NatSession {
    public final short key;
    public final int remoteIp;
    /**
     * Stored as a signed short, so port numbers above 32767 appear here and in toString as
     * negative values.
     */
    public final short remotePort;

    public NatSession(short key, int remoteIP, short remotePort) {
        this.key = key;
        this.remoteIp = remoteIP;
        this.remotePort = remotePort;
    }

    /**
     * Each set mask bit keeps the existing field instead of the argument: 1 for key, 2 for remote
     * IP, 4 for remote port. For example, mask 5 keeps key and port and takes only the new IP.
     */
    public static NatSession copy$default(NatSession session, short key, int remoteIP, short remotePort, int mask, Object marker) {
        if ((mask & 1) != 0) {
            key = session.key;
        }
        if ((mask & 2) != 0) {
            remoteIP = session.remoteIp;
        }
        if ((mask & 4) != 0) {
            remotePort = session.remotePort;
        }
        return session.copy(key, remoteIP, remotePort);
    }

    public final short getKey() {
        return key;
    }

    public final int getRemoteIp() {
        return remoteIp;
    }

    public final short getRemotePort() {
        return remotePort;
    }

    public final short component1() {
        return key;
    }

    public final int component2() {
        return remoteIp;
    }

    public final short component3() {
        return remotePort;
    }

    @NotNull
    public final NatSession copy(short key, int remoteIP, short remotePort) {
        return new NatSession(key, remoteIP, remotePort);
    }

    @Override
    @NotNull
    public String toString() {
        return "NatSession(key=" + key + ", remoteIP=" + remoteIp + ", remotePort=" + remotePort + ')';
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal sessions always produce equal hash codes.
        return (Short.hashCode(key) * 31 + Integer.hashCode(remoteIp)) * 31 + Short.hashCode(remotePort);
    }

    @Override
    public boolean equals(@Nullable Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NatSession)) {
            return false;
        }
        NatSession session = (NatSession) other;
        if (key != session.key) {
            return false;
        }
        if (remoteIp != session.remoteIp) {
            return false;
        }
        if (remotePort != session.remotePort) {
            return false;
        }
        return true;
    }
}
