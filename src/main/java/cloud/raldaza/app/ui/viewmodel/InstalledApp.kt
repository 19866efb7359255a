/*
 * Plain value record for one installed app; equality compares all four fields.
 */
package cloud.raldaza.app.ui.viewmodel

data class InstalledApp(
    val label: String,
    val packageName: String,
    val isSystem: Boolean,
    val iconPath: String
)
