package cloud.raldaza.app.data.repository

/** Приложение внутри набора: пакет и имя. */
data class RuleApp(
    val packageName: String,
    val label: String,
)
