/*
 * Loads the props of the current game from the server, lists them, and on request runs a timed
 * Bluetooth LE scan that reports each matched prop back to the server as an event. onCreate reads
 * the game id from the shared preferences and, only when it is positive, wires the scan button and
 * starts carregarProps, whose background thread fills propsList and the on-screen list through
 * runOnUiThread. iniciarScan needs a non-empty propsList and granted permissions; it starts the
 * scanner and posts fimScan to stop it after fifteen seconds. scanCallback matches each
 * advertisement against propsList, debounces per identifier through lastSent and calls
 * registrarEvento, which posts the event on its own thread.
 */
package com.lorrerel.app

import android.Manifest
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap

import org.json.JSONArray
import org.json.JSONObject

/**
 * Tela de props / scan BLE.
 * Lista props do jogo (API listar_por_jogo_app), escaneia BLE e registra eventos (registrar_evento_app).
 */
class OperatorPropsActivity : HavokBaseActivity() {

    /**
     * Stays 0 when the preferences hold no game, in which case onCreate returns before the list is
     * loaded or the scan button gets a listener.
     */
    private var idJogo: Int = 0
    /**
     * Set by iniciarScan and cleared by pararScan, so a stop with nothing running does nothing.
     */
    private var scanner: BluetoothLeScanner? = null
    /**
     * Replaced on the UI thread after each load and read by iniciarScan and scanCallback; an empty
     * list blocks scanning.
     */
    private var propsList: List<PropItem> = emptyList()
    /**
     * Last report time per trimmed identifier; it is cleared at the start of every scan, so a new
     * scan can report a prop again at once.
     */
    private val lastSent = ConcurrentHashMap<String, Long>()
    /**
     * Longer than the 15-second scan, so within one scan run each identifier is reported at most
     * once.
     */
    private val debounceMs = 60_000L
    private val scanHandler = Handler(Looper.getMainLooper())
    /**
     * Posted by iniciarScan to end the scan after SCAN_DURATION_MS; onDestroy removes it so it
     * does not fire after the activity is gone.
     */
    private val fimScan = Runnable {
        pararScan()
        Toast.makeText(this@OperatorPropsActivity, "Busca encerrada.", Toast.LENGTH_SHORT).show()
    }

