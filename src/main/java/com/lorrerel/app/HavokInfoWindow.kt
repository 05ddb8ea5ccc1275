/*
 * Fills the themed osmdroid popup shown for a map marker. When the popup opens, it uses the
 * marker's snippet prefix to choose the content: a mercenary mission, a regular mission rendered
 * as styled HTML, or a plain marker. The snippet also serves as the key into the two optional
 * mission maps. It then appends any guidance text and shows the navigate, mission action and close
 * buttons according to which callbacks were supplied. Opening notifies the guidance callback;
 * closing notifies both the guidance and the close callbacks.
 */
package com.lorrerel.app

import android.text.Html
import android.text.Spanned
import android.text.TextUtils
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import org.json.JSONObject
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.infowindow.InfoWindow

/**
 * InfoWindow customizada para marcadores do mapa - tema Havok.
 * Mostra título, subtítulo e, se houver callback, botão de navegação.
 */
class HavokInfoWindow(
    mapView: MapView,
    private val missionData: Map<String, JSONObject>? = null,
    private val mercMissionData: Map<String, JSONObject>? = null,
    private val guidanceTextProvider: ((Marker) -> String?)? = null,
    private val onOpenGuidance: ((Marker) -> Unit)? = null,
    private val onCloseGuidance: (() -> Unit)? = null,
    /** Se não for null, exibe botão que inicia navegação até a missão. */
    private val onNavigateToMission: ((Marker) -> Unit)? = null,
    private val onCloseCallback: (() -> Unit)? = null,
    /** Sobe o balão por esta quantidade de pixels. */
    private val extraOffsetBottomPx: Int = 0,
    /** Se não for null, balões de missão mostram as ações "telegram" e "status" com os dados da missão. */
    private val onMissionAction: ((String?, JSONObject?) -> Unit)? = null,
) : InfoWindow(R.layout.infowindow_havok, mapView) {

    override fun open(item: Any?, position: GeoPoint, offsetX: Int, offsetY: Int) {
        // Lowering the vertical offset raises the balloon, so with 40 px a requested offsetY of 0
        // becomes -40.
        super.open(item, position, offsetX, offsetY - extraOffsetBottomPx)
    }

    override fun onOpen(item: Any?) {
        // An item that is not a Marker leaves the view as it was and skips the guidance callback.
        val marker = item as? Marker ?: return
        onOpenGuidance?.invoke(marker)
        val titleView = mView.findViewById<TextView>(R.id.infowindow_title)
        val subView = mView.findViewById<TextView>(R.id.infowindow_subtitle)

        val sub = marker.snippet ?: ""
        // When a mission map is null or empty, or the snippet is not one of its keys, the popup
        // shows the marker's own title and the raw snippet.
        if (!mercMissionData.isNullOrEmpty() && sub.startsWith("merc_missao_")) {
            val m = mercMissionData[sub]
            if (m != null) {
                titleView?.text = m.optString("titulo", "Missão")
                subView?.text = "Missão mercenário"
            } else {
                titleView?.text = marker.title ?: ""
                subView?.text = sub
            }
        } else if (!missionData.isNullOrEmpty() && sub.startsWith("missao_")) {
            val m = missionData[sub]
            if (m != null) {
                titleView?.text = m.optString("nome", m.optString("titulo", "Missão"))
                // Full mission details can exceed the balloon, so the subtitle is made scrollable.
                subView?.text = formatMissionPopupWeb(m)
                subView?.movementMethod = ScrollingMovementMethod()
            } else {
                titleView?.text = marker.title ?: ""
                subView?.text = sub
            }
        } else {
            titleView?.text = marker.title ?: ""
            subView?.text = sub
            // Textos longos no balão: permite rolar.
            if (sub.length > 120 && subView != null) {
                subView.movementMethod = ScrollingMovementMethod()
            }
        }

        // Texto de orientação, se houver, é anexado ao subtítulo.
        val guidance = guidanceTextProvider?.invoke(marker)
        if (!guidance.isNullOrEmpty()) {
            val current: CharSequence = subView?.text ?: ""
            // Guidance follows a blank line. Concatenating keeps the HTML styling of
            // a mission popup.
            subView?.text = if (current.isEmpty()) guidance else TextUtils.concat(current, "\n\n", guidance)
        }
        subView?.visibility = View.VISIBLE

        // Botão Navegar (só se houver callback de navegação).
        val navigateBtn = mView.findViewById<Button>(R.id.infowindow_navigate)
        // A click invokes the callback for this marker and then closes the window.
        if (onNavigateToMission != null) {
            navigateBtn?.visibility = View.VISIBLE
            navigateBtn?.setOnClickListener {
                onNavigateToMission.invoke(marker)
                close()
            }
        } else {
            navigateBtn?.visibility = View.GONE
        }

        // Ações da missão: enviar a posição ao Telegram ou o meu status.
        val dadosMissao = when {
            // The mission is looked up again, here without the empty-map check, so the action
            // buttons receive the same JSONObject shown above, or null.
            sub.startsWith("merc_missao_") -> mercMissionData?.get(sub)
            sub.startsWith("missao_") -> missionData?.get(sub)
            else -> null
        }
        for ((id, acao) in listOf(R.id.infowindow_telegram to "telegram", R.id.infowindow_status to "status")) {
            val btn = mView.findViewById<Button>(id) ?: continue
            // Both action buttons appear only when an action callback exists and the marker's
            // mission was found. A click passes the button's action name, "telegram" or "status",
            // along with the mission data, and then closes the window.
            btn.visibility = if (onMissionAction != null && dadosMissao != null) View.VISIBLE else View.GONE
            btn.setOnClickListener {
                onMissionAction?.invoke(acao, dadosMissao)
                close()
            }
        }

        // Botão X: fecha esta janela.
        val closeBtn = mView.findViewById<ImageButton>(R.id.infowindow_close)
        closeBtn?.setOnClickListener {
            close()
        }
    }

    override fun onClose() {
        onCloseGuidance?.invoke()
        onCloseCallback?.invoke()
    }

    /**
     * Builds the mission details as HTML and parses it into a Spanned. Every text value from the
     * JSON is escaped first, so markup in the data shows as plain text.
     */
    private fun formatMissionPopupWeb(m: JSONObject): Spanned {
        // The ampersand must be replaced first; if it came later, the "&lt;" produced for "<"
        // would turn into "&amp;lt;".
        fun escape(s: String): String =
            s.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")

        // Prefers "pontuacao", then "pontuacao_base", and skips a value that trims to empty.
        // Numbers become their string form, so 0 shows as "0"; when neither key is usable, an em
        // dash is shown.
        fun textoPontuacao(): String {
            if (m.has("pontuacao") && !m.isNull("pontuacao")) {
                val v = m.opt("pontuacao")
                if (v != null) {
                    val s = v.toString().trim()
                    if (s.isNotEmpty()) return s
                }
            }
            if (m.has("pontuacao_base") && !m.isNull("pontuacao_base")) {
                val v = m.opt("pontuacao_base")
                if (v != null) {
                    val s = v.toString().trim()
                    if (s.isNotEmpty()) return s
                }
            }
            return "—"
        }
        val tipo = escape(m.optString("tipo", "-"))
        val categoria = escape(m.optString("categoria", "normal"))
        val exercito = escape(m.optString("exercito", "Sem exército"))
        val especialistas = escape(textoEspecialistasMissao(m))
        val pontuacao = escape(textoPontuacao())
        val prioridade = escape(m.optString("prioridade", "-"))
        val status = escape(m.optString("status", "-"))
        // Each coordinate comes from the short key when it exists, else from the long one, and
        // defaults to 0.0.
        val lat = m.optDouble(if (m.has("lat")) "lat" else "latitude", 0.0)
        val lng = m.optDouble(if (m.has("lng")) "lng" else "longitude", 0.0)
        val desc = m.optString("descricao", "").trim()
        // The coordinate block is dropped only when both values are exactly 0.0, so lat -23.5 with
        // lng 0.0 still shows, each printed with six decimals.
        val coords = if (lat != 0.0 || lng != 0.0) "Lat: ${"%.6f".format(lat)}<br>Lng: ${"%.6f".format(lng)}" else ""

        val statusHtml = "<font color=\"#ffc107\">$status</font>"
        val parts = mutableListOf<String>()
        parts += "<b>Tipo:</b> $tipo<br>"
        parts += "<b>Categoria:</b> $categoria<br>"
        parts += "<b>Exército:</b> $exercito<br>"
        parts += "<b>Pontuação (base):</b> $pontuacao<br>"
        parts += "<b>Especialista(s):</b> $especialistas<br>"
        parts += "<b>Prioridade:</b> $prioridade<br>"
        parts += "<b>Status:</b> $statusHtml"
        // Coordinates and description are optional trailing blocks, each placed after a blank
        // line.
        if (coords.isNotEmpty()) parts += "<br><br><font color=\"#6f7f6c\">$coords</font>"
        if (desc.isNotEmpty()) parts += "<br><br><font color=\"#c2d0b1\">${escape(desc)}</font>"
        return Html.fromHtml(parts.joinToString(""), Html.FROM_HTML_MODE_LEGACY)
    }
}

/**
 * Lists specialists from the "especialistas" array, trimming each entry and skipping blanks, so
 * ["sniper", " ", "medic"] gives "sniper, medic". If the array is missing, empty or all blank, it
 * uses the single "especialista" string, and then an em dash.
 */
private fun textoEspecialistasMissao(m: JSONObject): String {
    val arr = m.optJSONArray("especialistas")
    if (arr != null && arr.length() > 0) {
        val nomes = mutableListOf<String>()
        for (i in 0 until arr.length()) {
            val v = arr.optString(i, "").trim()
            if (v.isNotEmpty()) nomes.add(v)
        }
        if (nomes.isNotEmpty()) return nomes.joinToString(", ")
    }
    val esp = m.optString("especialista", "").trim()
    if (esp.isNotEmpty()) return esp
    return "—"
}
