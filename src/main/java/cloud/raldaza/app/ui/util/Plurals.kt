package cloud.raldaza.app.ui.util

/** «1 сервер», «3 сервера», «5 серверов»: число со словом в нужной русской форме. */
fun pluralCount(count: Int, one: String, few: String, many: String): String {
    val mod100 = count % 100
    val mod10 = count % 10
    val word = when {
        mod100 in 11..14 -> many
        mod10 == 1 -> one
        mod10 in 2..4 -> few
        else -> many
    }
    return "$count $word"
}