    /**
     * identificador is the value that scan results are matched against and sent to the server.
     */
    private data class PropItem(val id: Int, val identificador: String, val tipo: String, val nome: String)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_operator_props)
        findViewById<ImageButton>(R.id.operator_props_back).setOnClickListener { finish() }

        val prefs = getSharedPreferences("havok", MODE_PRIVATE)
        idJogo = prefs.getInt("jogo_id", 0)
        /**
         * Without a game the message replaces the list and the spinner is hidden, and the scan
         * button keeps no click listener.
         */
        if (idJogo <= 0) {
            findViewById<TextView>(R.id.operator_props_msg).setText("Você não está em um jogo. Entre no jogo primeiro.")
            findViewById<ProgressBar>(R.id.operator_props_loading).visibility = View.GONE
            return
        }

        findViewById<Button>(R.id.operator_props_btn_scan).setOnClickListener { iniciarScan() }
        carregarProps()
    }

    /**
     * Cancels the pending timeout before stopping the scan, so fimScan cannot run later and show
     * its toast on a destroyed screen.
     */
    override fun onDestroy() {
        scanHandler.removeCallbacks(fimScan)
        pararScan()
        super.onDestroy()
    }

    private fun carregarProps() {
        // Without a saved token this returns before any view is changed.
        val token = getSharedPreferences("havok", MODE_PRIVATE).getString("token", null) ?: return
        val loading = findViewById<ProgressBar>(R.id.operator_props_loading)
        val msgView = findViewById<TextView>(R.id.operator_props_msg)
        val lista = findViewById<LinearLayout>(R.id.operator_props_lista)
        val btnScan = findViewById<Button>(R.id.operator_props_btn_scan)
        loading.visibility = View.VISIBLE
        msgView.text = "Carregando..."
        msgView.visibility = View.VISIBLE
        lista.removeAllViews()

        // Network I/O is not allowed on the main thread, so the request runs on a plain thread and
        // every view update goes back through runOnUiThread.
        Thread {
            try {
                val body = JSONObject().put("token", token).put("id_jogo", idJogo)
                val baseUrl = ApiConfig.getBaseUrl(this@OperatorPropsActivity)
                val url = URL("$baseUrl/api/props/listar_por_jogo_app.php")
                val conn = url.openConnection() as HttpURLConnection
                val text = try {
                    conn.requestMethod = "POST"
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    conn.doOutput = true
                    OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
                    // A blank reply becomes "{}", which parses to an object without ok and is
                    // therefore shown as an error.
                    HavokHttp.readResponseBodyUtf8(conn).ifBlank { "{}" }
                } finally {
                    conn.disconnect()
                }
                val json = JSONObject(text.trim())
                // A reply without a props array is treated as an empty list.
                val arr = json.optJSONArray("props") ?: JSONArray()
                val list = mutableListOf<PropItem>()
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    // getInt throws when an entry has no numeric id, which sends the whole load to
                    // the connection-error branch; the other fields fall back to defaults.
                    list.add(PropItem(o.getInt("id"), o.optString("identificador", ""), o.optString("tipo", "checkpoint"), o.optString("nome", "")))
                }
                runOnUiThread {
                    loading.visibility = View.GONE
                    // Assigned before the ok check, but on failure the scan button is hidden, so
                    // the list cannot start a scan.
                    propsList = list
                    if (!json.optBoolean("ok", false)) {
                        msgView.visibility = View.VISIBLE
                        msgView.text = json.optString("erro", "Erro ao carregar.")
                        btnScan.visibility = View.GONE
                        return@runOnUiThread
                    }
                    if (list.isEmpty()) {
                        msgView.visibility = View.VISIBLE
                        msgView.text = "Nenhum prop cadastrado para este jogo. O GM deve cadastrar no painel."
                        btnScan.visibility = View.GONE
                        return@runOnUiThread
                    }
                    msgView.visibility = View.GONE
                    // Each prop becomes a two-line row: its name, or the identifier when the name
                    // is empty, above "ID: " and the identifier.
                    list.forEach { p ->
                        val item = LayoutInflater.from(this@OperatorPropsActivity).inflate(android.R.layout.simple_list_item_2, lista, false)
                        item.findViewById<TextView>(android.R.id.text1)?.text = p.nome.ifEmpty { p.identificador }
                        item.findViewById<TextView>(android.R.id.text2)?.text = "ID: ${p.identificador}"
                        lista.addView(item)
                    }
                    btnScan.visibility = View.VISIBLE
                }
            } catch (e: Exception) {
                runOnUiThread {
                    loading.visibility = View.GONE
                    msgView.visibility = View.VISIBLE
                    msgView.text = "Erro de conexão. Tente novamente."
                    btnScan.visibility = View.GONE
                }
            }
        }.start()
    }

    /**
     * From Android 12 scanning needs the two Bluetooth permissions; older versions need fine
     * location instead.
     */
    private fun temPermissoesBle(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * REQ_BLE ties this request to the check in onRequestPermissionsResult.
     */
    private fun pedirPermissoesBle() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT), REQ_BLE)
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQ_BLE)
        }
    }

    companion object {
        private const val REQ_BLE = 9001
        private const val SCAN_DURATION_MS = 15_000L
    }

    /**
     * Checks run in order: props loaded, permissions, Bluetooth service, adapter enabled, LE
     * scanner present; each failure returns before any scan starts.
     */
    private fun iniciarScan() {
        if (propsList.isEmpty()) return
        if (!temPermissoesBle()) {
            // The scan is retried from onRequestPermissionsResult once every permission is
            // granted.
            pedirPermissoesBle()
            return
        }
        val bluetoothManager = getSystemService(BLUETOOTH_SERVICE) as? BluetoothManager
        if (bluetoothManager == null) {
            Toast.makeText(this, "Bluetooth não disponível.", Toast.LENGTH_SHORT).show()
            return
        }
        val adapter = bluetoothManager.adapter
        if (adapter == null || !adapter.isEnabled) {
            Toast.makeText(this, "Ative o Bluetooth nas configurações.", Toast.LENGTH_SHORT).show()
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            return
        }
        scanner = adapter.bluetoothLeScanner
        if (scanner == null) {
            Toast.makeText(this, "BLE não suportado neste dispositivo.", Toast.LENGTH_SHORT).show()
            return
        }
        lastSent.clear()
        // An empty filter list passes every advertisement to scanCallback, which does the matching
        // itself.
        scanner?.startScan(emptyList(), ScanSettings.Builder().build(), scanCallback)
        Toast.makeText(this, "Buscando props BLE... Aproxime do beacon.", Toast.LENGTH_SHORT).show()
        // Removing before posting makes a second press restart the 15-second window instead of
        // keeping the first timer.
        scanHandler.removeCallbacks(fimScan)
        scanHandler.postDelayed(fimScan, SCAN_DURATION_MS)
    }

    /**
     * Errors from stopScan are swallowed and the scanner reference is then cleared.
     */
    private fun pararScan() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) return
            scanner?.stopScan(scanCallback)
        } catch (e: Exception) { /* ignore */ }
        scanner = null
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            result ?: return
            // Devices without a name give an empty string, so they can still match by address.
            val nameTrimmed = result.device.name?.trim().orEmpty()
            val address = result.device.address.orEmpty()
            for (prop in propsList) {
                val id = prop.identificador.trim()
                if (id.isEmpty()) continue
                // For identifier "B7", a device named "b7" or "Tag-B7-2" matches, and so does a
                // device whose address equals "B7" ignoring case.
                if (nameTrimmed.equals(id, ignoreCase = true) || address.equals(id, ignoreCase = true) || nameTrimmed.contains(id, ignoreCase = true)) {
                    val now = System.currentTimeMillis()
                    // A missing entry counts as 0, so the first match always passes; a match 5 000
                    // ms after the last report gives 5 000 < 60 000 and is skipped.
                    if (now - (lastSent[id] ?: 0L) >= debounceMs) {
                        lastSent[id] = now
                        registrarEvento(id)
                        // One advertisement reports at most one prop; a match still inside its
                        // window lets the loop go on to later props.
                        return
                    }
                }
            }
        }
        override fun onScanFailed(errorCode: Int) {
            runOnUiThread { Toast.makeText(this@OperatorPropsActivity, "Busca BLE falhou (código $errorCode).", Toast.LENGTH_SHORT).show() }
        }
    }

    /**
     * Sends an "atingido" event for the identifier on a background thread and reports the result
     * in a toast.
     */
    private fun registrarEvento(identificadorProp: String) {
        val token = getSharedPreferences("havok", MODE_PRIVATE).getString("token", null) ?: return
        Thread {
            try {
                val body = JSONObject()
                    .put("token", token)
                    .put("id_jogo", idJogo)
                    .put("identificador_prop", identificadorProp)
                    .put("tipo_evento", "atingido")
                val baseUrl = ApiConfig.getBaseUrl(this@OperatorPropsActivity)
                val url = URL("$baseUrl/api/props/registrar_evento_app.php")
                val conn = url.openConnection() as HttpURLConnection
                val text = try {
                    conn.requestMethod = "POST"
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    conn.doOutput = true
                    OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
                    HavokHttp.readResponseBodyUtf8(conn).ifBlank { "{}" }
                } finally {
                    conn.disconnect()
                }
                val json = JSONObject(text.trim())
                runOnUiThread {
                    // The server's erro text is shown when ok is false or missing, with a fixed
                    // text as fallback.
                    if (json.optBoolean("ok", false)) {
                        Toast.makeText(this@OperatorPropsActivity, "Prop registrado: $identificadorProp", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(this@OperatorPropsActivity, json.optString("erro", "Erro ao registrar."), Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                runOnUiThread { Toast.makeText(this@OperatorPropsActivity, "Erro de conexão.", Toast.LENGTH_SHORT).show() }
            }
        }.start()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only a full grant restarts the scan; an empty result, as from a cancelled request, shows
        // the message too.
        if (requestCode == REQ_BLE && grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) iniciarScan()
        else if (requestCode == REQ_BLE) Toast.makeText(this, "Permissão Bluetooth necessária para buscar props.", Toast.LENGTH_SHORT).show()
    }
}
