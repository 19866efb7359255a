package cloud.raldaza.app.ui.sky

/** One twinkling body in the sky field. */
class Star(
    val x: Float,
    val y: Float,
    val r: Float,
    val a: Float,
    val tw: Float,
    val ph: Float,
    val blue: Boolean = false,
)
