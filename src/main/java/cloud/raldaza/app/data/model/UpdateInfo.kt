/*
 * Immutable snapshot of an app update: its status, release details (version, changelog, URL,
 * checksum, size) and download progress; a default instance is IDLE with every other field empty,
 * zero or false.
 */
package cloud.raldaza.app.data.model

/**
 * Update state info.
 */
data class UpdateInfo(
    val status: Status = Status.IDLE,
    val version: String = "",
    val changelog: String = "",
    val downloadUrl: String = "",
    val sha256: String = "",
    val apkSize: Long = 0,
    val forced: Boolean = false,
    val downloadedBytes: Long = 0,
    val totalBytes: Long = 0,
    val apkPath: String = "",
    val bytesPerSecond: Long = 0,
    val stalled: Boolean = false,
) {
    /**
     * A default UpdateInfo starts at IDLE, since the status parameter defaults to it.
     */
    enum class Status { IDLE, AVAILABLE, DOWNLOADING, DOWNLOADED }
}
