/*
 * Holds one atmosphere night-palette profile as plain numbers and blends two profiles field by
 * field with mix. The companion holds three preset profiles.
 */
package cloud.raldaza.app.ui.sky

/** Atmosphere night-palette profile. */
data class SkyNight(
    val bodyBlack: Float,
    val bodyDeep: Float,
    val bodyNear: Float,
    val skyTop: Float,
    val skyMid: Float,
    val skyFrom: Float,
    val skyTo: Float,
    val radial: Float = 0f,
) {
    /** Linear blend toward [other] by [k]; returns an endpoint outside 0..1. */
    fun mix(other: SkyNight, k: Float): SkyNight {
        // Weights at or below zero return this profile unchanged, so the blend never extrapolates.
        if (k <= 0f) return this
        if (k >= 1f) return other
        // Each field becomes a + (b - a) * k. For example, blending skyTo from Home (24) toward
        // List (2) with k = 0.5 gives 13.
        return SkyNight(
            (other.bodyBlack - bodyBlack) * k + bodyBlack, (other.bodyDeep - bodyDeep) * k + bodyDeep,
            (other.bodyNear - bodyNear) * k + bodyNear, (other.skyTop - skyTop) * k + skyTop,
            (other.skyMid - skyMid) * k + skyMid, (other.skyFrom - skyFrom) * k + skyFrom,
            (other.skyTo - skyTo) * k + skyTo, radial + (other.radial - radial) * k,
        )
    }

    companion object {
        val Home = SkyNight(62f, 34f, 10f, 0.62f, 0.50f, 150f, 24f)
        /**
         * List is the only preset that sets radial, to 1; Home and Details keep the default 0.
         */
        val List = SkyNight(
            bodyBlack = 36f, bodyDeep = 18f, bodyNear = 6f,
            skyTop = 0.94f, skyMid = 0.90f,
            skyFrom = 14f, skyTo = 2f, radial = 1f,
        )
        /**
         * Details has the same body values as Home and differs only in its sky fields.
         */
        val Details = SkyNight(62f, 34f, 10f, 0.86f, 0.78f, 72f, 12f)
    }
}
