/*
 * Keeps the fixed list of selectable themes and the currently selected one. The selection is held
 * in Compose snapshot state, so composables reading `current` recompose when it changes. It is
 * persisted by id in the "ui_theme" SharedPreferences. `init` restores the saved theme and
 * migrates legacy values, and `select` switches and writes the new id. Every lookup goes through
 * `of`, which falls back to the first theme for any unknown or missing id.
 */
package cloud.raldaza.app.ui.theme

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

object SkyThemes {
    /**
     * Kept as a named value because `peachCat` copies it and `init` uses its id for the legacy
     * "cats" migration. Its neutrals copy passes nineteen colours positionally in place of the
     * cream defaults.
     */
    private val pinkCat = SkyTheme(
        id = "pink_cat", name = "Розовый кот",
        action = Color(0xFF994F75), actionHover = Color(0xFFB55D85), actionLine = Color(0xFFB58199),
        accent = Color(0xFFB27792), rgb = Color(0xFFAD6889),
        bright = Color(0xFFC17C9D), dim = Color(0xFF915E73),
        hue = 95f, sat = 0.75f,
        neutrals = CuteNeutrals.copy(
            Color(0xFFDBB9CA), Color(0xFFFFFFFF), Color(0xFFFCEAF2), Color(0xFFEDCDDE),
            Color(0x1A3D2A30), Color(0x55B58199), Color(0xFF3D2A30), Color(0xFF70485E),
            Color(0xFF785567), Color(0xFF3D2A30), Color(0xFF1F9157), Color(0xFFB0690A),
            Color(0xFFCF3550), Color(0xFFA8436C), Color(0xFFFFF8FA), Color(0xFFFFF4F7),
            Color(0x663D2A30), Color(0xFFFFFFFF), Color(0xFFF8DCE6)
        ),
        pinkCat = true
    )

    /**
     * Differs from `pinkCat` only in id, name and home background gradient, so hue, saturation and
     * neutrals are shared.
     */
    private val peachCat = pinkCat.copy(
        id = "peach_cat", name = "Персиковый кот",
        homeGradient = Brush.linearGradient(
            0f to Color(0xFFFFE9D8), 0.45f to Color(0xFFF1CDDA), 1f to Color(0xFFC89DB6)
        )
    )

    /**
     * Order matters: `all[0]` is the startup default and the fallback in `of`. The blue theme has
     * an empty id, so a null or empty saved value resolves to it.
     */
    val all: List<SkyTheme> = listOf(
        // 0 · Синий (hue 0, sat 1 → themed() ничего не меняет)
        SkyTheme(
            "", "Синий",
            Color(0xFF92B7FF), Color(0xFFBFD4FF), Color(0xFF3B5688),
            Color(0xFF71A3FF), Color(0xFF365DA2), Color(0xFF426DB8),
            Color(0xFF5C8BE0),
            hue = 0f, sat = 1f,
            Color(0xFF5690FF)
        ),
        // 1 · Фиолетовый
        SkyTheme(
            "violet", "Фиолетовый",
            Color(0xFFB7A4FF), Color(0xFFD9CFFF), Color(0xFF4F4589),
            Color(0xFFA08CFF), Color(0xFF5A48A6), Color(0xFF6955BD),
            Color(0xFF8A76E6),
            hue = 40f, sat = 1f
        ),
        // 2 · Бирюзовый
        SkyTheme(
            "teal", "Бирюзовый",
            Color(0xFF7FD3D6), Color(0xFFBDECEE), Color(0xFF2F666C),
            Color(0xFF64C8CD), Color(0xFF2B7279), Color(0xFF2D7880),
            Color(0xFF4FB1B8),
            hue = -38f, sat = 0.9f
        ),
        // 3 · Серый (sat 0.12)
        SkyTheme(
            "graphite", "Серый",
            Color(0xFFC5CCD8), Color(0xFFE4E8EF), Color(0xFF4B5262),
            Color(0xFFBEC6D4), Color(0xFF4A5263), Color(0xFF596274),
            Color(0xFF7D8799),
            hue = 0f, sat = 0.12f
        ),
        // 4 · Розовый (hue 95, sat .75)
        SkyTheme(
            "rose", "Розовый",
            Color(0xFFE4A6D4), Color(0xFFF3D3EA), Color(0xFF7A4669),
            Color(0xFFE4A6D4), Color(0xFF8A4472), Color(0xFF9C5083),
            Color(0xFFC67AB0),
            hue = 95f, sat = 0.75f
        ),
        // 5 · Оливковый (hue -135, sat .6)
        SkyTheme(
            "olive", "Оливковый",
            Color(0xFFB8CF96), Color(0xFFDDE8CC), Color(0xFF55653D),
            Color(0xFFB8CF96), Color(0xFF55682F), Color(0xFF64713A),
            Color(0xFF8EA866),
            hue = -135f, sat = 0.6f
        ),
        // 6 · Розовый кот
        pinkCat,
        // 7 · Персиковый кот: розовый кот с персиковым градиентом фона
        peachCat
    )

    private const val KEY = "theme"

    /** Текущая тема как снапшот-стейт: чтение в composition перерисует экран при select() */
    private val currentState = mutableStateOf(all[0])
    val current: SkyTheme get() = currentState.value

    private fun setCurrent(theme: SkyTheme) { currentState.value = theme }

    /**
     * Null becomes "" through `orEmpty` and matches blue. For example, `of("violet")` returns
     * index 1, while `of("cats")` matches nothing and returns blue, which is why `init` maps it
     * first.
     */
    fun of(id: String?): SkyTheme = all.firstOrNull { it.id == id.orEmpty() } ?: all[0]

    /** Восстанавливаем сохранённую тему; одноразово мигрируем старый выбор персонажа */
    fun init(context: Context) {
        val p = prefs(context)
        // A missing key reads as "", which selects blue.
        val saved = p.getString(KEY, "")
        setCurrent(of(if (saved == "cats") pinkCat.id else saved))
        // After rewriting, the key holds a real theme id and "character" is gone, so this branch
        // does not run again.
        if (saved == "cats" || p.contains("character")) {
            p.edit().putString(KEY, current.id).remove("character").apply()
        }
    }

    fun select(context: Context, id: String) {
        val theme = of(id)
        // An unchanged selection writes neither state nor preferences.
        if (theme == current) return
        setCurrent(theme)
        // This stores the resolved theme's id rather than the requested one, so an unknown id is
        // saved as "" (blue). `apply` commits asynchronously.
        prefs(context).edit().putString(KEY, theme.id).apply()
    }

    /**
     * Using the application context means `init` and `select` share one preferences file
     * regardless of the caller.
     */
    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences("ui_theme", Context.MODE_PRIVATE)
}
