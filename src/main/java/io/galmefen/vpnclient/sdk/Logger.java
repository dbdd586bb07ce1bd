/*
 * Defines a logging contract with one method per level. Each level method takes a message and an
 * optional Throwable and returns an int. The nested DefaultImpls holds static helpers that treat
 * the Throwable as omitted when bit 2 of a mask is set, replace it with null, and then call the
 * matching level method. The one-argument debug default reaches the two-argument debug through
 * this path.
 */
package io.galmefen.vpnclient.sdk;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Logger {
    int debug(@NotNull String log, @Nullable Throwable t);

    default int debug(@NotNull String log) {
        // Mask 2 makes the helper drop the Throwable, and the null marker lets the call through
        // rather than hitting the throw.
        return DefaultImpls.debug$default(this, log, null, 2, null);
    }

    int info(@NotNull String log, @Nullable Throwable t);

    int verbose(@NotNull String log, @Nullable Throwable t);

    int warn(@NotNull String log, @Nullable Throwable t);

    int error(@NotNull String log, @Nullable Throwable t);

    final class DefaultImpls {
        public static int debug$default(Logger logger, String log, Throwable t, int mask, Object marker) {
            // A non-null marker denotes a super call with defaults, which this helper refuses with
            // UnsupportedOperationException.
            if (marker == null) {
                // Bit 2 flags the Throwable as omitted. For example, mask 2 gives 2 & 2 = 2, so t
                // becomes null, while mask 0 keeps the caller's t.
                if ((mask & 2) != 0) {
                    t = null;
                }
                return logger.debug(log, t);
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: d");
        }

        /**
         * Mask and marker are handled the same way as in debug$default, routed to error; the info,
         * verbose and warn helpers below repeat this pattern.
         */
        public static int error$default(Logger logger, String log, Throwable t, int mask, Object marker) {
            if (marker == null) {
                if ((mask & 2) != 0) {
                    t = null;
                }
                return logger.error(log, t);
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: e");
        }

        public static int info$default(Logger logger, String log, Throwable t, int mask, Object marker) {
            if (marker == null) {
                if ((mask & 2) != 0) {
                    t = null;
                }
                return logger.info(log, t);
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: i");
        }

        public static int verbose$default(Logger logger, String log, Throwable t, int mask, Object marker) {
            if (marker == null) {
                if ((mask & 2) != 0) {
                    t = null;
                }
                return logger.verbose(log, t);
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: v");
        }

        public static int warn$default(Logger logger, String log, Throwable t, int mask, Object marker) {
            if (marker == null) {
                if ((mask & 2) != 0) {
                    t = null;
                }
                return logger.warn(log, t);
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: w");
        }
    }
}
