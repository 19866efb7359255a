package cloud.raldaza.fallback.parser

import cloud.raldaza.fallback.api.OlcrtcLink

/** Один сервер из файла: готовый [link] и его мета-блок ([meta]). */
data class OlcrtcServerEntry(
    val link: OlcrtcLink,
    val meta: Map<String, String>,
)
