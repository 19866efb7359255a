package cloud.raldaza.app.vpn

/**
 * Запуск одного потока замера: любые ошибки [streamWork] глушатся.
 */
internal suspend fun runStreamWork(
    streamWork: suspend (addBytes: (Long) -> Unit) -> Unit,
    addBytes: (Long) -> Unit,
) {
    // runCatching also swallows CancellationException, so a cancelled stream returns normally.
    runCatching<Unit> { streamWork(addBytes) }
}
