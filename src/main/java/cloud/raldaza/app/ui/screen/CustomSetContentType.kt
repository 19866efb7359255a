/*
 * Turns a per-item content-type function into an index lookup over items.
 */
package cloud.raldaza.app.ui.screen

internal class CustomSetContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
