package com.lorrerel.app

import android.content.Context
import android.content.Intent
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

/**
 * Base para todas as telas: aplica o filtro de Ajuste de campo (cores/temperatura da tela)
 * a toda a UI da app, acrescenta o rodapé de copyright e permite pedir as permissões essenciais.
 */
open class HavokBaseActivity : AppCompatActivity() {

    protected fun requestHavokEssentialPermissions() {
        // Posted to the decor view so the request runs after the current frame. The screen may
        // have finished in between, hence the check.
        window.decorView.post {
            if (!isFinishing && !isDestroyed) {
                HavokRuntimePermissions.requestEssentialIfNeeded(this)
            }
        }
    }

    override fun setContentView(layoutResID: Int) {
        // Inflated without a parent, so the root's own layout_* attributes are ignored and
        // MATCH_PARENT is applied below. The cast throws if the layout root is not a ViewGroup.
        val content = layoutInflater.inflate(layoutResID, null) as ViewGroup
        val filterGroup = FilterViewGroup(this).apply {
            addView(content, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ))
            setSettings(AjusteCampoSettings.load(this@HavokBaseActivity))
        }
        // Added after the content so the footer is the last child and is drawn over it.
        anexarRodapeCopyright(filterGroup, content)
        super.setContentView(filterGroup)
    }

    override fun onResume() {
        super.onResume()
        // Child 0 is the FilterViewGroup set in setContentView(Int). Reloading here picks up
        // settings changed on another screen. Layouts set through other overloads have no wrapper
        // and are skipped.
        findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0)?.let { container ->
            if (container is FilterViewGroup) {
                container.setSettings(AjusteCampoSettings.load(this))
            }
        }
    }

    /**
     * Rodapé de copyright em todas as telas que usam [HavokBaseActivity],
     * adicionado como último filho do [wrapper] para ficar desenhado por cima do conteúdo.
     * Não é adicionado se o layout já tiver um rodapé com o mesmo id.
     */
    private fun anexarRodapeCopyright(wrapper: ViewGroup, content: ViewGroup) {
        if (content.findViewById<View?>(R.id.havok_footer_copyright) != null) return
        val tv = TextView(this).apply {
            id = R.id.havok_footer_copyright
            text = "\u00a9 2025 Havok Tactical System \u2014 Todos os direitos reservados."
            textSize = 11f
            setTextColor(ContextCompat.getColor(this@HavokBaseActivity, R.color.havok_text_muted))
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(12, 8, 12, 10)
            alpha = 0.95f
        }
        tv.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM
        )
        wrapper.addView(tv)
    }

    protected fun performLogout() {
        HavokBiometricSession.clearOnLogout(this)
        // The whole "havok" file is cleared, including the flag just written by clearOnLogout.
        getSharedPreferences("havok", MODE_PRIVATE).edit().clear().apply()
        startActivity(Intent(this, LoginActivity::class.java).apply {
            // CLEAR_TASK with NEW_TASK removes every screen in the task before LoginActivity starts.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        })
        finish()
    }
}
