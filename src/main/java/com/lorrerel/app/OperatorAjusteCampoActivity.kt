/*
 * Drives a screen where field display settings are tuned, by preset buttons, five sliders and two
 * checkboxes all editing one mutable settings object. Every change follows the same order: update
 * the field, persist with AjusteCampoSettings.save, then push the object to the FilterViewGroup
 * hosting the layout. bindSettingsToViews copies the current settings back into the widgets, using
 * the same offsets that the slider listener reverses when it turns progress into a value.
 */
package com.lorrerel.app

import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView

class OperatorAjusteCampoActivity : HavokBaseActivity() {

    /**
     * Shared by every listener and reassigned by preset buttons, so readers must always go through
     * this property rather than keep an earlier reference.
     */
    private lateinit var settings: AjusteCampoSettings

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_operator_ajuste_campo)
        // Loaded before any view is bound, since bindSettingsToViews and every listener read this
        // property.
        settings = AjusteCampoSettings.load(this)

        findViewById<ImageButton>(R.id.ajuste_campo_back).setOnClickListener { finish() }
        // Profile buttons missing from the layout are skipped through the safe call, so a layout
        // may offer any subset of these presets.
        mapOf(
            R.id.ajuste_profile_normal to AjusteCampoSettings(),
            R.id.ajuste_profile_sol to AjusteCampoSettings(brilho = 120, contraste = 115, saturacao = 110, temperatura = 10, reflexo = 40, nvg = false, contrasteAlto = true),
            R.id.ajuste_profile_sombra to AjusteCampoSettings(brilho = 105, contraste = 110, saturacao = 105, temperatura = 0, reflexo = 10, nvg = false, contrasteAlto = false),
            R.id.ajuste_profile_noite to AjusteCampoSettings(brilho = 85, contraste = 120, saturacao = 90, temperatura = -10, reflexo = 0, nvg = true, contrasteAlto = true),
            R.id.ajuste_profile_chuva to AjusteCampoSettings(brilho = 95, contraste = 110, saturacao = 85, temperatura = -20, reflexo = 20, nvg = false, contrasteAlto = false)
        ).forEach { (id, preset) ->
            findViewById<Button>(id)?.setOnClickListener {
                // Copied because the sliders mutate settings in place, which would otherwise alter
                // the preset held by this listener.
                settings = preset.copy()
                AjusteCampoSettings.save(this, settings)
                refreshAjusteCampoFilter()
                // Listeners are attached by now, so changing a progress or check state here fires
                // them again, saving the same values once more.
                bindSettingsToViews()
            }
        }
        // Runs before the listeners are attached, so the first binding does not trigger saves.
        bindSettingsToViews()
        findViewById<SeekBar>(R.id.ajuste_brilho).setOnSeekBarChangeListener(seekListener({ settings.brilho = it }, 50, 150, { "$it%" }, { findViewById<TextView>(R.id.ajuste_valor_brilho).text = it }))
        findViewById<SeekBar>(R.id.ajuste_contraste).setOnSeekBarChangeListener(seekListener({ settings.contraste = it }, 80, 160, { "$it%" }, { findViewById<TextView>(R.id.ajuste_valor_contraste).text = it }))
        findViewById<SeekBar>(R.id.ajuste_saturacao).setOnSeekBarChangeListener(seekListener({ settings.saturacao = it }, 60, 160, { "$it%" }, { findViewById<TextView>(R.id.ajuste_valor_saturacao).text = it }))
        // Negative values already carry their minus sign, so -20 reads as "Frio -20".
        findViewById<SeekBar>(R.id.ajuste_temperatura).setOnSeekBarChangeListener(seekListener({ settings.temperatura = it }, -100, 100, { if (it == 0) "Neutro" else if (it > 0) "Quente +$it" else "Frio $it" }, { findViewById<TextView>(R.id.ajuste_valor_temperatura).text = it }))
        findViewById<SeekBar>(R.id.ajuste_reflexo).setOnSeekBarChangeListener(seekListener({ settings.reflexo = it }, 0, 100, { "$it%" }, { findViewById<TextView>(R.id.ajuste_valor_reflexo).text = it }))
        findViewById<CheckBox>(R.id.ajuste_nvg).setOnCheckedChangeListener { _, checked ->
            settings.nvg = checked
            AjusteCampoSettings.save(this, settings)
            refreshAjusteCampoFilter()
        }
        findViewById<CheckBox>(R.id.ajuste_contraste_alto).setOnCheckedChangeListener { _, checked ->
            settings.contrasteAlto = checked
            AjusteCampoSettings.save(this, settings)
            refreshAjusteCampoFilter()
        }
    }

    private fun refreshAjusteCampoFilter() {
        // Returns quietly when the content root or its first child is absent, leaving the filter
        // untouched.
        val root = findViewById<ViewGroup?>(android.R.id.content) ?: return
        val child = root.getChildAt(0) ?: return
        // Any other root type means the settings are saved but no live preview is applied.
        if (child is FilterViewGroup) {
            child.setSettings(settings)
        }
    }

    /**
     * Each progress is the stored value minus the slider's minimum, clamped, so a brilho of 120
     * shows progress 70.
     */
    private fun bindSettingsToViews() {
        findViewById<SeekBar>(R.id.ajuste_brilho).progress = (settings.brilho - 50).coerceIn(0, 100)
        findViewById<SeekBar>(R.id.ajuste_contraste).progress = (settings.contraste - 80).coerceIn(0, 80)
        findViewById<SeekBar>(R.id.ajuste_saturacao).progress = (settings.saturacao - 60).coerceIn(0, 100)
        // Shifted by 100 so the range -100..100 becomes progress 0..200.
        findViewById<SeekBar>(R.id.ajuste_temperatura).progress = (settings.temperatura + 100).coerceIn(0, 200)
        findViewById<SeekBar>(R.id.ajuste_reflexo).progress = settings.reflexo.coerceIn(0, 100)
        findViewById<CheckBox>(R.id.ajuste_nvg).isChecked = settings.nvg
        findViewById<CheckBox>(R.id.ajuste_contraste_alto).isChecked = settings.contrasteAlto
        findViewById<TextView>(R.id.ajuste_valor_brilho).text = "${settings.brilho}%"
        findViewById<TextView>(R.id.ajuste_valor_contraste).text = "${settings.contraste}%"
        findViewById<TextView>(R.id.ajuste_valor_saturacao).text = "${settings.saturacao}%"
        findViewById<TextView>(R.id.ajuste_valor_temperatura).text = when {
            settings.temperatura == 0 -> "Neutro"
            settings.temperatura > 0 -> "Quente +${settings.temperatura}"
            else -> "Frio ${settings.temperatura}"
        }
        findViewById<TextView>(R.id.ajuste_valor_reflexo).text = "${settings.reflexo}%"
    }

    /**
     * Returns a listener that maps progress to a value, stores it through set, refreshes the
     * label, persists and updates the filter.
     */
    private fun seekListener(set: (Int) -> Unit, min: Int, max: Int, label: (Int) -> String, updateLabel: (String) -> Unit) =
        object : android.widget.SeekBar.OnSeekBarChangeListener {
            // Reacts to both user and programmatic changes because the from-user flag u is never
            // checked.
            override fun onProgressChanged(s: android.widget.SeekBar?, p: Int, u: Boolean) {
                // Known bars map progress by a fixed offset; others scale it into [min, max]
                val value = when (s?.id) {
                    R.id.ajuste_brilho -> p + 50
                    R.id.ajuste_contraste -> p + 80
                    R.id.ajuste_saturacao -> p + 60
                    // Reverses the +100 shift used when binding, so progress 110 becomes 10, shown
                    // as "Quente +10".
                    R.id.ajuste_temperatura -> p - 100
                    R.id.ajuste_reflexo -> p
                    else -> min + ((p * (max - min)) / (s?.max ?: 100))
                }
                // Keeps the value inside the range passed for this bar even if the slider's own
                // maximum is larger.
                val clamped = value.coerceIn(min, max)
                set(clamped)
                updateLabel(label(clamped))
                // The qualified this is needed because a bare this here refers to the listener
                // object.
                AjusteCampoSettings.save(this@OperatorAjusteCampoActivity, settings)
                refreshAjusteCampoFilter()
            }
            override fun onStartTrackingTouch(s: android.widget.SeekBar?) {}
            override fun onStopTrackingTouch(s: android.widget.SeekBar?) {}
        }
}
