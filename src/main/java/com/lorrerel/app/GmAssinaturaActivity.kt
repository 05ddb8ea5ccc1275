/*
 * Shows the subscription screen. Each load posts the stored token as JSON to the server on a
 * background thread, then, on the UI thread, fills a status card, a dates card with a
 * remaining-days bar, the prices and two checkout buttons from the reply. aplicarDados stores the
 * monthly and annual payment URLs that the button listeners read at tap time. Until a reply has
 * been applied both URLs are empty, so a tap only shows a toast. Loads run from onCreate and again
 * from onResume whenever a token is stored.
 */
package com.lorrerel.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONObject

/** Assinatura GM — checkout via links de pagamento devolvidos pelo servidor. */
class GmAssinaturaActivity : HavokBaseActivity() {

    /**
     * Set from url_mensal/url_anual by aplicarDados; an empty value makes abrirCheckout show the
     * unavailable toast instead of opening anything.
     */
    private var urlMensal: String = ""
    private var urlAnual: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gm_assinatura)
        findViewById<ImageButton>(R.id.assinatura_back).setOnClickListener { finish() }
        findViewById<Button>(R.id.assinatura_btn_mensal).setOnClickListener { abrirCheckout(urlMensal) }
        findViewById<Button>(R.id.assinatura_btn_anual).setOnClickListener { abrirCheckout(urlAnual) }
        carregar()
    }

    override fun onResume() {
        super.onResume()
        // Without a token it returns quietly, leaving the session-invalid message that carregar
        // wrote during onCreate.
        if (getSharedPreferences("havok", MODE_PRIVATE)
                .getString("token", null).isNullOrEmpty()
        ) {
            return
        }
        carregar()
    }

    private fun abrirCheckout(url: String) {
        // Surrounding whitespace is dropped, so a blank URL counts as missing.
        val u = url.trim()
        if (u.isEmpty()) {
            Toast.makeText(this, getString(R.string.gm_url_de_checkout_indispon_vel_verifique_a_configu), Toast.LENGTH_LONG).show()
            return
        }
        // If no app can handle the view intent, startActivity throws; the catch turns that into a
        // toast rather than a crash.
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(u)))
        } catch (_: Exception) {
            Toast.makeText(this, getString(R.string.gm_n_o_foi_poss_vel_abrir_o_navegador), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Returns early with the invalid-session message when no token is stored; otherwise it shows
     * the spinner and starts the request. The parsed reply reaches aplicarDados only when its ok
     * field is true.
     */
    private fun carregar() {
        val token = getSharedPreferences("havok", MODE_PRIVATE)
            .getString("token", null)
        if (token.isNullOrEmpty()) {
            findViewById<TextView>(R.id.assinatura_msg).text = getString(R.string.gm_common_session_invalid)
            return
        }
        findViewById<ProgressBar>(R.id.assinatura_loading).visibility = View.VISIBLE
        findViewById<TextView>(R.id.assinatura_msg).text = getString(R.string.gm_common_loading)
        // The network call runs on a plain thread because it cannot run on the main thread; every
        // view change goes back through runOnUiThread.
        Thread {
            try {
                val base = ApiConfig.getBaseUrl(this).trimEnd('/')
                val url = URL("$base/api/gm/assinatura_gm_app.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.doOutput = true
                conn.connectTimeout = 20000
                conn.readTimeout = 20000
                // The request body is {"token": <stored token>}; use closes the writer before the
                // response is read.
                OutputStreamWriter(conn.outputStream).use { it.write(JSONObject().put("token", token).toString()) }
                // Reading the response code waits for the reply, but the status is never checked.
                // Success is decided only by the ok field.
                conn.responseCode
                // A blank body becomes {}, which has no ok field and so falls into the "Erro ao
                // carregar." branch.
                val body = HavokHttp.readResponseBodyUtf8(conn).ifBlank { "{}" }
                conn.disconnect()
                // A body that is not JSON throws here and lands in the catch below, which shows
                // the network-failure text.
                val json = JSONObject(body.trim())
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.assinatura_loading).visibility = View.GONE
                    if (!json.optBoolean("ok", false)) {
                        findViewById<TextView>(R.id.assinatura_msg).text =
                            json.optString("erro", "Erro ao carregar.")
                        return@runOnUiThread
                    }
                    aplicarDados(json)
                }
            } catch (e: Exception) {
                // Also covers connect or read timeouts of 20 s; the exception text, or "Erro" if
                // it has none, goes into a short toast.
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.assinatura_loading).visibility = View.GONE
                    findViewById<TextView>(R.id.assinatura_msg).text =
                        getString(R.string.gm_resumo_network_fail)
                    Toast.makeText(this, e.message ?: "Erro", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * Turns the server reply into screen state. A subscription row (linha) fills both cards;
     * without one, the bonus and table flags choose which cards and which state text appear.
     * Prices, button enablement and the bottom message are then set in every case.
     */
    private fun aplicarDados(json: JSONObject) {
        urlMensal = json.optString("url_mensal", "")
        urlAnual = json.optString("url_anual", "")
        val tabelasOk = json.optBoolean("tabelas_ok", false)
        // Either key name is accepted for each flag.
        val credOk = json.optBoolean("credenciais_ok", false) || json.optBoolean("asaas_credenciais_ok", false)
        val planosOk = json.optBoolean("planos_ok", false) || json.optBoolean("asaas_planos_ok", false)
        val linha = json.optJSONObject("linha")
        val bonusDias = json.optInt("bonus_dias", 0)
        val bonusRest = json.optInt("bonus_dias_restantes", 0)
        val acessoPlataforma = optBooleanLenient(json, "acesso_plataforma", false)
        val dentroTrial = optBooleanLenient(json, "dentro_trial", false)
        // When the server omits bonus_ativo, the value is computed instead. For example,
        // bonus_dias 10, bonus_dias_restantes 4, with platform access and no trial, gives true.
        val bonusAtivo = optBooleanLenient(
            json,
            "bonus_ativo",
            bonusDias > 0 && bonusRest > 0 && acessoPlataforma && !dentroTrial,
        )
        val bonusValidoAteRaw = json.optString("bonus_valido_ate", "").trim()
        // The text "null" is treated the same as no date.
        val bonusValidoAte = if (bonusValidoAteRaw.equals("null", ignoreCase = true)) "" else bonusValidoAteRaw

        if (linha != null) {
            preencherCardStatus(linha, bonusDias)
            // The bar receives the larger of the remaining and total bonus days. For remaining 4
            // and total 10 it gets 10, so the bar is drawn full at 10d.
            preencherCardDatas(linha, bonusRest.coerceAtLeast(bonusDias), bonusValidoAte)
            findViewById<TextView>(R.id.assinatura_estado).visibility = View.GONE
        } else {
            if (tabelasOk && bonusAtivo) {
                val dias = bonusRest.coerceAtLeast(bonusDias)
                preencherCardStatusSomenteBonus(dias)
                preencherCardDatasSomenteBonus(bonusValidoAte, dias)
                findViewById<TextView>(R.id.assinatura_estado).text =
                    getString(R.string.gm_acesso_promocional_activo_cerca_de_diasui_dias_r, dias)
            } else if (tabelasOk) {
                findViewById<TextView>(R.id.assinatura_estado).text =
                    getString(R.string.gm_sem_registo_de_assinatura_escolha_um_plano_abaix)
                findViewById<View>(R.id.assinatura_card_status).visibility = View.GONE
                findViewById<View>(R.id.assinatura_card_datas).visibility = View.GONE
            } else {
                findViewById<TextView>(R.id.assinatura_estado).text =
                    getString(R.string.gm_tabelas_de_assinatura_ainda_n_o_dispon_veis_nest)
                findViewById<View>(R.id.assinatura_card_status).visibility = View.GONE
                findViewById<View>(R.id.assinatura_card_datas).visibility = View.GONE
            }
        }

        val bm = json.optString("texto_botao_mensal", "")
        // The price is the text after the first newline of the button label; for example,
        // "Mensal\nR$ 19,90" gives "R$ 19,90". A label without a newline uses the fixed fallback
        // price.
        val bmPreco = if (bm.contains("\n")) bm.substringAfter("\n").trim() else "R$ 19,90"
        val ba = json.optString("texto_botao_anual", "")
        val baPreco = if (ba.contains("\n")) ba.substringAfter("\n").trim() else "R$ 167,00"
        findViewById<TextView>(R.id.assinatura_preco_mensal).text = bmPreco
        findViewById<TextView>(R.id.assinatura_preco_anual).text = baPreco
        findViewById<TextView>(R.id.assinatura_aviso).text = json.optString("aviso", "")

        // Both buttons are enabled only when credentials and plans are both OK, both URLs are
        // present and no promotional bonus is running.
        val loja = credOk && planosOk && urlMensal.isNotEmpty() && urlAnual.isNotEmpty()
        val podeCheckout = loja && !bonusAtivo
        findViewById<Button>(R.id.assinatura_btn_mensal).isEnabled = podeCheckout
        findViewById<Button>(R.id.assinatura_btn_anual).isEnabled = podeCheckout

        // The first matching case wins, so an active bonus overrides every other message.
        findViewById<TextView>(R.id.assinatura_msg).text = when {
            bonusAtivo ->
                "Seu acesso promocional está activo. A assinatura poderá ser contratada quando este período terminar."
            podeCheckout ->
                "Toque no plano desejado para abrir o pagamento."
            !tabelasOk ->
                "Checkout indisponível."
            else ->
                "Checkout indisponível até a configuração estar completa."
        }
    }

    // ── Bônus-only ────────────────────────────────────────────────────────────

    private fun preencherCardStatusSomenteBonus(bonusDias: Int) {
        // Shows the status card for bonus-only access; the bonus row always appears here.
        findViewById<View>(R.id.assinatura_card_status).visibility = View.VISIBLE
        findViewById<TextView>(R.id.assinatura_plano_tipo).text = getString(R.string.gm_acesso_promocional)
        findViewById<TextView>(R.id.assinatura_status_valor).text = getString(R.string.gm_status_active)

        val bonusRow = findViewById<View>(R.id.assinatura_bonus_row)
        bonusRow.visibility = View.VISIBLE
        findViewById<TextView>(R.id.assinatura_bonus_valor).text =
            getString(R.string.gm_bonusdias_dias, bonusDias)
    }

    /**
     * The dates card needs both an expiry text and a positive day count; otherwise it is hidden.
     */
    private fun preencherCardDatasSomenteBonus(bonusValidoAte: String, diasRestantes: Int) {
        val card = findViewById<View>(R.id.assinatura_card_datas)
        if (bonusValidoAte.isEmpty() || diasRestantes <= 0) {
            card.visibility = View.GONE
            return
        }
        card.visibility = View.VISIBLE
        // This runs after preencherCardStatusSomenteBonus in aplicarDados, so this label replaces
        // the promotional-access one.
        findViewById<TextView>(R.id.assinatura_plano_tipo).text = getString(R.string.gm_cortesia_havok)
        findViewById<TextView>(R.id.assinatura_data_fim).text = formatarData(bonusValidoAte)
        // Passing the same value as remaining and total makes the bar full.
        aplicarBarraDiasRestantes(diasRestantes.toLong(), diasRestantes.toLong())
    }

    // ── Linha de assinatura ───────────────────────────────────────────────────

    private fun preencherCardStatus(linha: JSONObject, bonusDias: Int) {
        val card = findViewById<View>(R.id.assinatura_card_status)
        card.visibility = View.VISIBLE

        val plano = linha.optString("plano_codigo", "—")
        // Plan codes are matched without regard to case; unknown codes are shown with their first
        // letter upper-cased.
        val tipo = when (plano.lowercase(Locale.ROOT)) {
            "mensal"    -> "Mensal"
            "anual"     -> "Anual"
            "teste_15d" -> "Teste 15 dias"
            else        -> plano.replaceFirstChar { it.uppercase() }
        }
        findViewById<TextView>(R.id.assinatura_plano_tipo).text = tipo

        val status = linha.optString("status", "—")
        // "ativa" with bonus days gets the combined courtesy label. Other unknown values are
        // upper-cased, and a missing status stays "—".
        val statusLabel = when (status.lowercase(Locale.ROOT)) {
            "ativa"     -> if (bonusDias > 0) "ATIVA + CORTESIA" else "ATIVA"
            "pendente"  -> "PENDENTE"
            "suspensa"  -> "SUSPENSA"
            "cancelada" -> "CANCELADA"
            "expirada"  -> "EXPIRADA"
            else        -> status.uppercase(Locale.ROOT)
        }
        findViewById<TextView>(R.id.assinatura_status_valor).text = statusLabel

        val bonusRow = findViewById<View>(R.id.assinatura_bonus_row)
        if (bonusDias > 0) {
            bonusRow.visibility = View.VISIBLE
            findViewById<TextView>(R.id.assinatura_bonus_valor).text =
                getString(R.string.gm_bonusdias_dias, bonusDias)
        } else {
            bonusRow.visibility = View.GONE
        }
    }

    private fun preencherCardDatas(linha: JSONObject, diasRestantes: Int, bonusValidoAte: String) {
        val card = findViewById<View>(R.id.assinatura_card_datas)
        val inicioRaw = linha.optString("periodo_inicio", "").trim()
        // "null" and all-zero date or datetime texts count as an empty start date.
        val inicio = if (inicioRaw.equals("null", ignoreCase = true) || inicioRaw == "0000-00-00" || inicioRaw == "0000-00-00 00:00:00") "" else inicioRaw
        val fimRaw = linha.optString("periodo_fim", "").trim()
        val fim = if (fimRaw.equals("null", ignoreCase = true) || fimRaw == "0000-00-00" || fimRaw == "0000-00-00 00:00:00") "" else fimRaw

        // The card is hidden only when start, end and bonus expiry are all empty.
        if (inicio.isEmpty() && fim.isEmpty() && bonusValidoAte.isEmpty()) {
            card.visibility = View.GONE
            return
        }
        card.visibility = View.VISIBLE

        findViewById<TextView>(R.id.assinatura_data_inicio).text =
            if (inicio.isNotEmpty()) formatarData(inicio) else "—"

        // The bonus expiry takes precedence over the subscription period end.
        val fimExibir = if (bonusValidoAte.isNotEmpty()) formatarData(bonusValidoAte)
            else if (fim.isNotEmpty()) formatarData(fim) else "—"
        findViewById<TextView>(R.id.assinatura_data_fim).text = fimExibir

        val diasEfeitivos = diasRestantes.coerceAtLeast(0)
        if (diasEfeitivos > 0) {
            aplicarBarraDiasRestantes(diasEfeitivos.toLong(), diasEfeitivos.toLong())
        } else {
            // With zero days, the label shows a dash, the bar text is cleared and the bar width is
            // set to 0.
            findViewById<TextView>(R.id.assinatura_dias_restantes_label).text = getString(R.string.gm_common_dash)
            findViewById<TextView>(R.id.assinatura_barra_texto).text = ""
            val barra = findViewById<View>(R.id.assinatura_barra_progresso)
            val lp = findViewById<View>(R.id.assinatura_barra_progresso).layoutParams
            lp.width = 0
            barra.layoutParams = lp
        }
    }

    /**
     * Sets the days label and the "Nd / Md" text at once. The bar's width and colour are set
     * later, after layout.
     */
    private fun aplicarBarraDiasRestantes(restantes: Long, total: Long) {
        val barra       = findViewById<View>(R.id.assinatura_barra_progresso)
        val barraTexto  = findViewById<TextView>(R.id.assinatura_barra_texto)
        val diasLabel   = findViewById<TextView>(R.id.assinatura_dias_restantes_label)

        // The total is at least 1, which avoids dividing by zero. For remaining 3 and total 10 the
        // fraction is 0.3; the result is clamped to 0..1.
        val totalEfetivo    = total.coerceAtLeast(1L)
        val restantesEfetivo = restantes.coerceAtLeast(0L)
        val frac = (restantesEfetivo.toFloat() / totalEfetivo.toFloat()).coerceIn(0f, 1f)

        diasLabel.text = if (restantesEfetivo > 0)
            getString(R.string.gm_assinatura_days_left, restantesEfetivo)
        else
            getString(R.string.gm_assinatura_expired)

        // The parent's width is only known after layout, so the sizing is posted to run later.
        barra.post {
            val parent = barra.parent as? ViewGroup ?: return@post
            val w = parent.width
            val lp = barra.layoutParams
            lp.width = (w * frac).toInt().coerceAtLeast(0)
            barra.layoutParams = lp

            // The bar is red at 0 days, orange at 1 to 7 days and the accent colour above that.
            val color = when {
                restantesEfetivo <= 0L  -> 0xFFFF5F5F.toInt()
                restantesEfetivo <= 7L  -> 0xFFFFA726.toInt()
                else                    -> resources.getColor(R.color.havok_accent, null)
            }
            barra.setBackgroundColor(color)
        }

        barraTexto.text = "${restantesEfetivo}d / ${totalEfetivo}d"
        // Only the expired case recolours the text, to red.
        if (restantesEfetivo <= 0L) barraTexto.setTextColor(0xFFFF5F5F.toInt())
    }

    /**
     * Input longer than 10 characters is read as yyyy-MM-dd HH:mm:ss; otherwise it is read as
     * yyyy-MM-dd. The output is dd/MM/yyyy, and any text that fails to parse is returned
     * unchanged.
     */
    private fun formatarData(value: String): String = try {
        val s = value.trim()
        val sdfIn = if (s.length > 10)
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT)
        else
            SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)
        val d = sdfIn.parse(s) ?: return s
        SimpleDateFormat("dd/MM/yyyy", Locale("pt", "BR")).format(d)
    } catch (_: Exception) {
        value
    }
}
