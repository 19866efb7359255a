package cloud.raldaza.app.data.parser

/** Один слой finalmask с человекочитаемой подписью. */
data class FinalmaskLayer(val label: String)
