/*
 * Turns a per-item content-type function into a per-index one over items.
 */
package cloud.raldaza.app.ui.screen

// (index) -> contentType(items[index]).
class LogsItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
