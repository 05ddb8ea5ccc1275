/*
 * Fetches the operator's subscription state from the server and renders it as status and date
 * cards, prices and two checkout buttons. onCreate wires the buttons and calls carregar, and
 * onResume calls it again whenever a stored token exists, including right after onCreate. carregar
 * reads the token from the "havok" preferences and POSTs it on a background thread. On success it
 * passes the parsed JSON to aplicarDados on the UI thread. aplicarDados stores the checkout URLs
 * in fields that the button listeners read at click time, picks one of four layouts and fills the
 * cards through the preencher helpers.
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
import java.util.Locale

import org.json.JSONObject

class OperatorAssinaturaActivity : HavokBaseActivity() {

    /**
     * Both URLs stay empty until a successful response reaches aplicarDados, so a tap before then
     * shows the "unavailable" toast instead of opening anything.
     */
    private var urlMensal = ""
    private var urlAnual = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_operator_assinatura)
        findViewById<ImageButton>(R.id.assinatura_back).setOnClickListener { finish() }
        findViewById<Button>(R.id.assinatura_btn_mensal).setOnClickListener { abrirCheckout(urlMensal) }
        findViewById<Button>(R.id.assinatura_btn_anual).setOnClickListener { abrirCheckout(urlAnual) }
        carregar()
    }

    override fun onResume() {
        super.onResume()
        val prefs = getSharedPreferences("havok", MODE_PRIVATE)
        if (!prefs.getString("token", null).isNullOrEmpty()) {
            carregar()
        }
    }

    /**
     * Blank or whitespace-only URLs stop here with a toast. If startActivity throws, for example
     * because no app handles ACTION_VIEW for the URI, a second toast is shown instead of crashing.
     */
    private fun abrirCheckout(url: String) {
        val u = url.trim()
        if (u.isEmpty()) {
            Toast.makeText(
                this,
                "URL de checkout indisponível. Verifique a configuração no servidor.",
                Toast.LENGTH_LONG
            ).show()
            return
        }
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(u)))
        } catch (e: Exception) {
            Toast.makeText(this, "Não foi possível abrir o navegador.", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Without a token no request is made and only the message changes. Otherwise the network call
     * runs on a plain Thread, and every view change goes back through runOnUiThread.
     */
    private fun carregar() {
        val token = getSharedPreferences("havok", MODE_PRIVATE).getString("token", null)
        if (token.isNullOrEmpty()) {
            findViewById<TextView>(R.id.assinatura_msg).text = "Sessão inválida."
            return
        }
        findViewById<ProgressBar>(R.id.assinatura_loading).visibility = View.VISIBLE
        findViewById<TextView>(R.id.assinatura_msg).text = "Carregando..."
        Thread {
            try {
                val root = ApiConfig.getBaseUrl(this@OperatorAssinaturaActivity).trimEnd('/')
                val url = URL("$root/api/operador/assinatura_operador_app.php")
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    doOutput = true
                    connectTimeout = 10000
                    readTimeout = 10000
                    HavokHttp.prepareJsonApiRequest(this@apply)
                }
                OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { w ->
                    w.write(JSONObject().put("token", token).toString())
                }
                // A blank body becomes "{}", so parsing succeeds, "ok" is false and the user sees
                // "Erro ao carregar." rather than a parse exception.
                val body = HavokHttp.readResponseBodyUtf8(conn).ifBlank { "{}" }
                conn.disconnect()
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
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.assinatura_loading).visibility = View.GONE
                    findViewById<TextView>(R.id.assinatura_msg).text = "Falha de rede."
                    Toast.makeText(this@OperatorAssinaturaActivity, e.message ?: "Erro", Toast.LENGTH_SHORT)
                        .show()
                }
            }
        }.start()
    }

    /**
     * Runs only for responses with ok=true. The first matching branch decides the layout: a
     * subscription row, then an active bonus without a row, then tables present without a row,
     * then tables missing.
     */
    private fun aplicarDados(json: JSONObject) {
        urlMensal = json.optString("url_mensal", "")
        urlAnual = json.optString("url_anual", "")
        val tabelasOk = json.optBoolean("tabelas_ok", false)
        // Credentials and plans each count as configured if either the generic key or the
        // asaas-prefixed key is true.
        val credOk = json.optBoolean("credenciais_ok", false) || json.optBoolean("asaas_credenciais_ok", false)
        val planosOk = json.optBoolean("planos_ok", false) || json.optBoolean("asaas_planos_ok", false)
        val linha = json.optJSONObject("linha")
        val bonusDias = json.optInt("bonus_dias", 0)
        val bonusRestantes = json.optInt("bonus_dias_restantes", 0)
        val acessoPlataforma = json.optBooleanLenient("acesso_plataforma", false)
        val dentroTrial = json.optBooleanLenient("dentro_trial", false)
        // Without an explicit flag, the bonus counts as active when days remain outside the trial.
        val bonusAtivo = json.optBooleanLenient(
            "bonus_ativo",
            bonusDias > 0 && bonusRestantes > 0 && acessoPlataforma && !dentroTrial
        )
        // A literal "null" string, in any case, is treated as no date, which lets the date helpers
        // fall back to other values or hide the card.
        val bonusValidoAte = json.optString("bonus_valido_ate", "").trim().takeIf {
            it.isNotEmpty() && !it.equals("null", ignoreCase = true)
        }.orEmpty()

        // A subscription row takes priority even if a bonus is active. The days passed on are the
        // larger of the two counts, so restantes 5 and dias 30 pass 30.
        if (linha != null) {
            preencherCardStatus(linha, bonusDias)
            preencherCardDatas(linha, bonusRestantes.coerceAtLeast(bonusDias), bonusValidoAte)
            findViewById<TextView>(R.id.assinatura_estado).visibility = View.GONE
        } else if (tabelasOk && bonusAtivo) {
            val diasCortesia = bonusRestantes.coerceAtLeast(bonusDias)
            preencherCardStatusSomenteBonus(diasCortesia)
            preencherCardDatasSomenteBonus(bonusValidoAte, diasCortesia)
            findViewById<TextView>(R.id.assinatura_estado).text =
                "Acesso promocional activo (cerca de $diasCortesia dias restantes). " +
                "Não é necessária nova assinatura enquanto o período estiver válido."
        } else if (tabelasOk) {
            findViewById<TextView>(R.id.assinatura_estado).text =
                "Sem registo de assinatura. Escolha um plano abaixo."
            findViewById<View>(R.id.assinatura_card_status).visibility = View.GONE
            findViewById<View>(R.id.assinatura_card_datas).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.assinatura_estado).text =
                "Tabelas de assinatura ainda não disponíveis neste servidor."
            findViewById<View>(R.id.assinatura_card_status).visibility = View.GONE
            findViewById<View>(R.id.assinatura_card_datas).visibility = View.GONE
        }

        // The price is whatever follows the first newline of the server's button text. "Mensal\nR$
        // 19,90" yields "R$ 19,90". Text without a newline falls back to the fixed price.
        val tb = json.optString("texto_botao_mensal", "")
        val precoMensal = if (tb.contains("\n")) tb.substringAfter("\n").trim() else "R$ 19,90"
        val tbAnual = json.optString("texto_botao_anual", "")
        val precoAnual = if (tbAnual.contains("\n")) tbAnual.substringAfter("\n").trim() else "R$ 167,00"
        findViewById<TextView>(R.id.assinatura_preco_mensal).text = precoMensal
        findViewById<TextView>(R.id.assinatura_preco_anual).text = precoAnual
        findViewById<TextView>(R.id.assinatura_aviso).text = json.optString("aviso", "")

        // Checkout is enabled only when credentials and plans are both configured, both URLs are
        // non-empty and no promotional bonus is running.
        val pode = credOk && planosOk && urlMensal.isNotEmpty() && urlAnual.isNotEmpty() && !bonusAtivo
        findViewById<Button>(R.id.assinatura_btn_mensal).isEnabled = pode
        findViewById<Button>(R.id.assinatura_btn_anual).isEnabled = pode
        // The bonus message wins over the others, so the user learns why the buttons are disabled
        // even when everything else is configured.
        findViewById<TextView>(R.id.assinatura_msg).text = when {
            bonusAtivo -> "Seu acesso promocional está activo. " +
                "A assinatura poderá ser contratada quando este período terminar."
            pode -> "Toque no plano desejado para abrir o pagamento."
            !tabelasOk -> "Checkout indisponível."
            else -> "Checkout indisponível até a configuração estar completa."
        }
    }

    /**
     * Used only when there is no subscription row, so the bonus row is always shown here with the
     * given day count.
     */
    private fun preencherCardStatusSomenteBonus(bonusDias: Int) {
        findViewById<View>(R.id.assinatura_card_status).visibility = View.VISIBLE
        findViewById<TextView>(R.id.assinatura_plano_tipo).text = "Acesso promocional"
        findViewById<TextView>(R.id.assinatura_status_valor).text = "ATIVO"
        findViewById<View>(R.id.assinatura_bonus_row).visibility = View.VISIBLE
        findViewById<TextView>(R.id.assinatura_bonus_valor).text = "+$bonusDias dias"
    }

    /**
     * Missing keys show "—". Unknown plan codes keep their text with the first letter capitalized,
     * and unknown statuses are upper-cased. The code and status are compared in lower case.
     */
    private fun preencherCardStatus(linha: JSONObject, bonusDias: Int) {
        findViewById<View>(R.id.assinatura_card_status).visibility = View.VISIBLE
        val tipoRaw = linha.optString("plano_codigo", "—")
        val tipoLegivel = when (tipoRaw.lowercase()) {
            "teste_15d" -> "Teste 15 dias"
            "mensal" -> "Mensal"
            "anual" -> "Anual"
            else -> tipoRaw.replaceFirstChar { it.uppercase() }
        }
        findViewById<TextView>(R.id.assinatura_plano_tipo).text = tipoLegivel

        val statusRaw = linha.optString("status", "—")
        // Only an active subscription gets the courtesy suffix, and only when bonusDias is
        // positive. Other statuses ignore the bonus in the label.
        val statusLabel = when (statusRaw.lowercase()) {
            "ativa" -> if (bonusDias > 0) "ATIVA + CORTESIA" else "ATIVA"
            "suspensa" -> "SUSPENSA"
            "expirada" -> "EXPIRADA"
            "cancelada" -> "CANCELADA"
            "pendente" -> "PENDENTE"
            else -> statusRaw.uppercase()
        }
        findViewById<TextView>(R.id.assinatura_status_valor).text = statusLabel

        // The bonus row is hidden explicitly when bonusDias is not positive, so a row left visible
        // by an earlier load does not linger.
        val bonusRow = findViewById<View>(R.id.assinatura_bonus_row)
        if (bonusDias > 0) {
            bonusRow.visibility = View.VISIBLE
            findViewById<TextView>(R.id.assinatura_bonus_valor).text = "+$bonusDias dias"
        } else {
            bonusRow.visibility = View.GONE
        }
    }

    /**
     * Hidden unless both an end date and a positive day count exist. Both bar arguments are the
     * same, so the bar is drawn full.
     */
    private fun preencherCardDatasSomenteBonus(bonusValidoAte: String, diasRestantes: Int) {
        val card = findViewById<View>(R.id.assinatura_card_datas)
        if (bonusValidoAte.isEmpty() || diasRestantes <= 0) {
            card.visibility = View.GONE
            return
        }
        card.visibility = View.VISIBLE
        findViewById<TextView>(R.id.assinatura_data_inicio).text = "Cortesia Havok"
        findViewById<TextView>(R.id.assinatura_data_fim).text = formatarData(bonusValidoAte)
        aplicarBarraDiasRestantes(diasRestantes, diasRestantes)
    }

    private fun preencherCardDatas(linha: JSONObject, diasRestantes: Int, bonusValidoAte: String) {
        val card = findViewById<View>(R.id.assinatura_card_datas)
        // Empty, "null" and all-zero SQL dates or datetimes all count as absent.
        val inicio = linha.optString("periodo_inicio", "").trim().takeIf {
            it.isNotEmpty() && !it.equals("null", ignoreCase = true) && it != "0000-00-00" && it != "0000-00-00 00:00:00"
        }.orEmpty()
        val fim = linha.optString("periodo_fim", "").trim().takeIf {
            it.isNotEmpty() && !it.equals("null", ignoreCase = true) && it != "0000-00-00" && it != "0000-00-00 00:00:00"
        }.orEmpty()
        // The card is hidden only when none of the three dates is usable.
        if (inicio.isEmpty() && fim.isEmpty() && bonusValidoAte.isEmpty()) {
            card.visibility = View.GONE
            return
        }
        card.visibility = View.VISIBLE
        findViewById<TextView>(R.id.assinatura_data_inicio).text =
            if (inicio.isNotEmpty()) formatarData(inicio) else "—"
        // The bonus end date, when present, replaces the period end as the displayed end date.
        val fimExibir = if (bonusValidoAte.isNotEmpty()) {
            formatarData(bonusValidoAte)
        } else if (fim.isNotEmpty()) {
            formatarData(fim)
        } else {
            "—"
        }
        findViewById<TextView>(R.id.assinatura_data_fim).text = fimExibir

        // With no remaining days, the bar is collapsed immediately by setting its width to 0
        // instead of posting, and both texts are cleared.
        val diasRestantesSeguros = diasRestantes.coerceAtLeast(0)
        if (diasRestantesSeguros > 0) {
            aplicarBarraDiasRestantes(diasRestantesSeguros, diasRestantesSeguros)
        } else {
            findViewById<TextView>(R.id.assinatura_dias_restantes_label).text = "—"
            findViewById<TextView>(R.id.assinatura_barra_texto).text = ""
            val barra = findViewById<View>(R.id.assinatura_barra_progresso)
            val lp = barra.layoutParams
            lp.width = 0
            barra.layoutParams = lp
        }
    }

    /**
     * pct is restantes/total clamped to 0..1. total is at least 1, so totalDias 0 cannot divide by
     * zero. Callers pass equal values, so pct is 1 whenever restantes is positive.
     */
    private fun aplicarBarraDiasRestantes(diasRestantes: Int, totalDias: Int) {
        val barra = findViewById<View>(R.id.assinatura_barra_progresso)
        val textoBarra = findViewById<TextView>(R.id.assinatura_barra_texto)
        val labelDias = findViewById<TextView>(R.id.assinatura_dias_restantes_label)
        val total = totalDias.coerceAtLeast(1)
        val restantes = diasRestantes.coerceAtLeast(0)
        val pct = (restantes.toFloat() / total.toFloat()).coerceIn(0f, 1f)
        labelDias.text = if (restantes > 0) "Faltam $restantes dias" else "Vencido"

        // Posted because the parent's width is 0 until layout has run. The bar width is a fraction
        // of the parent width, so a 300 px parent at pct 0.5 gives 150 px.
        barra.post {
            val parent = barra.parent as? ViewGroup ?: return@post
            val maxW = parent.width
            val lp = barra.layoutParams
            lp.width = (maxW * pct).toInt().coerceAtLeast(0)
            barra.layoutParams = lp
            // Red when no days remain, orange for 1 to 7 days, and the app accent color above
            // that.
            val cor = when {
                restantes <= 0 -> 0xFFFF5F5F.toInt()
                restantes <= 7 -> 0xFFFFA726.toInt()
                else -> resources.getColor(R.color.havok_accent, null)
            }
            barra.setBackgroundColor(cor)
        }

        textoBarra.text = "${restantes}d / ${total}d"
        if (restantes <= 0) {
            textoBarra.setTextColor(0xFFFF5F5F.toInt())
        }
    }

    /**
     * Strings longer than 10 characters are parsed as "yyyy-MM-dd HH:mm:ss", and anything shorter
     * as "yyyy-MM-dd". The result is reformatted as dd/MM/yyyy. On a parse failure or a null
     * parse, the input is returned unchanged.
     */
    private fun formatarData(iso: String): String {
        return try {
            val t = iso.trim()
            val sdf = if (t.length > 10) {
                java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT)
            } else {
                java.text.SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)
            }
            val d = sdf.parse(t) ?: return t
            java.text.SimpleDateFormat("dd/MM/yyyy", Locale("pt", "BR")).format(d)
        } catch (e: Exception) {
            iso
        }
    }
}
