/*
 * Immutable state for a server config JSON preview, with visibility, loading and error fields.
 */
package cloud.raldaza.app.ui.viewmodel

data class ConfigPreviewState(
    val visible: Boolean = false,
    val serverName: String = "",
    val json: String = "",
    val isLoading: Boolean = false,
    val error: String? = null
)
