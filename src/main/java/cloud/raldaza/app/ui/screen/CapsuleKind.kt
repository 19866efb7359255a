/*
 * Four styles a capsule control can take: go, cancel, quiet, disabled.
 */
package cloud.raldaza.app.ui.screen

enum class CapsuleKind { GO, CANCEL, QUIET, DISABLED }
