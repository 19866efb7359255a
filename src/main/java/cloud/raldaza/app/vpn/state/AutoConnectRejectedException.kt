/*
 * Signals a refused automatic connect, with the given reason after a fixed prefix in its message.
 */
package cloud.raldaza.app.vpn.state

class AutoConnectRejectedException(reason: String) : Exception("auto-connect rejected: $reason")
