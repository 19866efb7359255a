package cloud.raldaza.app.data.model

/** One released version: its name, date and notes. */
data class ReleaseNote(
    val version: String,
    val date: String,
    val notes: String,
)
