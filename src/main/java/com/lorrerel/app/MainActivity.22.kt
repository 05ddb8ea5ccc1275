package com.lorrerel.app

import android.content.Intent
import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import androidx.appcompat.app.AppCompatActivity
import com.lorrerel.app.voice.HavokVoiceCommandId
import com.lorrerel.app.voice.HavokVoiceFabController
import com.lorrerel.app.voice.HavokVoiceHomeBinding
import com.lorrerel.app.voice.HavokVoiceHost
import com.lorrerel.app.voice.HavokVoiceMapTaticoBinding
import com.lorrerel.app.voice.HavokVoiceMissionFacet
import com.lorrerel.app.voice.HavokVoiceOperatorContextParser
import com.lorrerel.app.voice.HavokVoiceOperatorNarrator
import com.lorrerel.app.voice.HavokVoiceProfile
import com.lorrerel.app.voice.HavokVoiceScreen

class MainActivity : AppCompatActivity() {
    private var isGmMap = false
    private var isStaffMap = false
    // Enquanto falso, nenhum comando de voz do mapa fica habilitado.
    @Volatile
    internal var mapUiActive: Boolean = false

    internal var pendingVoiceMissionNarration: String? = null
    internal var voiceFabController: HavokVoiceFabController? = null
    private var voiceFocusedMissionKey: String? = null
    private var voiceFocusedOperatorKey: String? = null
    private var voiceMissionSpeechDeferred: Boolean = false

