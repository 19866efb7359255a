package cloud.raldaza.app.ui.screen

// Default content type for the custom set list items: none.
internal val CustomSetDefaultContentType: (Any?) -> Any? = { _: Any? -> null }
