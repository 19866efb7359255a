/*
 * Holds the built-in rule sets as one fixed, read-only list of four AppRuleSet values, each marked
 * isPreset = true and keyed by one of the ID constants. Callers either read all to show every
 * preset or fetch one through byId, which scans that same list. Each set pairs package names with
 * display labels and gives a description shown alongside the set's name.
 */
package cloud.raldaza.app.data.repository

/**
 * Встроенные наборы исключений.
 */
object PresetRuleSets {

    /**
     * These strings are the keys byId compares against, and each matches the id of exactly one set
     * in all; changing a value means any id held under the old string no longer resolves to a
     * preset.
     */
    const val ID_BANKS = "preset_banks"
    const val ID_GOV = "preset_gov"
    const val ID_MESSENGERS = "preset_messengers"
    const val ID_STREAMING = "preset_streaming"

    /**
     * Built once when the object is first used, and its order is the order anyone iterating all
     * sees. Package names are distinct within each set, so AppRuleSet.packages keeps every entry
     * in listing order: 14 for banks, 8 for government services, 9 for messengers and 12 for
     * streaming.
     */
    val all: List<AppRuleSet> = listOf(
        AppRuleSet(
            id = ID_BANKS,
            name = "Банки и платежи РФ",
            description = "Российские банки часто блокируют вход с зарубежных IP — обычно их исключают из VPN.",
            isPreset = true,
            apps = listOf(
                RuleApp("ru.sberbankmobile", "СберБанк"),
                RuleApp("com.idamob.tinkoff.android", "Т-Банк"),
                RuleApp("ru.vtb24.mobilebanking.android", "ВТБ"),
                RuleApp("ru.alfabank.mobile.android", "Альфа-Банк"),
                RuleApp("ru.gazprombank.android.mobilebank.app", "Газпромбанк"),
                RuleApp("ru.raiffeisen.mobile.new", "Райффайзен"),
                RuleApp("ru.rosbank.android", "Росбанк"),
                RuleApp("ru.mtsbank.mobile", "МТС Банк"),
                RuleApp("ru.letobank.Prometheus", "Почта Банк"),
                RuleApp("ru.ozon.fintech.finance", "Ozon Банк"),
                RuleApp("ru.yandex.money", "ЮMoney"),
                RuleApp("ru.nspk.sbpay", "СБПэй"),
                RuleApp("ru.nspk.mirpay", "Mir Pay"),
                RuleApp("ru.bspb", "Банк Санкт-Петербург"),
            ),
        ),
        AppRuleSet(
            id = ID_GOV,
            name = "Госсервисы РФ",
            description = "Госуслуги и государственные приложения недоступны с зарубежных IP.",
            isPreset = true,
            apps = listOf(
                RuleApp("ru.rostel", "Госуслуги"),
                RuleApp("ru.gosuslugi.goskey", "Госключ"),
                RuleApp("ru.mos.app", "Моя Москва"),
                RuleApp("ru.mos.emias", "ЕМИАС"),
                RuleApp("com.russianpost.android", "Почта России"),
                RuleApp("ru.rzd.pass", "РЖД Пассажирам"),
                RuleApp("ru.fns.lkfl", "Налоги ФЛ"),
                RuleApp("com.gnivts.selfemployed", "Мой налог"),
            ),
        ),
        AppRuleSet(
            id = ID_MESSENGERS,
            name = "Мессенджеры и звонки",
            description = "Приложения, которые чаще всего пускают через VPN ради стабильных звонков.",
            isPreset = true,
            apps = listOf(
                RuleApp("org.telegram.messenger", "Telegram"),
                RuleApp("org.telegram.messenger.web", "Telegram (сборка с сайта)"),
                RuleApp("com.whatsapp", "WhatsApp"),
                RuleApp("com.viber.voip", "Viber"),
                RuleApp("com.discord", "Discord"),
                RuleApp("org.thoughtcrime.securesms", "Signal"),
                RuleApp("us.zoom.videomeetings", "Zoom"),
                RuleApp("com.skype.raider", "Skype"),
                RuleApp("com.microsoft.teams", "Microsoft Teams"),
            ),
        ),
        AppRuleSet(
            id = ID_STREAMING,
            name = "Стриминг и соцсети",
            description = "Видео, музыка и соцсети, которым обычно нужен VPN.",
            isPreset = true,
            apps = listOf(
                RuleApp("com.google.android.youtube", "YouTube"),
                RuleApp("app.revanced.android.youtube", "YouTube ReVanced"),
                RuleApp("com.google.android.apps.youtube.music", "YouTube Music"),
                RuleApp("com.instagram.android", "Instagram"),
                RuleApp("com.zhiliaoapp.musically", "TikTok"),
                RuleApp("tv.twitch.android.app", "Twitch"),
                RuleApp("com.netflix.mediaclient", "Netflix"),
                RuleApp("com.twitter.android", "X (Twitter)"),
                RuleApp("com.facebook.katana", "Facebook"),
                RuleApp("com.reddit.frontpage", "Reddit"),
                RuleApp("com.spotify.music", "Spotify"),
                RuleApp("com.pinterest", "Pinterest"),
            ),
        ),
    )

    /**
     * Linear search through the four presets that returns the first set whose id matches exactly,
     * or null for any other id, including ids of user-made sets, which this list never contains.
     */
    fun byId(id: String): AppRuleSet? = all.firstOrNull { it.id == id }
}
