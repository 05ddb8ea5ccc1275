/*
 * Adds a floating mic button to the activity's content view and runs one voice round per tap. A
 * tap checks the enabled setting and the record-audio permission, waits 350 ms, starts
 * recognition, and routes the recognized texts through HavokVoiceCommandRouter. A matched command
 * either runs through the host or is held for a yes/no answer. The pending command and parameter
 * fields are shared by the recognition callback, the confirmation dialog and detach, and whichever
 * answer comes first clears them. attach must run before any tap, and detach undoes it: it cancels
 * a delayed start and releases the session and the speech engine.
 */
package com.lorrerel.app.voice

import android.os.Handler
import android.os.Looper
import android.speech.SpeechRecognizer
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.RadioButton
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.lorrerel.app.R

/**
 * FAB flutuante + SpeechRecognizer + TTS. Ligar em uma Activity com [attach].
 */
class HavokVoiceFabController(
    private val activity: AppCompatActivity,
    private val host: HavokVoiceHost,
) {
    /**
     * The button added by attach. Null means not attached, so a repeated attach does nothing.
     */
    private var fab: FloatingActionButton? = null
    /**
     * A command waiting for a yes/no answer. While this is set, the next recognition result is
     * read as that answer instead of as a new command.
     */
    private var pendingConfirm: HavokVoiceCommandId? = null
    /**
     * The parameter to run with pendingConfirm. It is always set and cleared together with it.
     */
    private var pendingParameter: String? = null

    private val session = HavokVoiceSession(activity)
    private val feedback = HavokVoiceFeedback(activity)
    /**
     * Uses the main looper, so the delayed listen start runs on the UI thread.
     */
    private val listenHandler = Handler(Looper.getMainLooper())
    /**
     * Kept so that a later tap or detach can cancel a start still waiting in the handler.
     */
    private var listenRunnable: Runnable? = null

    /**
     * Returns early if already attached, if voice is disabled in settings, or if there is no
     * content root. The dp value is scaled by density: 88 dp at density 2.0 gives a 176 px bottom
     * margin and 88 px on the other sides.
     */
    fun attach(bottomMarginDp: Int = 88) {
        if (fab != null) return
        if (!HavokVoiceSettings.isVoiceEnabled(activity)) return
        val root = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        val margin = (bottomMarginDp * activity.resources.displayMetrics.density).toInt()
        val btn = FloatingActionButton(activity).apply {
            id = View.generateViewId()
            contentDescription = activity.getString(R.string.voice_fab_content_description)
            setImageResource(R.drawable.havok_ic_voice_mic)
            setOnClickListener { onFabClicked() }
            // Returning true consumes the long press, so it does not also count as a click.
            setOnLongClickListener {
                showVoiceSettingsDialog()
                true
            }
        }
        val lp = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM or Gravity.END,
        )
        lp.setMargins(margin / 2, margin / 2, margin / 2, margin)
        btn.layoutParams = lp
        root.addView(btn)
        fab = btn
        // Starts the speech engine early, so the first reply can be spoken instead of falling back
        // to a toast.
        feedback.warmUp()
    }

    /**
     * Clears pending state and removes any queued start before destroying the session, so a
     * delayed Runnable cannot start listening on a released session.
     */
    fun detach() {
        pendingConfirm = null
        pendingParameter = null
        listenRunnable?.let { listenHandler.removeCallbacks(it) }
        listenRunnable = null
        (fab?.parent as? ViewGroup)?.removeView(fab)
        fab = null
        session.destroy()
        feedback.shutdown()
    }

    /**
     * Returns the helper's answer, so the caller can tell whether the request code belonged to
     * voice. On grant it starts listening at once, with no second tap needed.
     */
    fun onRequestPermissionsResult(requestCode: Int, grantResults: IntArray): Boolean {
        return HavokVoicePermissionHelper.onRequestPermissionsResult(
            requestCode = requestCode,
            grantResults = grantResults,
            onGranted = { startListeningFlow() },
            onDenied = { feedback.toastPermissionDenied() },
        )
    }

    fun speakCustom(text: String) {
        feedback.speakRaw(text)
    }

    /**
     * Checks the setting again at tap time, because the settings dialog can change it while the
     * button stays attached.
     */
    private fun onFabClicked() {
        if (!HavokVoiceSettings.isVoiceEnabled(activity)) {
            feedback.speakRaw(activity.getString(R.string.voice_settings_disabled_toast))
            return
        }
        if (!HavokVoicePermissionHelper.hasRecordAudio(activity)) {
            HavokVoicePermissionHelper.requestRecordAudio(activity)
            return
        }
        startListeningFlow()
    }

    /**
     * Acts as a toggle: a tap during listening only stops it. Otherwise it silences current speech
     * before the microphone opens, and replaces any earlier pending start with one scheduled 350
     * ms later.
     */
    private fun startListeningFlow() {
        if (session.isListening()) {
            session.stopListening()
            return
        }
        feedback.stopSpeaking()
        feedback.toastListeningHint()
        listenRunnable?.let { listenHandler.removeCallbacks(it) }
        listenRunnable = Runnable {
            // The activity may start finishing during the delay. In that case recognition is not
            // started.
            if (activity.isFinishing) return@Runnable
            session.startListening(
                onSuccess = { matches -> handleSpeech(matches) },
                onError = { code -> handleRecognitionError(code) },
            )
        }
        listenHandler.postDelayed(listenRunnable!!, 350L)
    }

    /**
     * NO_MATCH and SPEECH_TIMEOUT speak the same message. Client and busy errors show a long
     * toast, and unlisted codes show the generic short toast.
     */
    private fun handleRecognitionError(errorCode: Int) {
        when (errorCode) {
            SpeechRecognizer.ERROR_AUDIO -> feedback.toastRaw(activity.getString(R.string.voice_error_audio_busy))
            SpeechRecognizer.ERROR_NO_MATCH -> feedback.speak(R.string.voice_error_timeout)
            SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> feedback.speak(R.string.voice_error_timeout)
            SpeechRecognizer.ERROR_CLIENT,
            SpeechRecognizer.ERROR_RECOGNIZER_BUSY,
            -> feedback.toastRaw(activity.getString(R.string.voice_error_stt_unavailable))
            SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> feedback.toastPermissionDenied()
            else -> feedback.toastRecognitionFailed()
        }
    }

    /**
     * Only the first match is checked as a yes/no answer, but all matches are passed to the
     * router.
     */
    private fun handleSpeech(matches: List<String>) {
        val spoken = matches.firstOrNull().orEmpty()
        // Pending state is cleared before the answer is checked, so any reply ends the
        // confirmation, even an empty one or one that is not understood.
        val cmdPending = pendingConfirm
        if (cmdPending != null) {
            val param = pendingParameter
            pendingConfirm = null
            pendingParameter = null
            if (isConfirmYes(spoken)) {
                dispatchExecute(cmdPending, param)
            } else {
                feedback.speak(R.string.voice_feedback_cancelled)
            }
            return
        }

        // The router sees the current screen and profile from the host. A block comes back as
        // NotAllowed and has its own message.
        when (val result = HavokVoiceCommandRouter.resolveFromTexts(matches, host.voiceScreen(), host.voiceProfile(), host)) {
            is HavokVoiceResolveResult.Matched -> {
                if (result.needsConfirmation) {
                    pendingConfirm = result.command
                    pendingParameter = result.parameter
                    showConfirmDialog(result.command, result.parameter)
                } else {
                    dispatchExecute(result.command, result.parameter)
                }
            }
            HavokVoiceResolveResult.Unknown -> feedback.toastUnknown()
            is HavokVoiceResolveResult.NotAllowed -> feedback.toastForBlockReason(result.reason)
        }
    }

    /**
     * The dialog is a second way to answer besides speaking. Each button clears the pending state,
     * and back/outside cancel only clears it without any spoken reply. The prompt is spoken after
     * the dialog is shown.
     */
    private fun showConfirmDialog(command: HavokVoiceCommandId, parameter: String?) {
        AlertDialog.Builder(activity)
            .setTitle(R.string.voice_confirm_title)
            .setMessage(R.string.voice_confirm_message)
            .setCancelable(true)
            .setPositiveButton(R.string.voice_confirm_yes) { _, _ ->
                pendingConfirm = null
                pendingParameter = null
                dispatchExecute(command, parameter)
            }
            .setNegativeButton(R.string.voice_confirm_no) { _, _ ->
                pendingConfirm = null
                pendingParameter = null
                feedback.speak(R.string.voice_feedback_cancelled)
            }
            .setOnCancelListener {
                pendingConfirm = null
                pendingParameter = null
            }
            .show()
        feedback.speak(R.string.voice_feedback_confirm)
    }

    /**
     * Anything other than a stored "pt-PT" preselects pt-BR, and anything other than "assistant"
     * preselects the female voice.
     */
    private fun showVoiceSettingsDialog() {
        val view = activity.layoutInflater.inflate(R.layout.dialog_havok_voice_settings, null)
        val enabled = view.findViewById<CheckBox>(R.id.voice_settings_enabled)
        val ptBr = view.findViewById<RadioButton>(R.id.voice_settings_lang_pt_br)
        val ptPt = view.findViewById<RadioButton>(R.id.voice_settings_lang_pt_pt)
        val ttsFemale = view.findViewById<RadioButton>(R.id.voice_settings_tts_female)
        val ttsAssistant = view.findViewById<RadioButton>(R.id.voice_settings_tts_assistant)

        enabled.isChecked = HavokVoiceSettings.isVoiceEnabled(activity)
        if (HavokVoiceSettings.getLanguageTag(activity) == "pt-PT") {
            ptPt.isChecked = true
        } else {
            ptBr.isChecked = true
        }
        if (HavokVoiceSettings.getTtsStyle(activity) == "assistant") {
            ttsAssistant.isChecked = true
        } else {
            ttsFemale.isChecked = true
        }

        AlertDialog.Builder(activity)
            .setTitle(R.string.voice_settings_title)
            .setView(view)
            .setPositiveButton(R.string.voice_settings_save) { _, _ ->
                HavokVoiceSettings.setVoiceEnabled(activity, enabled.isChecked)
                val lang = if (ptPt.isChecked) "pt-PT" else "pt-BR"
                HavokVoiceSettings.setLanguageTag(activity, lang)
                val style = if (ttsAssistant.isChecked) "assistant" else "female"
                HavokVoiceSettings.setTtsStyle(activity, style)
                // warmUp returns early while an engine exists. So shutdown must come first for a
                // fresh engine to pick up the new language and style.
                feedback.shutdown()
                feedback.warmUp()
                if (!enabled.isChecked) {
                    fab?.visibility = View.GONE
                } else {
                    fab?.visibility = View.VISIBLE
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Normalizes the text, then accepts an exact "sim", "confirmar" or "confirmo", or anything
     * starting with "sim ". For example, "sim pode" is accepted, while "simples" is not, since it
     * neither equals "sim" nor starts with "sim ".
     */
    private fun isConfirmYes(spoken: String): Boolean {
        val n = HavokVoiceTextNormalizer.normalize(spoken)
        return n == "sim" || n == "confirmar" || n == "confirmo" || n.startsWith("sim ")
    }

    /**
     * On success, a non-blank text from the host is spoken in place of the per-command message.
     * When the host returns false, a toast is shown and nothing is spoken.
     */
    private fun dispatchExecute(command: HavokVoiceCommandId, parameter: String?) {
        val ok = host.executeVoiceCommand(command, parameter)
        if (ok) {
            val custom = host.voiceSpeakAfterExecute(command, parameter)
            if (!custom.isNullOrBlank()) {
                feedback.speakRaw(custom)
            } else {
                feedback.speak(feedbackResFor(command))
            }
        } else {
            feedback.toastHostFailed()
        }
    }

    /**
     * ACTIVATE_QUADRANTS and QUADRANT_FILL_VIEWPORT share one message. Every command not listed
     * resolves to voice_feedback_ok.
     */
    @StringRes
    private fun feedbackResFor(command: HavokVoiceCommandId): Int = when (command) {
        HavokVoiceCommandId.OPEN_MAP -> R.string.voice_feedback_open_map
        HavokVoiceCommandId.OPEN_MISSIONS -> R.string.voice_feedback_open_missions
        HavokVoiceCommandId.OPEN_CHAT -> R.string.voice_feedback_open_chat
        HavokVoiceCommandId.OPEN_ORDERS -> R.string.voice_feedback_open_orders
        HavokVoiceCommandId.OPEN_NOTIFICATIONS -> R.string.voice_feedback_open_notifications
        HavokVoiceCommandId.LOCATE_OPERATORS -> R.string.voice_feedback_locate_operators
        HavokVoiceCommandId.LOCATE_MY_POSITION -> R.string.voice_feedback_my_location
        HavokVoiceCommandId.CENTER_ON_GAME -> R.string.voice_feedback_center_game
        HavokVoiceCommandId.TOGGLE_LAYERS -> R.string.voice_feedback_layers
        HavokVoiceCommandId.SEARCH_QUADRANT -> R.string.voice_feedback_quadrant
        HavokVoiceCommandId.ACTIVATE_QUADRANTS,
        HavokVoiceCommandId.QUADRANT_FILL_VIEWPORT,
        -> R.string.voice_feedback_quadrants_on
        HavokVoiceCommandId.OPEN_MISSION_BY_NAME -> R.string.voice_feedback_mission_open
        HavokVoiceCommandId.READ_MISSION_BY_NAME -> R.string.voice_feedback_mission_read
        HavokVoiceCommandId.OPEN_INJURED_ALERT -> R.string.voice_feedback_injured_alert
        HavokVoiceCommandId.ACTIVATE_INJURED_ALERT_REAL -> R.string.voice_feedback_injured_real_countdown
        HavokVoiceCommandId.DEACTIVATE_INJURED_ALERT_REAL -> R.string.voice_feedback_injured_real_off
        HavokVoiceCommandId.MISSION_GUIDANCE_BY_NAME -> R.string.voice_feedback_mission_nav
        HavokVoiceCommandId.SEARCH_OPERATOR_BY_NAME -> R.string.voice_feedback_operator_located
        else ->
            if (command in HavokVoiceMissionFacet.contextCommands) R.string.voice_feedback_ok
            else R.string.voice_feedback_ok
    }
}
