/*
 * Exception with a fixed message for a VPN connect that ran out of time.
 */
package cloud.raldaza.app.vpn.state

class ConnectTimeoutException : Exception("VPN connect timed out")
