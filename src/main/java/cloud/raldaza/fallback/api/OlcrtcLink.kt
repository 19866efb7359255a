package cloud.raldaza.fallback.api

/**
 * Параметры подключения туннеля: carrier, транспорт и данные комнаты.
 *
 * [vp8Fps] и [vp8BatchSize] относятся к транспорту `VP8CHANNEL`.
 */
data class OlcrtcLink(
    val carrier: OlcrtcCarrier,
    val transport: OlcrtcTransport,
    val roomId: String,
    val clientId: String,
    /** Общий ключ в hex-виде. */
    val keyHex: String,
    val displayName: String? = null,
    val vp8Fps: Int = 60,
    val vp8BatchSize: Int = 64,
)
