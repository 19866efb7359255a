package cloud.raldaza.app.ui.screen

// Default content type for the manual apps list items: none.
internal val ManualAppsDefaultContentType: (Any?) -> Any? = { _: Any? -> null }
