/*
 * Three connection phases, declared in order DISCONNECTED, CONNECTING, CONNECTED.
 */
package cloud.raldaza.app.ui.viewmodel

enum class ConnectionState { DISCONNECTED, CONNECTING, CONNECTED }
