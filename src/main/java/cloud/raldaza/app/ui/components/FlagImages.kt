package cloud.raldaza.app.ui.components

import android.content.Context
import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Лениво грузит флаг-картинку (assets/flags/<CODE>.webp) в LRU-кэш.
 * Коды, для которых картинку получить не удалось, запоминаются и повторно не грузятся.
 */
internal object FlagImages {
    /**
     * Capacity is 48 entries because the default size of each entry is 1. LruCache guards itself,
     * but the HashSet needs the explicit locks below.
     */
    private val cache = LruCache<String, ImageBitmap>(48)
    private val missing = HashSet<String>()

    /** Уже загруженная в кэш картинка. */
    fun cached(code: String): ImageBitmap? = cache.get(code)

    /** Этот код помечен как не подошедший — повторно не декодируем. */
    fun isMissing(code: String): Boolean = synchronized(missing) { code in missing }

    /** Грузит флаг по стране ([code]) в кэш и возвращает его. Нет в ассетах — null и пометка missing. */
    suspend fun load(context: Context, code: String): ImageBitmap? {
        cached(code)?.let { return it }
        if (isMissing(code)) return null
        val bmp = withContext(Dispatchers.IO) {
            // Any failure, such as a missing asset or a bad decode, becomes null, as does
            // decodeStream returning null.
            runCatching {
                context.assets.open("flags/$code.webp").use { BitmapFactory.decodeStream(it) }
                    ?.asImageBitmap()
            }.getOrNull()
        }
        // A failed code stays in missing for the life of the object and is never retried.
        // Concurrent first loads of one code may each decode it.
        if (bmp != null) cache.put(code, bmp) else synchronized(missing) { missing.add(code) }
        return bmp
    }
}
