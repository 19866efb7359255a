/*
 * Enumerates six proxy protocol kinds as plain constants without extra data.
 */
package cloud.raldaza.app.data.model

/**
 * Supported proxy protocols.
 */
enum class Protocol {
    VLESS,
    VMESS,
    SHADOWSOCKS,
    TROJAN,
    HYSTERIA2,
    OLCRTC
}
