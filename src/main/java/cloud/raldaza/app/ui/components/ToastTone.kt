/*
 * Declares the three fixed values OK, ERROR and INFO as an enum.
 */
package cloud.raldaza.app.ui.components

enum class ToastTone { OK, ERROR, INFO }
