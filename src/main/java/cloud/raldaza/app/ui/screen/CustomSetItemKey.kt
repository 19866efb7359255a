/*
 * Maps a list index to the key of the item at that index.
 */
package cloud.raldaza.app.ui.screen

internal class CustomSetItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any  = key.invoke(items[index])
    
}