    private fun setupHavokVoiceCommand() {
        val host = object : HavokVoiceHost {
            override fun voiceScreen(): HavokVoiceScreen = havokVoiceScreenContext()

            override fun voiceFocusedMissionKey(): String? =
                activeVoiceMissionKey()


            override fun voiceProfile(): HavokVoiceProfile =
                HavokVoiceHomeBinding.profileFromPrefs(this@MainActivity)

            override fun isVoiceCommandEnabled(command: HavokVoiceCommandId): Boolean {
                // Checked before the command switch, so even GO_BACK and CLOSE_MAP report disabled
                // while this is false.
                if (!mapUiActive) return false
                // The first matching branch wins. The explicit cases above each "in" set take
                // precedence over that set's rule, and anything unmatched is decided by
                // HavokVoiceMapTaticoBinding.
                return when (command) {
                    HavokVoiceCommandId.GO_BACK -> true
                    HavokVoiceCommandId.CLOSE_MAP -> true

                    HavokVoiceCommandId.SEARCH_QUADRANT -> true
                    HavokVoiceCommandId.ACTIVATE_QUADRANTS,
                    HavokVoiceCommandId.QUADRANT_FILL_VIEWPORT,
                    HavokVoiceCommandId.QUADRANT_DISABLE_GRID -> true
                    HavokVoiceCommandId.LOCATE_OPERATORS_RADAR -> !isGmMap && !isStaffMap
                    HavokVoiceCommandId.SEARCH_OPERATOR_BY_NAME -> !isStaffMap

                    HavokVoiceCommandId.CLOSE_MISSION_POPUP -> true
                    HavokVoiceCommandId.QUADRANT_SPEAK_NAME -> true
                    in HavokVoiceOperatorContextParser.contextCommands ->
                        !isStaffMap
                    HavokVoiceCommandId.OPEN_MISSION_BY_NAME,
                    HavokVoiceCommandId.READ_MISSION_BY_NAME,
                    HavokVoiceCommandId.MISSION_GUIDANCE_BY_NAME ->
                        getJogoIdAtual() > 0

                    HavokVoiceCommandId.OPEN_INJURED_ALERT ->
                        getJogoIdAtual() > 0

                    HavokVoiceCommandId.ACTIVATE_INJURED_ALERT_REAL,
                    HavokVoiceCommandId.DEACTIVATE_INJURED_ALERT_REAL ->
                        getJogoIdAtual() > 0 && !isStaffMap

                    // Disabled only on a staff map that is not also a GM map. Execution below
                    // picks the GM action first for the same reason.
                    HavokVoiceCommandId.LOCATE_OPERATORS -> isGmMap || !isStaffMap

                    in HavokVoiceMissionFacet.contextCommands ->
                        getJogoIdAtual() > 0

                    else -> HavokVoiceMapTaticoBinding.isCommandEnabled(
                        this@MainActivity, command, isGmMap, isStaffMap
                    )
                }
            }

            override fun executeVoiceCommand(command: HavokVoiceCommandId, parameter: String?): Boolean =
                when (command) {
                    HavokVoiceCommandId.GO_BACK -> { voltarParaHome(); true }
                    HavokVoiceCommandId.CLOSE_MAP -> { voltarParaHome(); true }
                    HavokVoiceCommandId.CLOSE_MISSION_POPUP -> voiceCloseMissionPopup()
                    HavokVoiceCommandId.QUADRANT_SPEAK_NAME -> voiceQuadrantSpeakName()
                    HavokVoiceCommandId.OPERATOR_CONTEXT_DISTANCE ->
                        voiceAnswerActiveOperator(HavokVoiceOperatorNarrator.Facet.DISTANCE)
                    HavokVoiceCommandId.OPERATOR_CONTEXT_DIRECTION ->
                        voiceAnswerActiveOperator(HavokVoiceOperatorNarrator.Facet.DIRECTION)
                    HavokVoiceCommandId.OPERATOR_CONTEXT_DISTANCE_DIRECTION ->
                        voiceAnswerActiveOperator(HavokVoiceOperatorNarrator.Facet.DISTANCE_AND_DIRECTION)
                    HavokVoiceCommandId.OPERATOR_CONTEXT_NAME ->
                        voiceAnswerActiveOperator(HavokVoiceOperatorNarrator.Facet.NAME)
                    HavokVoiceCommandId.SEARCH_QUADRANT ->
                        if (!parameter.isNullOrBlank()) {
                            buscarQuadrantePorCodigoVoz(parameter)
                        } else {
                            false
                        }
                    HavokVoiceCommandId.ACTIVATE_QUADRANTS -> voiceActivateQuadrants()
                    HavokVoiceCommandId.QUADRANT_FILL_VIEWPORT -> voiceActivateQuadrants()
                    HavokVoiceCommandId.QUADRANT_DISABLE_GRID -> voiceCloseQuadrants()
                    HavokVoiceCommandId.LOCATE_OPERATORS_RADAR -> {
                        // Repeats the enable rule, so this returns false instead of running the
                        // radar on a GM or staff map.
                        if (!isGmMap && !isStaffMap) { operadorRadarExercitoBuscar(); true } else false
                    }
                    HavokVoiceCommandId.LOCATE_OPERATORS ->
                        if (isGmMap) {
                            localizarOperadores()
                            true
                        } else if (!isStaffMap) {
                            operadorRadarExercitoBuscar()
                            true
                        } else {
                            // Only a staff map that is not a GM map gets here.
                            HavokVoiceMapTaticoBinding.execute(
                                this@MainActivity, command, isGmMap, isStaffMap,
                            )
                        }
                    HavokVoiceCommandId.SEARCH_OPERATOR_BY_NAME ->
                        !parameter.isNullOrBlank() && voiceSearchOperatorByName(parameter)
                    HavokVoiceCommandId.OPEN_MISSION_BY_NAME ->
                        !parameter.isNullOrBlank() && voiceFocusMissionByName(parameter, withGuidance = false)
                    HavokVoiceCommandId.READ_MISSION_BY_NAME ->
                        !parameter.isNullOrBlank() && voiceFocusMissionByName(parameter, withGuidance = false, forTtsRead = true)
                    HavokVoiceCommandId.MISSION_GUIDANCE_BY_NAME ->
                        !parameter.isNullOrBlank() && voiceOpenMissionNavigation(parameter)
                    HavokVoiceCommandId.OPEN_INJURED_ALERT -> {
                        abrirPainelAlertaFerido(); true
                    }
                    HavokVoiceCommandId.ACTIVATE_INJURED_ALERT_REAL ->
                        alertaFeridoRealAtivarPorVoz()
                    HavokVoiceCommandId.DEACTIVATE_INJURED_ALERT_REAL -> {
                        alertaFeridoDesativar(); true
                    }
                    else -> {
                        val facet = HavokVoiceMissionFacet.fromCommandId(command)
                        if (facet != null) {
                            voiceAnswerActiveMission(facet)
                        } else {
                            HavokVoiceMapTaticoBinding.execute(
                                this@MainActivity, command, isGmMap, isStaffMap,
                            )
                        }
                    }
                }

            override fun voiceFocusedOperatorKey(): String? = activeVoiceOperatorKey()

            override fun voiceSpeakAfterExecute(command: HavokVoiceCommandId, parameter: String?): String? =
                when {
                    command in HavokVoiceOperatorContextParser.contextCommands ->
                        pendingVoiceMissionNarration
                    // Comandos identificados apenas pela posição no enum.
                    command.ordinal == 29 || command.ordinal == 128 || command.ordinal == 134 ->
                        pendingVoiceMissionNarration
                    command.ordinal == 129 -> getString(R.string.voice_feedback_map_closed)
                    command.ordinal == 124 -> pendingVoiceMissionNarration
                    HavokVoiceMissionFacet.fromCommandId(command) != null ->
                        pendingVoiceMissionNarration
                    // Reached only if none of the ordinal or facet branches above matched this
                    // command. A deferred read returns null so nothing is spoken after execution.
                    command == HavokVoiceCommandId.READ_MISSION_BY_NAME ->
                        if (voiceMissionSpeechDeferred) {
                            null
                        } else {
                            pendingVoiceMissionNarration
                        }
                    command == HavokVoiceCommandId.MISSION_GUIDANCE_BY_NAME -> getString(R.string.voice_feedback_mission_nav)
                    command == HavokVoiceCommandId.ACTIVATE_INJURED_ALERT_REAL ->
                        getString(R.string.voice_feedback_injured_real_countdown)
                    command == HavokVoiceCommandId.DEACTIVATE_INJURED_ALERT_REAL ->
                        getString(R.string.voice_feedback_injured_real_off)
                    else -> null
                }
        }
        voiceFabController = HavokVoiceFabController(this, host).also { it.attach(120) }
    }

