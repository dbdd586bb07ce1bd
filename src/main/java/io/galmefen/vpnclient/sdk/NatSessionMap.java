/*
 * Provides one shared HashMap from Short keys to NatSession values that checks types on every
 * lookup and removal. The Map overrides taking Object first require a Short key and a NatSession
 * value. Anything else, including null, gets the empty answer (null, false or the given default)
 * without touching the map. The typed helpers then call the HashMap implementation through super,
 * and the view and size overrides just forward to their typed counterparts.
 */
package io.galmefen.vpnclient.sdk;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class NatSessionMap extends java.util.HashMap<Short, NatSession> {

    @NotNull
    public static final NatSessionMap INSTANCE = new NatSessionMap();


    public final @Nullable NatSession removeSession(@NotNull Short key) {
        return super.remove(key);
    }

    public final @Nullable NatSession removeSession(Object key) {
        // This overload serves callers whose static key type is not Short. A runtime Short is
        // unwrapped and passed to the typed overload, and anything else returns null.
        var shortKey = getShortKeyFromObject(key);
        if (shortKey == null) {
            return null;
        }
        return removeSession(shortKey);
    }

    public final boolean removeEntry(@NotNull Short key, @NotNull NatSession value) {
        // Removes only when the key currently maps to a session equal to value, following
        // HashMap.remove(key, value).
        return super.remove(key, value);
    }

    @Override
    public final boolean remove(Object key, Object value) {
        var shortKey = getShortKeyFromObject(key);
        if (shortKey == null) {
            return false;
        }

        var session = getNatSessionFromObject(value);
        if (session == null) {
            return false;
        }

        return removeEntry(shortKey, session);
    }

    @Override
    public final @Nullable NatSession remove(Object key) {
        // An Integer is not a Short, so remove(1) returns null even when key 1 is present; callers
        // must pass a boxed Short.
        var shortKey = getShortKeyFromObject(key);
        if (shortKey == null) {
            return null;
        }
        return removeSession(shortKey);
    }

    public final boolean hasSession(@NotNull Short key) {
        return super.containsKey(key);
    }

    @Override
    public final boolean containsKey(Object key) {
        var shortKey = getShortKeyFromObject(key);
        // A null key yields false here, even though the underlying HashMap accepts a null key.
        if (shortKey == null) {
            return false;
        }

        return hasSession(shortKey);
    }

    public final boolean containsSession(@NotNull NatSession value) {
        return super.containsValue(value);
    }

    @Override
    public final boolean containsValue(Object value) {
        var session = getNatSessionFromObject(value);
        if (session == null) {
            return false;
        }

        return containsSession(session);
    }

    public final @Nullable NatSession getSession(@NotNull Short key) {
        return super.get(key);
    }

    public final @Nullable NatSession getSession(Object key) {
        var shortKey = getShortKeyFromObject(key);
        if (shortKey == null) {
            return null;
        }

        return getSession(shortKey);
    }

    @Override
    public final @Nullable NatSession get(Object key) {
        var shortKey = getShortKeyFromObject(key);
        if (shortKey == null) {
            return null;
        }

        return getSession(shortKey);
    }

    public final NatSession getSessionOrDefault(
            @NotNull Short key, NatSession defaultValue
    ) {
        // Returns defaultValue only when the key is absent; a key explicitly mapped to null still
        // yields null.
        return super.getOrDefault(key, defaultValue);
    }

    public final NatSession getSessionOrDefault(
            Object key, NatSession defaultValue
    ) {
        var shortKey = getShortKeyFromObject(key);
        if (shortKey == null) {
            return defaultValue;
        }

        return getSessionOrDefault(shortKey, defaultValue);
    }

    @Override
    public final NatSession getOrDefault(Object key, NatSession defaultValue) {
        var shortKey = getShortKeyFromObject(key);
        if (shortKey == null) {
            return defaultValue;
        }
        return getSessionOrDefault(shortKey, defaultValue);
    }

    public final @NotNull Set<Map.Entry<Short, NatSession>> sessionEntries() {
        // Returns HashMap's live view, so removals through it also change this map.
        return super.entrySet();
    }

    @Override
    public final @NotNull Set<Map.Entry<Short, NatSession>> entrySet() {
        return sessionEntries();
    }

    public final @NotNull Set<Short> sessionKeys() {
        return super.keySet();
    }

    @Override
    public final @NotNull Set<Short> keySet() {
        return sessionKeys();
    }

    public final @NotNull Collection<NatSession> sessions() {
        return super.values();
    }

    @Override
    public final @NotNull Collection<NatSession> values() {
        return sessions();
    }

    public final int sessionCount() {
        return super.size();
    }

    @Override
    public final int size() {
        return sessionCount();
    }


    private static @Nullable Short getShortKeyFromObject(@Nullable Object obj) {
        // Only an actual Short instance matches; null and other number types such as Integer fall
        // through to null.
        if (obj instanceof Short shortValue) {
            return shortValue;
        }
        return null;
    }

    private static @Nullable NatSession getNatSessionFromObject(@Nullable Object obj) {
        if (obj instanceof NatSession session) {
            return session;
        }

        return null;
    }
}
