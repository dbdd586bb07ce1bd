/*
 * Logger that forwards every call to logger with the message tagged as "[prefix] message", passing
 * the throwable through and returning whatever that call returns.
 */
package io.galmefen.vpnclient.sdk

class PrefixedLogger(
    private val prefix: String,
) : Logger {

    override fun debug(message: String, throwable: Throwable?): Int {
        return logger.debug(message.withPrefix(), throwable)
    }

    override fun error(message: String, throwable: Throwable?): Int {
        return logger.error(message.withPrefix(), throwable)
    }

    override fun info(message: String, throwable: Throwable?): Int {
        return logger.info(message.withPrefix(), throwable)
    }

    override fun verbose(message: String, throwable: Throwable?): Int {
        return logger.verbose(message.withPrefix(), throwable)
    }

    override fun warn(message: String, throwable: Throwable?): Int {
        return logger.warn(message.withPrefix(), throwable)
    }


    /**
     * With prefix "VPN", the message "started" becomes "[VPN] started".
     */
    private fun String.withPrefix(): String {
        return "[$prefix] $this"
    }
}
