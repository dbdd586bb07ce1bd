/*
 * Keeps one shared, mutable OkHttp Interceptor in a static field, which stays null until code
 * assigns it; init does nothing.
 */
package io.galmefen.vpnclient.sdk;

import okhttp3.Interceptor;

import org.jetbrains.annotations.Nullable;

public final class InterceptorHolder {
    @Nullable
    public static Interceptor interceptor;

    public static @Nullable Interceptor getInterceptor() {
        return interceptor;
    }

    public static void init() {
    }
}
