package io.galmefen.vpnclient.sdk

/**
 * Delegates to the package-level logger; throwable and return value pass through unchanged.
 */
class PrefixedLogger(
    private val prefix: String,
) : Logger {

    override fun d(message: String, throwable: Throwable?): Int {
        return logger.d(message.withPrefix(), throwable)
    }

    override fun e(message: String, throwable: Throwable?): Int {
        return logger.e(message.withPrefix(), throwable)
    }

    override fun i(message: String, throwable: Throwable?): Int {
        return logger.i(message.withPrefix(), throwable)
    }

    override fun v(message: String, throwable: Throwable?): Int {
        return logger.v(message.withPrefix(), throwable)
    }

    override fun w(message: String, throwable: Throwable?): Int {
        return logger.w(message.withPrefix(), throwable)
    }


    private fun String.withPrefix(): String {
        // E.g. prefix "VPN" and "started" give "[VPN] started".
        return "[$prefix] $this"
    }
}
