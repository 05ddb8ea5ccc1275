/*
 * Fetches the gamemaster's access rules from the backend, stores them in the "havok" shared
 * preferences, and shows a dialog when a request is refused because the trial has ended. fetchSync
 * does blocking network I/O. It returns null when the stored tipo is not gamemaster, when no token
 * is stored, or when anything throws. A non-null Result can then be passed to saveRegraToPrefs,
 * which writes under the PREFS keys. handleTrial403FromBackground serves other requests: given a
 * status and body on a network thread, it detects the trial_encerrado error and moves the dialog
 * onto the UI thread.
 */
package com.lorrerel.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object GamemasterRegraHelper {
    const val PREFS_GM_ACESSO_PLATAFORMA = "gm_acesso_plataforma"
    const val PREFS_GM_ACESSO_VIA_CO_GM = "gm_acesso_via_co_gm"
    const val PREFS_GM_PAGAMENTO_PENDENTE = "gm_pagamento_pendente"
    const val PREFS_GM_DENTRO_TRIAL = "gm_dentro_trial"
    const val PREFS_GM_TRIAL_ENCERRADO = "gm_trial_encerrado"
    const val PREFS_GM_PODE_OPERAR_JOGOS = "gm_pode_operar_jogos"

    /**
     * Parsed access flags. ok false marks a reply the server rejected; in that case every flag is
     * false except trialEncerrado.
     */
    data class Result(
        val ok: Boolean,
        val acessoPlataforma: Boolean,
        val podeOperarJogos: Boolean = false,
        val acessoViaCoGm: Boolean = false,
        val dentroTrial: Boolean,
        val trialEncerrado: Boolean,
        val pagamentoPendente: Boolean = false,
    )

    /**
     * apply writes to disk asynchronously, but the in-memory preferences show the new values at
     * once.
     */
    fun saveRegraToPrefs(context: Context, r: Result) {
        context.getSharedPreferences("havok", Context.MODE_PRIVATE).edit()
            .putBoolean(PREFS_GM_ACESSO_PLATAFORMA, r.acessoPlataforma)
            .putBoolean(PREFS_GM_PODE_OPERAR_JOGOS, r.podeOperarJogos)
            .putBoolean(PREFS_GM_ACESSO_VIA_CO_GM, r.acessoViaCoGm)
            .putBoolean(PREFS_GM_DENTRO_TRIAL, r.dentroTrial)
            .putBoolean(PREFS_GM_TRIAL_ENCERRADO, r.trialEncerrado)
            .putBoolean(PREFS_GM_PAGAMENTO_PENDENTE, r.pagamentoPendente)
            .apply()
    }

    fun fetchSync(context: Context): Result? {
        val prefs = context.getSharedPreferences("havok", Context.MODE_PRIVATE)
        // Only gamemaster sessions have rules, so any other or missing tipo returns null without a
        // request.
        if (prefs.getString("tipo", "") != "gamemaster") return null
        val token = prefs.getString("token", null) ?: return null
        return try {
            val baseUrl = ApiConfig.getBaseUrl(context).trimEnd('/')
            val con = URL("$baseUrl/api/auth/gamemaster_regra.php").openConnection() as HttpURLConnection
            con.requestMethod = "POST"
            con.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            con.connectTimeout = 15000
            con.readTimeout = 15000
            con.doOutput = true
            OutputStreamWriter(con.outputStream).use { it.write(JSONObject().put("token", token).toString()) }
            // Forces the request to finish before the body is read; the status code itself is
            // ignored.
            con.responseCode
            val resp = HavokHttp.readResponseBodyUtf8(con)
            con.disconnect()
            val json = JSONObject(resp.trim())
            if (!json.optBoolean("ok", false)) {
                // A reply with ok false or ok missing becomes no access with the trial over, so
                // callers get a blocked state instead of null.
                return Result(false, false, false, false, dentroTrial = false, trialEncerrado = true)
            }
            // Every flag defaults to false when its field is absent.
            val acessoPlat = json.optBooleanLenient("acesso_plataforma", false)
            // Sem o campo, pode_operar_jogos segue acesso_plataforma.
            val podeOperar = if (json.has("pode_operar_jogos")) {
                json.optBooleanLenient("pode_operar_jogos", acessoPlat)
            } else {
                acessoPlat
            }
            Result(
                ok = true,
                acessoPlataforma = acessoPlat,
                podeOperarJogos = podeOperar,
                acessoViaCoGm = json.optBooleanLenient("acesso_via_co_gm", false),
                dentroTrial = json.optBooleanLenient("dentro_trial", false),
                trialEncerrado = json.optBooleanLenient("trial_encerrado", false),
                pagamentoPendente = json.optBooleanLenient("pagamento_pendente", false)
            )
        } catch (_: Exception) {
            // Rede instável / timeout / JSON parcial: sem resultado.
            null
        }
    }

    /**
     * True only when the body parses as a JSON object whose erro equals trial_encerrado. A
     * non-JSON body, such as an HTML error page, gives false instead of throwing.
     */
    fun isTrialEncerradoErroBody(body: String): Boolean {
        return try {
            JSONObject(body.trim()).optString("erro") == "trial_encerrado"
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Quando a API devolve 403 com erro trial_encerrado, mostra o modal com opção de abrir a assinatura.
     * Chamar a partir da thread de rede, logo após conhecer o código HTTP.
     * @return true se o caso foi tratado.
     */
    fun handleTrial403FromBackground(
        activity: Activity,
        responseCode: Int,
        body: String,
        hideLoadingOnUi: () -> Unit
    ): Boolean {
        // Both conditions must hold. A 403 for another reason, or a trial_encerrado body with
        // another status, returns false so the caller handles the response itself.
        if (responseCode != 403 || !isTrialEncerradoErroBody(body)) return false
        // The caller's loading indicator is hidden first, on the UI thread, so it does not stay
        // visible behind the dialog.
        activity.runOnUiThread {
            hideLoadingOnUi()
            showTrialEncerradoDialog(activity)
        }
        return true
    }

    fun showTrialEncerradoDialog(activity: Activity) {
        // A finishing activity cannot show a dialog, so the call quietly does nothing.
        if (activity.isFinishing) return
        val dlg = AlertDialog.Builder(activity)
            .setTitle("Acesso ao painel")
            .setMessage(
                "O período de trial terminou ou é necessário um plano ativo. " +
                    "Pode gerir a assinatura na página indicada pelo Acme."
            )
            .setPositiveButton("Ver assinatura") { _, _ -> openAssinaturaWeb(activity) }
            .setNegativeButton(android.R.string.ok, null)
        dlg.showWithHavokMapStyle()
    }

    fun openAssinaturaWeb(activity: Activity) {
        // The positive button of the trial dialog leads here and opens the subscription screen on
        // top of the current activity.
        activity.startActivity(Intent(activity, GmAssinaturaActivity::class.java))
    }
}
