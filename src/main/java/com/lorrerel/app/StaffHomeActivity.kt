/*
 * Staff landing screen. It reads the jogo_id and staff_id saved at staff entry and shows them in a
 * summary. Its slide-out menu is cut down to home, tactical map, support and logout. The map opens
 * MainActivity with the extra_staff_map flag. A voice FAB controller is attached after the
 * essential permissions are requested. Permission results are forwarded to it, and it is detached
 * in onDestroy.
 */
package com.lorrerel.app

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.lorrerel.app.voice.HavokVoiceFabController
import com.lorrerel.app.voice.HavokVoiceHomeBinding

class StaffHomeActivity : HavokBaseActivity() {

    private var voiceFab: HavokVoiceFabController? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_staff_home)

        val prefs    = getSharedPreferences("havok", MODE_PRIVATE)
        // 0 is the default when nothing was saved, and every text below treats it as no game in
        // context.
        val jogoId   = prefs.getInt("jogo_id", 0)
        val staffId  = prefs.getInt("staff_id", 0)

        val logo          = findViewById<ImageView>(R.id.staff_logo)
        val resumoNome    = findViewById<TextView>(R.id.staff_resumo_nome)
        val resumoFuncao  = findViewById<TextView>(R.id.staff_resumo_funcao)
        val resumoStatus  = findViewById<TextView>(R.id.staff_resumo_status)
        val accessMsg     = findViewById<TextView>(R.id.staff_acesso_jogo_msg)

        LogoLoader.load(this, logo)

        // jogoId 12 shows "#12"; 0 shows a dash.
        resumoNome.text  = "Jogo em contexto: ${if (jogoId > 0) "#$jogoId" else "—"}"
        resumoFuncao.text = "Staff ID: ${if (staffId > 0) "#$staffId" else "—"}"
        resumoStatus.text = if (jogoId > 0)
            "Mapa tático disponível (só leitura)."
        else
            "Sem jogo em contexto — refaça a entrada pelo link do GM."

        accessMsg.text = if (jogoId > 0)
            "Sessão staff ativa para o jogo #$jogoId. Abra MAPA TÁTICO no menu para o mesmo fluxo da web."
        else
            "Nenhum jogo em contexto. Use o QR ou link enviado pelo GM (staff/entrar)."

        // Esconde botões sem uso no modo staff
        listOf(
            R.id.staff_btn_perfil,
            R.id.staff_btn_ajuste_campo,
            R.id.staff_btn_status,
            R.id.staff_btn_entrar_jogo,
            R.id.staff_btn_convocacao,
            R.id.staff_btn_missoes,
            R.id.staff_btn_chat,
            R.id.staff_btn_notificacoes
        ).forEach { id -> findViewById<View>(id).visibility = View.GONE }

        val menuPanel  = findViewById<View>(R.id.staff_menu_panel)
        val menuToggle = findViewById<ImageButton>(R.id.staff_menu_toggle)
        // Outline shadow colours need API 29; older devices keep the default shadow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val ambientShadow = ContextCompat.getColor(this, R.color.havok_accent)
            menuToggle.outlineAmbientShadowColor = ambientShadow
            menuToggle.outlineSpotShadowColor = ambientShadow
        }
        menuToggle.setOnTouchListener { v, event ->
            when (event.action) {
                // Pressing drops the elevation to 1 px. Release or cancel restores 4 dp in pixels,
                // for example 11 px at density 2.75.
                MotionEvent.ACTION_DOWN -> v.elevation = 1f
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL -> v.elevation = 4f * resources.displayMetrics.density
            }
            // Returning false leaves the event unconsumed, so the click listener below still
            // fires.
            false
        }
        menuToggle.setOnClickListener {
            // Only VISIBLE hides the menu; GONE or INVISIBLE both make it VISIBLE.
            menuPanel.visibility = if (menuPanel.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
        findViewById<View>(R.id.staff_btn_inicio).setOnClickListener {
            // This screen is already home, so the button only closes the menu.
            menuPanel.visibility = View.GONE
        }
        findViewById<View>(R.id.staff_btn_mapa).setOnClickListener {
            menuPanel.visibility = View.GONE
            // This activity is not finished, so Back from the map returns here.
            startActivity(
                Intent(this, MainActivity::class.java)
                    .putExtra("extra_staff_map", true)
            )
        }
        findViewById<View>(R.id.staff_btn_suporte).setOnClickListener {
            menuPanel.visibility = View.GONE
            startActivity(Intent(this, OperatorSuporteActivity::class.java))
        }
        // Logout is delegated to performLogout from the base activity.
        findViewById<View>(R.id.staff_btn_sair).setOnClickListener { performLogout() }

        HavokAppUpdateHelper.verificarEMostrarSeNecessario(this)

        requestHavokEssentialPermissions()
        // The controller is kept in a field so onDestroy can detach it and permission results can
        // reach it.
        voiceFab = HavokVoiceHomeBinding.attachFab(
            this,
            HavokVoiceHomeBinding.staffHomeHost(this)
        )
    }

    override fun onDestroy() {
        voiceFab?.detach()
        // Clearing the field makes any later permission callback a no-op through the null check.
        voiceFab = null
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the request code and grant results are passed on. Nothing is passed once the
        // controller has been cleared.
        voiceFab?.onRequestPermissionsResult(requestCode, grantResults)
    }
}
