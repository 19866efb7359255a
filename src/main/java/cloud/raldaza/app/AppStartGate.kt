/*
 * Process-wide flag; it is volatile, so any thread that reads it sees the latest write.
 */
package cloud.raldaza.app

object AppStartGate {
    @Volatile
    var ready: Boolean = false
}
