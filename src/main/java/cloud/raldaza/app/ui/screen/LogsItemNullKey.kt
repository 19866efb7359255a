package cloud.raldaza.app.ui.screen

// Default item key for the log list: always null.
val LogsItemNullKey: (Any?) -> Nothing? = { null }
