/*
 * Screen that binds a device id to the current game and removes that binding, reading the token
 * and jogo_id from the "havok" preferences. Binding calls HavokLoraApiClient.vincularDispositivo
 * on a worker thread and, only when the server answers ok, stores the id and starts the tracking
 * service through HavokLoraForegroundHelper. Unbinding clears the stored binding locally and stops
 * LoraForegroundService; atualizarUi redraws the status after each action.
 */
package com.lorrerel.app

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.lorrerel.app.lora.HavokLoraApiClient
import com.lorrerel.app.lora.HavokLoraForegroundHelper
import com.lorrerel.app.lora.HavokLoraPrefs
import com.lorrerel.app.lora.HavokMeshtasticBridge

class LoraVincularActivity : HavokBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lora_vincular)

        val statusText = findViewById<TextView>(R.id.lora_status_text)
        val devIdInput = findViewById<EditText>(R.id.lora_dev_id_input)
        val btnVincular = findViewById<Button>(R.id.lora_btn_vincular)
        val btnDesvincular = findViewById<Button>(R.id.lora_btn_desvincular)
        val btnVoltar = findViewById<Button>(R.id.lora_btn_voltar)

        // Rereads the preferences on every call, so the status reflects changes made by the bind
        // and unbind handlers.
        fun atualizarUi() {
            val prefs = getSharedPreferences("havok", MODE_PRIVATE)
            val jogoId = prefs.getInt("jogo_id", 0)
            val devId = HavokLoraPrefs.devId(this, jogoId)
            val vinculado = HavokLoraPrefs.isVinculado(this, jogoId)
            val meshtasticOk = HavokMeshtasticBridge.isMeshtasticAppInstalled(this)

            statusText.text = buildString {
                append(getString(R.string.lora_jogo_label)).append(" ")
                // A jogo_id of 0 or less is shown as a dash.
                append(if (jogoId > 0) jogoId.toString() else "—")
                append("\n")
                // Shown as bound only when isVinculado is true and a dev id is actually stored.
                if (vinculado && !devId.isNullOrEmpty()) {
                    append(getString(R.string.lora_vinculado_label)).append(" ").append(devId)
                } else {
                    append(getString(R.string.lora_nao_vinculado))
                }
                append("\n")
                append(
                    if (meshtasticOk) getString(R.string.lora_meshtastic_instalado)
                    else getString(R.string.lora_meshtastic_ausente)
                )
            }

            // The input is never cleared here, which is why the unbind handler empties it itself.
            if (!devId.isNullOrEmpty()) {
                devIdInput.setText(devId)
            }
            // The unbind button is shown only while a binding exists.
            btnDesvincular.visibility = if (vinculado) android.view.View.VISIBLE else android.view.View.GONE
        }

        atualizarUi()

        btnVincular.setOnClickListener {
            val prefs = getSharedPreferences("havok", MODE_PRIVATE)
            val token = prefs.getString("token", null)
            val jogoId = prefs.getInt("jogo_id", 0)
            val devId = devIdInput.text?.toString()?.trim() ?: ""

            // A token and a positive game id must both exist before any request is sent.
            if (token.isNullOrEmpty() || jogoId <= 0) {
                Toast.makeText(this, R.string.lora_erro_sem_jogo, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (devId.isEmpty()) {
                Toast.makeText(this, R.string.lora_dev_id_hint, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Disabled during the request to prevent duplicate bind calls, and re-enabled on the
            // UI thread in both outcomes.
            btnVincular.isEnabled = false
            Thread {
                val resp = HavokLoraApiClient.vincularDispositivo(
                    this, token, jogoId, devId
                )
                runOnUiThread {
                    btnVincular.isEnabled = true
                    // A null response or a missing or false "ok" counts as failure.
                    if (resp != null && resp.optBoolean("ok", false)) {
                        // Preferences are written only after the server confirms, so the service
                        // never starts for a binding the server rejected.
                        HavokLoraPrefs.setDevId(this, jogoId, devId)
                        HavokLoraForegroundHelper.startIfAllowed(this)
                        Toast.makeText(this, R.string.lora_vinculo_ok, Toast.LENGTH_SHORT).show()
                        atualizarUi()
                    } else {
                        // Shows the server's "erro" text when it is non-empty, otherwise the
                        // generic failure string.
                        val msg = resp?.optString("erro", "")?.takeIf { it.isNotEmpty() }
                            ?: getString(R.string.lora_vinculo_falha)
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
                    }
                }
            }.start()
        }

        btnDesvincular.setOnClickListener {
            val prefs = getSharedPreferences("havok", MODE_PRIVATE)
            val jogoId = prefs.getInt("jogo_id", 0)
            // Unbinding makes no API call here; it clears local state, then stops the service.
            HavokLoraPrefs.clearVinculo(this, jogoId)
            stopService(Intent(this, LoraForegroundService::class.java))
            devIdInput.setText("")
            Toast.makeText(this, R.string.lora_desvinculo_ok, Toast.LENGTH_SHORT).show()
            atualizarUi()
        }

        btnVoltar.setOnClickListener { finish() }
    }
}
