/*
 * Runs passkey sign-in and passkey registration against an HTTP JSON backend, using the Android
 * Credential Manager for the device side. Each flow first posts to an options endpoint and passes
 * the returned public-key options JSON to the Credential Manager. It then posts the
 * authenticator's response, together with the server's desafio_id, to a matching verify endpoint.
 * postJson reports network failures, redirects and empty bodies as JSON objects with ok=false and
 * an erro code. The mapping helpers turn these into LoginResult error strings or user-facing
 * registration messages. HTTP calls run on Dispatchers.IO, while the credential prompts run in the
 * caller's context with the given activity.
 */
package com.lorrerel.app

import android.content.Context
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.GetCredentialException
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Chaves de acesso (WebAuthn) no Android usando [androidx.credentials.CredentialManager].
 */
object PasskeyWebAuthnHelper {

    private const val TAG = "PasskeyWebAuthn"

    fun baseUrl(ctx: Context): String =
        ApiConfig.getBaseUrl(ctx).trimEnd('/')

    /** Lê o corpo independentemente do código HTTP. */
    private fun readHttpResponseText(conn: HttpURLConnection): String {
        // Reading responseCode completes the request, and the code decides where the body is read
        // from: 2xx uses inputStream and any other code uses errorStream.
        val code = conn.responseCode
        // If opening the chosen stream throws, the error stream is used instead; that stream may
        // be null, which readFrom turns into an empty string.
        val stream = try {
            if (code in 200..299) conn.inputStream else conn.errorStream
        } catch (_: Exception) {
            conn.errorStream
        }
        val fromPrimary = readFrom(stream)
        // Corpo vazio num 2xx: tenta o fluxo de erro.
        if (fromPrimary.isBlank() && code in 200..299) {
            return readFrom(conn.errorStream)
        }
        return fromPrimary
    }

    /**
     * Copies the stream in 8192-byte chunks and decodes the whole buffer as UTF-8 only at the end,
     * so multibyte characters split across chunks still decode correctly. Both streams are closed
     * by use.
     */
    private fun readFrom(stream: InputStream?): String {
        if (stream == null) return ""
        return stream.buffered().use { bin ->
            ByteArrayOutputStream().use { bos ->
                val buf = ByteArray(8192)
                while (true) {
                    val n = bin.read(buf)
                    if (n == -1) break
                    bos.write(buf, 0, n)
                }
                bos.toString(Charsets.UTF_8.name())
            }
        }
    }

