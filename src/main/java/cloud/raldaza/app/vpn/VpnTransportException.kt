/*
 * Plain exception that carries only a message and no cause.
 */
package cloud.raldaza.app.vpn

class VpnTransportException(message: String) : Exception(message)
