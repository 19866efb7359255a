/*
 * Shows a saved crash report as text and offers actions to copy it, relaunch the main screen, or
 * end the process. CrashActivity reads a file path from its launching intent and hands it to
 * CrashScreen. CrashScreen loads that file, or the first one from CrashHandler.listCrashFiles,
 * into two state strings and renders the text line by line. The restart and close actions both end
 * in finishAndExit, which kills the process rather than just finishing the activity.
 */
package cloud.raldaza.app.crash

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Process
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cloud.raldaza.app.MainActivity
import java.io.File
import kotlin.system.exitProcess

/** Экран краш-репорта: показывает файл из [EXTRA_PATH], который передал [CrashHandler]. */
class CrashActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The path is null when the extra is absent, and CrashScreen then falls back to the listed
        // crash files.
        val path = intent.getStringExtra(EXTRA_PATH)
        setContent { CrashScreen(path) }
    }

    companion object {
        /**
         * This is the intent extra key read in onCreate, so whoever launches this activity must
         * use the same string.
         */
        const val EXTRA_PATH = "crash_path"
    }
}

/**
 * Crash report screen.
 *
 * Shows the given crash file, or else the first one listed by [CrashHandler],
 * and lets the reader copy / restart / close.
 */
@Composable
fun CrashScreen(initialPath: String?) {
    val context = LocalContext.current
    // Both strings start empty, so the first frame shows a blank file name and a single blank line
    // until the effect has run.
    var content by remember { mutableStateOf("") }
    var fileName by remember { mutableStateOf("") }

    // The effect is keyed on initialPath, so recompositions with the same path do not reread the
    // file.
    LaunchedEffect(initialPath) {
        // The fallback applies only when the path is null. A non-null path to a missing file skips
        // the fallback and shows the "no files" message.
        val file = initialPath?.let { File(it) }
            ?: CrashHandler.listCrashFiles(context).firstOrNull()

        if (file != null && file.exists()) {
            fileName = file.name
            // A read failure becomes the displayed text, so the copy button then copies the error
            // message instead.
            content = runCatching { file.readText() }
                .getOrElse { "Не удалось прочитать: ${it.message}" }
        } else {
            fileName = "(нет файлов)"
            content = "Краш-репортов не найдено."
        }
    }

    Scaffold { pad ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(pad)
                .padding(16.dp),
        ) {
            Text("Приложение упало", fontWeight = FontWeight.Bold, fontSize = 20.sp)
            Text(fileName, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)

            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { copyToClipboard(context, content) }) { Text("Копировать") }
                OutlinedButton(onClick = { restart(context) }) { Text("Перезапустить") }
                Button(onClick = { finishAndExit() }) { Text("Закрыть") }
            }

            Spacer(Modifier.height(12.dp))
            // weight(1f) lets the list take only the height left under the header and buttons, so
            // the buttons stay on screen.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
            ) {
                // For example, "a\n\nb" gives three items, and the empty middle one is drawn as a
                // space so it keeps a line's height.
                items(content.lineSequence().toList()) { line ->
                    Text(
                        text = line.ifEmpty { " " },
                        fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace,
                    )
                }
            }
        }
    }
}

private fun copyToClipboard(context: Context, text: String) {
    val cb = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    cb.setPrimaryClip(ClipData.newPlainText("Raldaza crash report", text))
}

private fun restart(context: Context) {
    val intent = Intent(context, MainActivity::class.java).apply {
        // CLEAR_TASK needs NEW_TASK to take effect. Together they drop the existing task so
        // MainActivity becomes its new root.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    }
    context.startActivity(intent)
    // The process is killed right after the start request is sent, so no activity in this process
    // keeps running.
    finishAndExit()
}

private fun finishAndExit() {
    // Kill this process and halt the VM.
    Process.killProcess(Process.myPid())
    // exitProcess runs only if the kill signal has not yet ended the process.
    exitProcess(0)
}
