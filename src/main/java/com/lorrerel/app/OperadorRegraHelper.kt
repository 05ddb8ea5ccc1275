/*
 * Fetches the operator's access state (trial, authorization, payment, bonus) from the server and
 * stores it in the "havok" shared preferences. It also turns a trial-ended 403 into a dialog.
 * fetchSync sends a blocking POST with the stored token and an optional game id, then parses
 * booleans leniently, with fallbacks derived from other fields. It returns a Result or null, which
 * saveRegraToPrefs can write under the key constants. handleTrial403FromBackground is called off
 * the main thread and posts the dialog to the UI thread; the dialog's positive button opens the
 * subscription screen.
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

/**
 * Regra MENU OPERADOR: consulta o servidor e guarda em prefs o estado de acesso do operador
 * (trial, autorização, pagamento e bónus).
 */
object OperadorRegraHelper {

    /**
     * The bonus fields default to zero/false, so the failure Result built in fetchSync leaves them
     * unset.
     */
    data class Result(
        val ok: Boolean,
        val autorizado: Boolean,
        val idJogo: Int,
        val acessoPlataforma: Boolean,
        val dentroTrial: Boolean,
        val trialEncerrado: Boolean,
        val pagamentoPendente: Boolean,
        val bonusDias: Int = 0,
        val bonusAtivo: Boolean = false,
        val bonusDiasRestantes: Int = 0,
    )

    const val PREFS_OP_TRIAL_ENCERRADO = "operator_menu_trial_encerrado"
    const val PREFS_OP_AUTORIZADO = "operator_menu_autorizado"
    const val PREFS_OP_ID_JOGO_REGRA = "operator_menu_id_jogo_regra"
    const val PREFS_OP_ACESSO_PLATAFORMA = "operator_acesso_plataforma"
    const val PREFS_OP_DENTRO_TRIAL = "operator_dentro_trial"
    const val PREFS_OP_PAGAMENTO_PENDENTE = "operator_pagamento_pendente"
    const val PREFS_OP_BONUS_DIAS = "operator_bonus_dias"
    const val PREFS_OP_BONUS_ATIVO = "operator_bonus_ativo"
    const val PREFS_OP_BONUS_DIAS_RESTANTES = "operator_bonus_dias_restantes"

    /**
     * Writes all nine fields in one edit; apply() commits to memory at once and to disk
     * asynchronously.
     */
    fun saveRegraToPrefs(context: Context, r: Result) {
        context.getSharedPreferences("havok", Context.MODE_PRIVATE).edit()
            .putBoolean(PREFS_OP_TRIAL_ENCERRADO, r.trialEncerrado)
            .putBoolean(PREFS_OP_AUTORIZADO, r.autorizado)
            .putInt(PREFS_OP_ID_JOGO_REGRA, r.idJogo)
            .putBoolean(PREFS_OP_ACESSO_PLATAFORMA, r.acessoPlataforma)
            .putBoolean(PREFS_OP_DENTRO_TRIAL, r.dentroTrial)
            .putBoolean(PREFS_OP_PAGAMENTO_PENDENTE, r.pagamentoPendente)
            .putInt(PREFS_OP_BONUS_DIAS, r.bonusDias)
            .putBoolean(PREFS_OP_BONUS_ATIVO, r.bonusAtivo)
            .putInt(PREFS_OP_BONUS_DIAS_RESTANTES, r.bonusDiasRestantes)
            .apply()
    }