    private fun havokVoiceScreenContext(): HavokVoiceScreen = when {
        // Staff is checked first, so a map flagged as both staff and GM is treated as staff.
        isStaffMap -> HavokVoiceScreen.MAP_TATICO_STAFF
        isGmMap -> HavokVoiceScreen.MAP_TATICO_GM
        else -> {
            // Any stored value other than "comando", including a missing key, gives the operator
            // screen.
            val tipo = getSharedPreferences("havok", MODE_PRIVATE).getString("tipo", "")
            if (tipo == "comando") HavokVoiceScreen.MAP_TATICO_COMANDO
            else HavokVoiceScreen.MAP_TATICO_OPERATOR
        }
    }

    
    private data class MapMarkerRotuloMeta(
        var rotulo: String,
        var lineColor: Int,
        var baseIcon: Drawable?
    )

    companion object {

        /**
         * Lê o cache do centro de um jogo.
         *
         * Retorna null se o cache pertencer a outro jogo ou se as coordenadas
         * gravadas forem inválidas.
         */
        fun lerCentroJogoCache(prefs: SharedPreferences, jogoId: Int): Triple<Double, Double, String>? {
            // Ids of 0 or below never match, which also keeps the getInt default of 0 from passing
            // as a cached id.
            if (jogoId <= 0) return null

            val idCache = prefs.getInt("jogo_centro_id", 0)

            // One slot is shared by all games, so a cache written for another game reads as
            // absent.
            if (idCache != jogoId) return null

            // NaN defaults mark missing keys. Values come back with Float precision: near 23
            // degrees the step is about 2e-6, so -23.5505199 returns as roughly -23.55052.
            val lat = prefs.getFloat("jogo_centro_lat", Float.NaN).toDouble()
            val lng = prefs.getFloat("jogo_centro_lng", Float.NaN).toDouble()

            if (lat.isNaN() || lng.isNaN()) return null
            // This rejects stored values outside valid latitude and longitude, which the writer
            // does not check.
            if (lat !in -90.0..90.0 || lng !in -180.0..180.0) return null

            // Null, empty or whitespace-only names all read back as "Jogo".
            val nome = prefs.getString("jogo_centro_nome", "")?.trim().orEmpty()
                .ifEmpty { "Jogo" }

            return Triple(lat, lng, nome)
        }

        /**
         * Grava o cache do centro do jogo.
         *
         * Ele carrega:
         *
         * - id do jogo;
         * - lat/lng do centro;
         * - nome exibido.
         */
        fun gravarCentroJogoCache(
            prefs: SharedPreferences,
            jogoId: Int,
            lat: Double,
            lng: Double,
            nome: String
        ) {
            if (jogoId <= 0) return
            // Only NaN is refused here. Out-of-range coordinates are stored but then read back as
            // null.
            if (lat.isNaN() || lng.isNaN()) return

            // apply() updates the in-memory values at once and writes to disk in the background.
            prefs.edit()
                .putInt("jogo_centro_id", jogoId)
                .putFloat("jogo_centro_lat", lat.toFloat())
                .putFloat("jogo_centro_lng", lng.toFloat())
                .putString("jogo_centro_nome", nome.ifEmpty { "Jogo" })
                .apply()
        }

        /**
         * Coloca no Intent os extras do centro do jogo a partir do cache.
         *
         * Se não houver cache válido, nenhum extra é adicionado.
         */
        fun putCentroJogoExtrasSeCache(intent: Intent, prefs: SharedPreferences, jogoId: Int) {
            // Without a valid cache for this jogoId no extras are added, so receivers must handle
            // all three being absent.
            val centro = lerCentroJogoCache(prefs, jogoId) ?: return

            intent.putExtra("extra_jogo_lat", centro.first)
            intent.putExtra("extra_jogo_lng", centro.second)
            intent.putExtra("extra_jogo_nome", centro.third)
        }
    }

}
