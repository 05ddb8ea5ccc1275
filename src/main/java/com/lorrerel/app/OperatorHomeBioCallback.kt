/*
 * Reports the result of turning on biometrics: success is confirmed with a toast, while failure
 * restores the checkbox and its listener before showing the error.
 */
package com.lorrerel.app

import android.widget.CheckBox
import android.widget.Toast

/** Resultado do activar biometria — regressa à thread principal. */
class OperatorHomeBioCallback(
    private val activity: OperatorHomeActivity,
    private val bioCheck: CheckBox,
) : Function2<Boolean, String?, Unit> {

    /**
     * Implementing Function2 lets an instance be passed wherever a (Boolean, String?) -> Unit
     * callback is expected.
     */
    override fun invoke(ok: Boolean, erro: String?) {
        activity.runOnUiThread {
            if (ok) {
                Toast.makeText(
                    activity,
                    activity.getString(R.string.operador_home_bio_enabled),
                    Toast.LENGTH_SHORT,
                ).show()
            } else {
                // The box is reset to the stored preference and then setupBioListener is called
                // again; a null erro falls back to the generic failure text.
                applyBioCheckedFromPrefs(activity, bioCheck)
                setupBioListener(bioCheck, activity)
                Toast.makeText(
                    activity,
                    erro ?: activity.getString(R.string.operador_home_bio_fail),
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
    }
}