    /**
     * Performs network I/O on the calling thread, so it must not run on the Android main thread.
     * Returns null for an unsupported role, a missing token, a non-2xx status or any exception,
     * and returns ok=false when the server reports failure.
     */
    fun fetchSync(context: Context, idJogoContexto: Int = 0): Result? {
        val prefs = context.getSharedPreferences("havok", Context.MODE_PRIVATE)
        // A missing "tipo" counts as "operador".
        val tipo = prefs.getString("tipo", "operador") ?: "operador"
        if (tipo != "operador" && tipo != "staff" && tipo != "comando") return null
        val token = prefs.getString("token", null) ?: return null
        // An explicit context wins. For example, argument 0 with stored jogo_id 7 sends 7, and
        // when both are 0 the field is left out of the body.
        val jid = if (idJogoContexto > 0) idJogoContexto else prefs.getInt("jogo_id", 0)
        return try {
            val base = ApiConfig.getBaseUrl(context).trimEnd('/')
            val connection = (URL("$base/api/auth/operador_regra.php").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connectTimeout = 15000
                readTimeout = 15000
                doOutput = true
            }
            val bodyObj = JSONObject().put("token", token)
            if (jid > 0) bodyObj.put("id_jogo_contexto", jid)
            OutputStreamWriter(connection.outputStream).use { it.write(bodyObj.toString()) }
            val code = connection.responseCode
            val text = HavokHttp.readResponseBodyUtf8(connection)
            // The body has already been read into text, so disconnecting here loses nothing.
            connection.disconnect()
            if (code !in 200..299) return null
            val j = JSONObject(text.trim())
            // The server refused, so trialEncerrado is set to true and every other flag is false.
            if (!j.optBoolean("ok", false)) return Result(false, false, 0, false, false, true, false)
            // A JSON null id_jogo maps to 0, the same as an absent one.
            val idJogo = if (j.has("id_jogo") && !j.isNull("id_jogo")) j.optInt("id_jogo", 0) else 0
            // Sem acesso_plataforma: deduzido de trial_encerrado (ausente conta como encerrado, logo sem acesso).
            val acesso = optBooleanLenient(
                j,
                "acesso_plataforma",
                !optBooleanLenient(j, "trial_encerrado", true)
            )
            val bonusDias = j.optInt("bonus_dias", 0)
            val bonusDiasRestantes = j.optInt("bonus_dias_restantes", 0)
            val dentroTrial = optBooleanLenient(j, "dentro_trial", false)
            // Fallback when the server omits bonus_ativo. For example, bonus_dias 5 and restantes
            // 2, with access and no trial, gives true; any zero count or an active trial gives
            // false.
            val bonusAtivo = optBooleanLenient(
                j,
                "bonus_ativo",
                bonusDias > 0 && bonusDiasRestantes > 0 && acesso && !dentroTrial
            )
            Result(
                ok = true,
                autorizado = optBooleanLenient(j, "autorizado", false),
                idJogo = idJogo,
                acessoPlataforma = acesso,
                dentroTrial = dentroTrial,
                trialEncerrado = optBooleanLenient(j, "trial_encerrado", !acesso),
                pagamentoPendente = optBooleanLenient(j, "pagamento_pendente", false),
                bonusDias = bonusDias,
                bonusAtivo = bonusAtivo,
                bonusDiasRestantes = bonusDiasRestantes,
            )
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Body text that is not JSON, or has no matching "erro", yields false.
     */
    fun isTrialEncerradoErroBody(body: String): Boolean {
        return try {
            JSONObject(body.trim()).optString("erro") == "trial_encerrado"
        } catch (_: Exception) {
            false
        }
    }

    /**
     * @return true se consumiu o 403 e agendou o diálogo na UI thread.
     */
    fun handleTrial403FromBackground(
        activity: Activity,
        responseCode: Int,
        body: String,
        hideLoadingOnUi: () -> Unit,
    ): Boolean {
        // Both the 403 status and the trial_encerrado error are required; anything else is left
        // for the caller to handle.
        if (responseCode != 403 || !isTrialEncerradoErroBody(body)) return false
        activity.runOnUiThread {
            hideLoadingOnUi()
            showTrialEncerradoDialog(activity)
        }
        return true
    }

    fun showTrialEncerradoDialog(activity: Activity) {
        // A dialog shown on a finishing activity has no valid window, so the call is skipped.
        if (activity.isFinishing) return
        val b = AlertDialog.Builder(activity)
            .setTitle("Acesso ao painel")
            .setMessage(
                "O período de teste terminou ou é necessário plano activo. " +
                    "Se recebeu acesso promocional, volte ao início para actualizar o painel."
            )
            .setPositiveButton("Ver assinatura") { _, _ -> openAssinatura(activity) }
            .setNegativeButton(android.R.string.ok, null)
        showWithHavokMapStyle(b)
    }

    /**
     * Launches OperatorAssinaturaActivity on top of the given activity without finishing it.
     */
    fun openAssinatura(activity: Activity) {
        activity.startActivity(Intent(activity, OperatorAssinaturaActivity::class.java))
    }
}
