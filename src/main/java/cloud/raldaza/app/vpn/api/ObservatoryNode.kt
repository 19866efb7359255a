package cloud.raldaza.app.vpn.api

/** Состояние одного outbound-узла как его видит Xray observatory. */
data class ObservatoryNode(
    /** Тег outbound'а в конфиге. */
    val outboundTag: String,
    val alive: Boolean,
    /** Задержка последней пробы, мс. */
    val delayMs: Long,
    /** Текст последней ошибки пробы. */
    val lastErrorReason: String,
    /** Когда узел последний раз отвечал на пробу, секунды unix. */
    val lastSeenSeconds: Long,
    /** Когда узел последний раз проверялся, секунды unix. */
    val lastTrySeconds: Long,
)
