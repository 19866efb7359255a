package cloud.raldaza.app.ui.sky

/**
 * Sky state, reduced to two levers: the [light] level of the atmosphere
 * cover and the strength of the [warn] glint.
 */
enum class SkyMode(val light: Float, val warn: Float) {
    /**
     * OFF zeroes both levers. Light rises from CONNECTING through ON.
     */
    OFF(0f, 0f),
    CONNECTING(0.2f, 0f),
    // Reconnecting darkens the atmosphere and shows the warning glint.
    RECONNECTING(0.3f, 1f),
    ON(0.45f, 0f),
}
