/*
 * Checks that an uncaught exception on a background thread leaves a crash file naming the message
 * and the thread, starts CrashActivity, and that the activity shows the report.
 */
package cloud.raldaza.app.crash

import cloud.raldaza.app.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CrashHandlerTest {

    @Test
    fun uncaughtExceptionIsWrittenListedAndShown() {
        val app = RuntimeEnvironment.getApplication()
        // join waits for the thread to end, so the uncaught-exception handling has finished before
        // the file is listed.
        Thread({ throw IllegalStateException("сломалось-42") }, "worker-7").apply { start(); join() }

        val file = CrashHandler.listCrashFiles(app).first()
        assertTrue(file.readText(), "сломалось-42" in file.readText() && "worker-7" in file.readText())
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(CrashActivity::class.java.name, intent.component?.className)

        // CrashActivity is launched with the very intent the app started.
        val host = AppHost.launch(CrashActivity::class.java, intent)
        assertTrue(host.texts().toString(), "Приложение упало" in host.texts())
        assertTrue(host.texts().toString(), host.texts().any { "сломалось-42" in it })
    }
}