    /**
     * Posts body as UTF-8 JSON and returns the parsed reply instead of throwing. A 3xx gives
     * erro=HTTP_REDIRECT with http and location. A 204 or blank body gives RESPOSTA_VAZIA with
     * http. Any exception, including a timeout or a non-JSON body, gives erro=REDE with no http
     * field. A non-2xx reply with a JSON body is returned as parsed.
     */
    fun postJson(baseUrl: String, path: String, body: JSONObject): JSONObject {
        val url = URL(baseUrl.trimEnd('/') + path)
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        conn.setRequestProperty("Accept", "application/json")
        // Requesting identity encoding keeps the body uncompressed, so it can be decoded directly
        // as text.
        conn.setRequestProperty("Accept-Encoding", "identity")
        conn.setRequestProperty("User-Agent", "LorreRel-Android/1")
        conn.doOutput = true
        // These are 15-second connect and read limits; exceeding either throws and ends in the
        // REDE branch.
        conn.connectTimeout = 15000
        conn.readTimeout = 15000
        // Redirects are not followed, so a 3xx reaches the caller with its Location and the POST
        // is not re-sent to another URL.
        conn.instanceFollowRedirects = false
        return try {
            // The body must be written before responseCode is read; closing the writer flushes it.
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(body.toString()) }
            val code = conn.responseCode
            if (code in 300..399) {
                val loc = conn.getHeaderField("Location").orEmpty()
                return JSONObject()
                    .put("ok", false)
                    .put("erro", "HTTP_REDIRECT")
                    .put("http", code)
                    .put("location", loc)
            }
            if (code == 204) {
                return JSONObject()
                    .put("ok", false)
                    .put("erro", "RESPOSTA_VAZIA")
                    .put("http", code)
            }
            val text = readHttpResponseText(conn)
            if (text.isBlank()) {
                Log.w(TAG, "postJson empty body path=$path http=$code")
                return JSONObject()
                    .put("ok", false)
                    .put("erro", "RESPOSTA_VAZIA")
                    .put("http", code)
            }
            // A body that is not JSON, such as an HTML error page, throws here and is reported as
            // REDE below.
            JSONObject(text)
        } catch (e: Exception) {
            Log.e(TAG, "postJson: $path", e)
            JSONObject().put("ok", false).put("erro", "REDE")
        } finally {
            // Runs on every path, including the early returns inside the try.
            conn.disconnect()
        }
    }

    /**
     * Every failure yields ok=false, an error code string, an empty token, id 0, no jogos and tipo
     * "operador"; only parseLoginVerifyJson can return success.
     */
    suspend fun loginWithPasskey(
        activity: ComponentActivity,
        credentialManager: CredentialManager,
        baseUrl: String,
        email: String,
        tipoAcesso: String
    ): LoginResult {
        // A blank email returns before any network call is made.
        val em = email.trim()
        if (em.isEmpty()) {
            return LoginResult(false, "EMAIL_VAZIO", "", 0, emptyList(), "operador")
        }
        val opts = withContext(Dispatchers.IO) {
            postJson(baseUrl, "/api/auth/webauthn_login_options.php", JSONObject().put("email", em))
        }
        // A reply without an ok field counts as a failure.
        if (!opts.optBoolean("ok", false)) {
            return loginResultFromOptsErro(opts)
        }
        // These lines sit outside the try, so a missing desafio_id or options object throws
        // JSONException to the caller instead of becoming a LoginResult.
        val desafioId = opts.getString("desafio_id")
        val reqJson = opts.getJSONObject("publicKeyCredentialRequestOptions").toString()
        val option = GetPublicKeyCredentialOption(reqJson)
        val request = GetCredentialRequest(listOf(option))
        return try {
            // Suspends while the system passkey prompt is shown, using the activity as its UI
            // context.
            val cred = credentialManager.getCredential(activity, request).credential
            if (cred !is PublicKeyCredential) {
                LoginResult(false, "PASSKEY_RESPOSTA_INVALIDA", "", 0, emptyList(), "operador")
            } else {
                // The response string is re-parsed so it nests as a JSON object inside the verify
                // body rather than as an escaped string.
                val credJson = JSONObject(cred.authenticationResponseJson)
                val verify = withContext(Dispatchers.IO) {
                    val body = JSONObject()
                        .put("desafio_id", desafioId)
                        .put("credential", credJson)
                        .put("tipo_acesso", tipoAcesso)
                    postJson(baseUrl, "/api/auth/webauthn_login_verify.php", body)
                }
                parseLoginVerifyJson(verify)
            }
        } catch (e: GetCredentialException) {
            Log.w(TAG, "getCredential", e)
            // A null or blank exception message becomes PASSKEY_CANCELADA.
            LoginResult(false, e.message?.takeIf { it.isNotBlank() } ?: "PASSKEY_CANCELADA", "", 0, emptyList(), "operador")
        } catch (e: Exception) {
            Log.e(TAG, "loginWithPasskey", e)
            // Exceptions here include JSON errors from parseLoginVerifyJson, such as a missing
            // token, which then surface as the exception message.
            LoginResult(false, e.message ?: "ERRO_PASSKEY", "", 0, emptyList(), "operador")
        }
    }

    /**
     * Returns (true, "") on success or (false, message), where message is user-facing text. The
     * options request carries both email and senha.
     */
    suspend fun registerPasskey(
        activity: ComponentActivity,
        credentialManager: CredentialManager,
        baseUrl: String,
        email: String,
        senha: String
    ): Pair<Boolean, String> {
        val optsBody = JSONObject()
            .put("email", email.trim())
            .put("senha", senha)
        val opts = withContext(Dispatchers.IO) {
            postJson(baseUrl, "/api/auth/webauthn_register_options.php", optsBody)
        }
        if (!opts.optBoolean("ok", false)) {
            return false to mensagemRegistoErroDeOpts(opts)
        }
        // Like in login, these reads are outside the try, so malformed options propagate as
        // JSONException.
        val desafioId = opts.getString("desafio_id")
        val createJson = opts.getJSONObject("publicKeyCredentialCreationOptions").toString()
        val createRequest = CreatePublicKeyCredentialRequest(createJson)
        return try {
            val response = credentialManager.createCredential(activity, createRequest)
            // This return inside the try exits the function directly.
            if (response !is CreatePublicKeyCredentialResponse) {
                return false to "Resposta de registo inesperada."
            }
            val credJson = JSONObject(response.registrationResponseJson)
            val verify = withContext(Dispatchers.IO) {
                val body = JSONObject()
                    .put("desafio_id", desafioId)
                    .put("credential", credJson)
                postJson(baseUrl, "/api/auth/webauthn_register_verify.php", body)
            }
            // A failed verify reply is mapped with the same helper as a failed options reply.
            if (verify.optBoolean("ok", false)) true to ""
            else false to mensagemRegistoErroDeOpts(verify)
        } catch (e: CreateCredentialException) {
            Log.w(TAG, "createCredential", e)
            false to (e.message ?: "Registo de passkey cancelado ou falhou.")
        } catch (e: Exception) {
            Log.e(TAG, "registerPasskey", e)
            false to (e.message ?: "Erro ao registar passkey.")
        }
    }

    /**
     * Handles the codes that postJson itself produces, using its http field, and passes every
     * other code to mensagemRegistoErro. For example, {erro:"RESPOSTA_VAZIA", http:500} yields the
     * message that cites HTTP 500, while a missing http falls back to the generic empty-reply
     * text.
     */
    private fun mensagemRegistoErroDeOpts(json: JSONObject): String {
        val erro = json.optString("erro", "")
        val http = json.optInt("http", 0)
        if (erro == "HTTP_REDIRECT") {
            return "O servidor redireciona (HTTP ${json.optInt("http", 0)}). Use a URL final (HTTPS) em Configurações — toque longo na logo."
        }
        if (erro == "RESPOSTA_VAZIA") {
            return if (http > 0) {
                "Resposta vazia (HTTP $http). Envie ao suporte o código e confirme que os ficheiros em api/auth estão atualizados no servidor."
            } else {
                mensagemRegistoErro("RESPOSTA_VAZIA")
            }
        }
        return mensagemRegistoErro(erro)
    }

    /**
     * Maps known server codes to Portuguese messages. Unknown codes, including REDE, are shown
     * verbatim, and an empty code gets the generic fallback.
     */
    private fun mensagemRegistoErro(erro: String): String = when (erro) {
        "WEBAUTHN_MIGRACAO" -> "Servidor sem tabelas WebAuthn. Contacte o suporte."
        "JSON_ENCODE" -> "Erro ao preparar resposta no servidor. Contacte o suporte."
        "WEBAUTHN_DEPENDENCIA" -> "Servidor sem biblioteca WebAuthn."
        "ATTESTATION_FALHOU" -> "O dispositivo não concluiu o registo. Tente de novo."
        "DESAFIO_INVALIDO" -> "Pedido expirou. Tente de novo."
        "NAO_AUTORIZADO" -> "E-mail ou senha incorretos."
        "RESPOSTA_VAZIA" -> "Servidor devolveu resposta vazia. Atualize o site ou contacte o suporte."
        else -> erro.ifEmpty { "Não foi possível cadastrar biometria." }
    }

    /**
     * Packs transport details into the error string with "|" separators. For example, a 301
     * redirect becomes "HTTP_REDIRECT|301|" followed by the Location value, and an empty 204
     * becomes "RESPOSTA_VAZIA|204".
     */
    private fun loginResultFromOptsErro(json: JSONObject): LoginResult {
        val erro = json.optString("erro", "")
        val http = json.optInt("http", 0)
        if (erro == "HTTP_REDIRECT") {
            val loc = json.optString("location", "")
            val code = json.optInt("http", 0)
            return LoginResult(false, "HTTP_REDIRECT|$code|$loc", "", 0, emptyList(), "operador")
        }
        if (erro == "RESPOSTA_VAZIA") {
            val msg = if (http > 0) "RESPOSTA_VAZIA|$http" else "RESPOSTA_VAZIA"
            return LoginResult(false, msg, "", 0, emptyList(), "operador")
        }
        return loginResultFromWebauthnErro(erro)
    }

    /**
     * Renames two server codes to the app's own codes and passes every other code through
     * unchanged, including REDE and the empty string.
     */
    private fun loginResultFromWebauthnErro(erro: String): LoginResult {
        when (erro) {
            "EMAIL_OBRIGATORIO" -> return LoginResult(false, "EMAIL_VAZIO", "", 0, emptyList(), "operador")
            "CONFIRMACAO_PENDENTE" -> return LoginResult(false, "CONTA_PENDENTE_CONFIRMACAO", "", 0, emptyList(), "operador")
        }
        return LoginResult(false, erro, "", 0, emptyList(), "operador")
    }

    /**
     * On ok=false, only RESPOSTA_VAZIA gets the "|http" suffix here, so a redirect during verify
     * arrives as plain HTTP_REDIRECT. An empty erro becomes "Falha na verificação.".
     */
    private fun parseLoginVerifyJson(json: JSONObject): LoginResult {
        if (!json.optBoolean("ok", false)) {
            val err = json.optString("erro", "")
            val http = json.optInt("http", 0)
            if (err == "RESPOSTA_VAZIA" && http > 0) {
                return LoginResult(false, "RESPOSTA_VAZIA|$http", "", 0, emptyList(), "operador")
            }
            return LoginResult(false, err.ifEmpty { "Falha na verificação." }, "", 0, emptyList(), "operador")
        }
        // token and usuario_id are required: getString and getInt throw when they are missing, and
        // the exception is caught in loginWithPasskey.
        val token = json.getString("token")
        val usuarioId = json.getInt("usuario_id")
        val tipo = json.optString("tipo", "operador")
        // A missing jogos array yields an empty list.
        val jogosArr = json.optJSONArray("jogos") ?: JSONArray()
        val jogos = mutableListOf<JogoItem>()
        for (i in 0 until jogosArr.length()) {
            // Each entry must be an object with an integer id, or the whole parse throws; nome and
            // entrada_como fall back to defaults.
            val o = jogosArr.getJSONObject(i)
            jogos.add(
                JogoItem(
                    o.getInt("id"),
                    o.optString("nome", ""),
                    o.optString("entrada_como", "operador")
                )
            )
        }
        return LoginResult(true, "", token, usuarioId, jogos, tipo)
    }
}
