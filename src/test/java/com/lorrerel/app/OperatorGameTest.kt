/*
 * Covers operator screens that need a second party in the same game: a commander sending orders, a
 * GM inviting to command, and props reported by a BLE scan. State is built through the same API
 * calls the app uses (register, join, invite, accept), and each screen is opened from the home
 * button's intent. Server effects are then checked in the `stub`'s records.
 */
package com.lorrerel.app

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The operator screens that need others in the game: command orders, command invitation, props. */
@RunWith(RobolectricTestRunner::class)
class OperatorGameTest : OperatorTestSupport() {

    /**
     * Reads the user id from a fresh login response, since the invitation endpoint addresses
     * operators by id.
     */
    private fun uid(email: String) =
        post("/api/auth/login_app.php", JSONObject().put("email", email).put("senha", senha)).getInt("usuario_id")

    /** A second operator invited by the GM as command of the game, accepted: its token. */
    private fun comando(j: Int): String {
        // Registers and completes the second account; its token is what sends orders as the
        // commander.
        val t = operador("cmd@teste.com")
        val convite = gm("/api/gm/convite_comando_criar_app.php", JSONObject().put("id_jogo", j).put("id_operador", uid("cmd@teste.com")).put("papel", "comando"))
        // The token goes in the body here; `check` stops the test right away if acceptance is
        // refused.
        check(post("/api/operador/convite_comando_aceitar.php", JSONObject().put("token", t).put("id_convite", convite.getInt("id"))).optBoolean("ok"))
        return t
    }

    @Test
    fun ordersAreReadConfirmedAndNewOnesArriveByThePoll() {
        val t = operador("op@teste.com")
        val j = jogo("Alfa")
        membro(t, j)
        stub.setPaid("op@teste.com", true)
        val cmd = comando(j)
        // The first order exists before the screen opens, so the initial load lists exactly one.
        post("/api/ordens/criar_app.php", JSONObject().put("token", cmd).put("id_jogo", j).put("texto", "Avançar"))
        val a = open(abre(home("op@teste.com"), R.id.operator_btn_ordens))
        val lista = a.findViewById<LinearLayout>(R.id.operator_ordens_lista)
        waitFor { lista.childCount == 1 }
        lista.getChildAt(0).findViewById<View>(R.id.item_op_ordem_confirmar).performClick()
        waitFor { toast() == "Ordem confirmada." }
        // After confirming, the confirm button is hidden while the row stays in the list.
        waitFor { lista.childCount == 1 && lista.getChildAt(0).findViewById<View>(R.id.item_op_ordem_confirmar).visibility == View.GONE }
        assertEquals(View.GONE, lista.getChildAt(0).findViewById<View>(R.id.item_op_ordem_lida).visibility)
        post("/api/ordens/criar_app.php", JSONObject().put("token", cmd).put("id_jogo", j).put("texto", "Recuar").put("tipo_ordem_rapida", "recuar"))
        // The second order is created after the screen opened, so only a poll can bring it; 12 s
        // of looper time lets that poll run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12))
        waitFor { toast() == "Nova ordem tática: recuar" }
        waitFor { lista.childCount == 2 }
        // The newer order is at index 0, and its text shows its quick-order type on a second line.
        assertEquals("Recuar\nTipo: recuar", lista.getChildAt(0).findViewById<TextView>(R.id.item_op_ordem_texto).text.toString())
    }

    @Test
    fun commandInvitationAcceptedOpensTheCommandHome() {
        operador("op@teste.com")
        val j = jogo("Alfa")
        gm("/api/gm/convite_comando_criar_app.php", JSONObject().put("id_jogo", j).put("id_operador", uid("op@teste.com")).put("papel", "comando"))
        val a = open(abre(home("op@teste.com"), R.id.operator_btn_notificacoes))
        val cards = a.findViewById<LinearLayout>(R.id.notif_taticas_container)
        waitFor { cards.childCount == 1 }
        cards.getChildAt(0).findViewById<View>(R.id.convite_aceitar).performClick()
        // Accepting starts the command home and writes "comando" and the game id into the "havok"
        // preferences.
        assertEquals(ComandoHomeActivity::class.java.name, nextStarted().component!!.className)
        val prefs = app.getSharedPreferences("havok", Context.MODE_PRIVATE)
        assertEquals("comando", prefs.getString("tipo", null))
        assertEquals(j, prefs.getInt("jogo_id", 0))
        // The accepted invitation stays listed; its button enters the command game in context again.
        val again = launch(OperatorNotificacoesActivity::class.java)
        val c2 = again.findViewById<LinearLayout>(R.id.notif_taticas_container)
        waitFor { c2.childCount == 2 }
        c2.getChildAt(0).findViewById<View>(R.id.convite_aceitar).performClick()
        assertEquals(ComandoHomeActivity::class.java.name, nextStarted().component!!.className)
    }

    @Test
    fun propsSeenByTheBleScanAreReportedAsHit() {
        val t = operador("op@teste.com")
        val j = jogo("Alfa")
        membro(t, j)
        stub.setPaid("op@teste.com", true)
        // The seeded prop's identifier is the MAC address the scan result below reports.
        stub.seed(j, "props", JSONObject().put("identificador", "AA:BB:CC:DD:EE:01").put("nome", "Bandeira").put("tipo", "checkpoint"))
        shadowOf(app as Application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        // Scanning requires a granted BLUETOOTH_SCAN and an enabled adapter, both set before the
        // screen opens.
        shadowOf(adapter).setEnabled(true)
        val a = open(abre(home("op@teste.com"), R.id.operator_btn_props))
        val lista = a.findViewById<LinearLayout>(R.id.operator_props_lista)
        waitFor { lista.childCount == 1 }
        a.findViewById<View>(R.id.operator_props_btn_scan).performClick()
        // The scan button registered exactly one callback; feeding it a result for the seeded
        // address stands in for the radio.
        val callback = shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single()
        @Suppress("DEPRECATION")
        callback.onScanResult(0, ScanResult(adapter.getRemoteDevice("AA:BB:CC:DD:EE:01"), null, -60, 0L))
        waitFor { toast() == "Prop registrado: AA:BB:CC:DD:EE:01" }
        // A matched device is stored as an "atingido" event.
        assertEquals("atingido", stub.records(j, "props_eventos").getJSONObject(0).getString("tipo_evento"))
    }
}
