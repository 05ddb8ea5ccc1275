package com.lorrerel.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app's own game backend (the PHP server behind ApiConfig's base URL), which can't
 * be had here. A plain HTTP server in this JVM on 127.0.0.1 (port 0) that keeps everything in memory:
 * accounts, sessions (token -> account), games (owner GM) and per-game records kept as sent. Each
 * path the app calls is mapped in ROTAS to list / get / save / delete of a named collection, or to a
 * small rule (register with a 6-digit code, login and roles, access flags, positions, orders ...).
 * It is not the real server: no scoring, no Telegram, no payment gateway, no e-mail. Subscription:
 * every account is unpaid (no plan, no trial open here) until a test calls setPaid.
 */
public final class HavokBackendStub {
    // path  role(- none, u session, g paid GM)  op(L list, S save, D delete, G get, X rule)  collection/rule  then:
    // L: list key, filters (id_jogo = the game; f=@ = the caller; other names = equal to the param when sent)
    // S/D/G: match "param[:field],..." ('-' = always new), then S: fixed fields a=b, G: wrap key
    private static final Map<String, String[]> ROTAS = new HashMap<>();
    static {
        for (String r : new String[] {
            "api/auth/registrar_app.php - X registrar", "api/auth/confirmar_codigo_app.php - X confirmar",
            "api/auth/reenviar_codigo_app.php - X reenviar", "api/auth/login_app.php - X login",
            "api/auth/esqueci_senha_app.php - X esqueci", "api/auth/turnstile_config.php - X turnstile",
            "api/auth/perfil_status_app.php u X perfil_status", "api/auth/completar_cadastro.php u X completar",
            "api/auth/emergencial_login_app.php - X emergencial", "api/auth/staff_entrar_app.php - X staff_entrar",
            "api/auth/gamemaster_regra.php u X regra_gm", "api/auth/operador_regra.php u X regra_op",
            "api/gm/assinatura_gm_app.php u X assinatura", "api/operador/assinatura_operador_app.php u X assinatura",
            "api/auth/webauthn_register_options.php - X wa_reg_opt", "api/auth/webauthn_register_verify.php - X wa_reg_ver",
            "api/auth/webauthn_login_options.php - X wa_login_opt", "api/auth/webauthn_login_verify.php - X wa_login_ver",
            "api/perfil/obter_app.php u X perfil", "api/perfil/salvar_edicao_operador_app.php u X perfil_salvar",
            "api/perfil/salvar_foto_operador_app.php u X foto", "api/cep/consulta.php - X cep",
            "api/suporte/contato_app.php - S suporte -", "api/app/atualizacao_apk.php - X apk",
            "api/app/apk_download_registrar_app.php - S apk_downloads -",
            "api/jogo/criar_jogo_app.php g S jogos -", "api/jogo/atualizar_jogo.php g S jogos jogo_id:id",
            "api/jogo/excluir_jogo_app.php g D jogos id_jogo:id", "api/jogo/listar_gm_app.php g X jogos_gm",
            "api/gm/jogo_obter_app.php g G jogos id_jogo:id jogo", "api/mapa/jogo_get.php - G jogos id:id",
            "api/jogo/listar_para_solicitar_app.php u X jogos_abertos", "api/gm/painel_resumo_jogos_app.php g X painel",
            "api/gm/relatorio_jogo_completo_app.php g X relatorio", "api/gm/home_status.php - X home",
            "api/exercitos/listar_app.php g L exercitos exercitos id_jogo", "api/exercitos/salvar_exercito_app.php g S exercitos -",
            "api/exercitos/editar_exercito_app.php g S exercitos id_exercito:id", "api/exercitos/excluir_exercito_app.php g D exercitos id_exercito:id",
            "api/mercenarios/listar_app.php g L mercenarios mercenarios id_jogo", "api/mercenarios/salvar_app.php g S mercenarios -",
            "api/mercenarios/atualizar_app.php g S mercenarios mercenario_id:id", "api/mercenarios/excluir_app.php g D mercenarios mercenario_id:id",
            "api/mercenarios/aliancas_listar_app.php g L aliancas aliancas id_jogo mercenario_id",
            "api/mercenarios/alianca_salvar_app.php g S aliancas mercenario_id", "api/mercenarios/alianca_excluir_app.php g D aliancas mercenario_id",
            "api/mercenarios/missoes_listar_app.php g L merc_missoes missoes id_jogo mercenario_id",
            "api/mercenarios/missao_salvar_app.php g S merc_missoes missao_id:id", "api/mercenarios/missao_excluir_app.php g D merc_missoes missao_id:id",
            "api/mercenarios/mapa_info_app.php u X merc_mapa", "api/mercenarios/realocar_operador_app.php g X realocar",
            "api/operacoes/listar_app.php g L operacoes operacoes id_jogo", "api/operacoes/salvar_app.php g S operacoes operacao_id:id",
            "api/operacoes/excluir_app.php g D operacoes operacao_id:id",
            "api/zonas/listar_zonas_gm_app.php g L zonas zonas id_jogo", "api/zonas/salvar_zona_app.php g S zonas id_zona:id",
            "api/zonas/excluir_zona_app.php g D zonas id_zona:id", "api/mapa/listar_zonas_app.php u L zonas zonas id_jogo",
            "api/clima/listar_eventos_app.php g L clima eventos id_jogo", "api/clima/listar_eventos.php g L clima eventos id_jogo",
            "api/clima/aplicar_app.php g S clima - status=ativo", "api/clima/excluir_app.php g D clima id:id",
            "api/clima/verificar_mapa.php u L clima eventos id_jogo",
            "api/missao/criar_missao_app.php g S missoes - origem=normal", "api/missao/salvar_missao_app.php g S missoes id_missao:id",
            "api/missoes/criar_missao_avancada_app.php g S missoes - origem=avancada",
            "api/missoes/salvar_missao_avancada_app.php g S missoes id_missao:id", "api/missoes/excluir_missao_app.php g D missoes id_missao:id",
            "api/missoes/listar_missoes_gm_app.php g L missoes missoes id_jogo", "api/mapa/missoes_listar_app.php u X missoes_mapa",
            "api/comando/missoes_listar_app.php u L missoes missoes id_jogo", "api/qrcold/ler_qr_app.php u X qr",
            "api/mapa/checkpoints_listar.php u L checkpoints checkpoints id_jogo", "api/mapa/linhas_listar.php u L linhas linhas id_jogo",
            "api/props/listar_gm.php g L props props id_jogo", "api/props/listar_por_jogo.php u L props props id_jogo",
            "api/props/listar_por_jogo_app.php u L props props id_jogo", "api/props/registrar_evento_app.php u X prop_evento",
            "api/vip/listar.php u L vips vips id_jogo", "api/ranking/listar_por_jogo.php g L ranking ranking id_jogo",
            "api/gm/pontuacao_resumo_app.php g L pontuacao operadores id_jogo",
            "api/gm/drone_sessoes_ativas.php g L drone_sessoes sessoes id_jogo", "api/drone/sessoes_ativas_ver.php u L drone_sessoes sessoes id_jogo",
            "api/drone/playback_obter.php u G drone_sessoes id_sessao:id", "api/drone/meus_drones_app.php u L drones drones usuario_id=@",
            "api/drone/ingestao_obter_app.php u G drones id_sessao",
            "api/telegram/canais_listar_app.php g X canais", "api/telegram/canais_salvar_app.php g S canais tipo,exercito_id",
            "api/gm/staffs_listar_app.php g L staffs staffs id_jogo", "api/gm/staff_criar_app.php g X staff_criar",
            "api/gm/staff_gerar_link_app.php g X staff_link", "api/gm/staff_status_app.php g S staffs staff_id:id",
            "api/gm/emergencia_tokens_app.php g X emerg_tokens", "api/gm/visitantes_listar_app.php g L visitantes visitantes id_gm=@",
            "api/gm/operadores_listar_app.php g L membros operadores id_jogo", "api/gm/operadores_para_convidar_app.php g X para_convidar",
            "api/gm/operadores_online.php g X online", "api/gm/operadores_especialista_qrcold_app.php g X especialistas",
            "api/gm/operadores_especialista_salvar.php g X especialistas_salvar",
            "api/gm/convite_comando_criar_app.php g X convite_criar", "api/operador/convite_comando_aceitar.php u X convite_aceitar",
            "api/operador/convite_comando_recusar.php u X convite_recusar",
            "api/convocar/enviar_app.php g X convocar", "api/convocar/listar_gm_app.php g L convocacoes convocacoes id_jogo",
            "api/convocar/listar_operador_app.php u L convocacoes convocacoes id_operador=@",
            "api/convocar/aceitar_app.php u X conv_aceitar", "api/convocar/recusar_app.php u X conv_recusar",
            "api/solicitacoes_jogo/criar_app.php u X solicitar", "api/solicitacoes_jogo/listar_minhas_app.php u L solicitacoes solicitacoes usuario_id=@",
            "api/solicitacoes_jogo/jogos_com_pendentes_app.php g X pendentes", "api/solicitacoes_jogo/listar_app.php g X solicitacoes",
            "api/solicitacoes_jogo/atualizar_app.php g X sol_atualizar", "api/notificacoes/listar.php u X notificacoes",
            "api/comando/jogos_contexto_listar_app.php u X cmd_jogos", "api/comando/contexto_jogo_app.php u X cmd_contexto",
            "api/comando/sair_modo_operador_app.php u X ok", "api/comando/chat_contexto_app.php u X chat",
            "api/operador/chat_contexto_app.php u X chat", "api/operador/comunicar_telegram.php u X comunicar",
            "api/comando/relatorio_imprimir_telegram_grupo.php u X comunicar",
            "api/comando/relatorio_comando_impressao_html_app.php u X cmd_html", "api/comando/operadores_status_app.php u X cmd_operadores",
            "api/comando/squads_listar.php u L squads squads id_jogo", "api/comando/status_squads_app.php u X squads",
            "api/comando/squad_membro_salvar_app.php u X squad_salvar", "api/comando/squad_membro_excluir_app.php u X squad_excluir",
            "api/ordens/criar_app.php u X ordem_criar", "api/ordens/listar_comando_app.php u X ordens_cmd",
            "api/ordens/reenviar_comando_app.php u X ordem_reenviar", "api/ordens/apagar_comando_app.php u X ordem_apagar",
            "api/ordens/listar_operador_app.php u X ordens_op", "api/ordens/marcar_lida_app.php u X ordem_lida",
            "api/ordens/marcar_confirmada_app.php u X ordem_confirmada", "api/ordens/mapa_alertas.php u X mapa_alertas",
            "api/alerta_ferido/status.php u X ferido_status", "api/alerta_ferido/ativar.php u X ferido_ativar",
            "api/alerta_ferido/desativar.php u X ferido_desativar", "process/gps/enviar_localizacao_app.php u X gps",
            "api/mapa/localizacao_stream.php u X snapshot", "api/lora/dispositivos_listar_app.php u L lora dispositivos id_jogo",
            "api/lora/dispositivo_vincular_app.php u X lora_vincular", "api/v1/lora/posicao_enviar.php u X lora_pos",
            "api/status/monitor_operador.php u X monitor",
        }) {
            String[] t = r.split(" ");
            ROTAS.put(t[0], t);
        }
    }
    /** Collections that no path of the app writes (the GM fills them on the web): tests seed them. */
    private static final List<String> SEMEAVEIS = Arrays.asList("checkpoints", "linhas", "props", "vips", "drones",
        "drone_sessoes", "alertas", "ranking", "pontuacao");
    private static final String[] ESPECIALISTAS = {"Médico", "Sniper", "Rádio", "Engenheiro", "Explosivos", "Batedor"};
    private static final String[][] CEPS = {
        {"01310100", "Avenida Paulista", "Bela Vista", "São Paulo", "SP"},
        {"20040002", "Rua da Assembleia", "Centro", "Rio de Janeiro", "RJ"},
        {"30130010", "Avenida Afonso Pena", "Centro", "Belo Horizonte", "MG"},
        {"70040010", "Esplanada dos Ministérios", "Zona Cívico-Administrativa", "Brasília", "DF"},
    };
    private static final String EMAIL = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+";

    private final Map<String, List<JSONObject>> cols = new HashMap<>();
    private final Map<String, JSONObject> sessoes = new HashMap<>();
    private final Map<String, byte[]> arquivos = new HashMap<>();
    private final SecureRandom rnd = new SecureRandom();
    private int seq = 100, falhasAuth;
    private long versaoPos;
    private volatile boolean parado;
    private JSONObject apk;
    private HttpServer http;
    private ExecutorService pool;

    // ---- test-facing API ----

    public static HavokBackendStub start() {
        HavokBackendStub s = new HavokBackendStub();
        try {
            s.pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "HavokBackendStub");
                t.setDaemon(true);
                return t;
            });
            s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            s.http.createContext("/", s::handle);
            s.http.setExecutor(s.pool);
            s.http.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return s;
    }

    /** The app joins "$base/api/...", so the base has no trailing slash (a doubled slash is tolerated). */
    public String baseUrl() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() {
        parado = true;
        synchronized (this) { notifyAll(); }
        http.stop(0);
        pool.shutdownNow();
    }

    /** The 6-digit code of a pending account, as the confirmation e-mail would carry it; null once confirmed. */
    public synchronized String confirmationCode(String email) {
        JSONObject c = contaPorEmail(email);
        return c == null || c.optBoolean("confirmado") ? null : c.optString("codigo", null);
    }

    /** The only way an account gets an active plan (access to the platform). */
    public synchronized void setPaid(String email, boolean pago) {
        JSONObject c = contaPorEmail(email);
        if (c == null) throw new IllegalArgumentException("no account " + email);
        exec(() -> c.put("pago", pago).put("plano", pago ? o("plano_codigo", "manual", "status", "ativo", "periodo_inicio", agora(), "periodo_fim", "") : null));
    }

    /** GM accounts only: the app registers operators; command and staff come from the GM's invites and links. */
    public synchronized int seedAccount(String tipo, String nome, String email, String senha) {
        if (!"gamemaster".equals(tipo)) throw new IllegalArgumentException("only gamemaster accounts are seeded; the app makes the others");
        if (contaPorEmail(email) != null) throw new IllegalArgumentException("e-mail in use: " + email);
        return exec(() -> novo("contas", o("nome", nome, "email", email.trim().toLowerCase(Locale.ROOT), "telefone", "", "senha", senha,
            "tipo", tipo, "confirmado", true, "cadastro_completo", true, "pago", false)).getInt("id"));
    }

    /** Adds a record to a collection that no path of the app writes (checkpoints, linhas, props, vips, drones, ...). */
    public synchronized int seed(int idJogo, String colecao, JSONObject campos) {
        if (!SEMEAVEIS.contains(colecao)) throw new IllegalArgumentException("the app writes " + colecao + " itself; seedable: " + SEMEAVEIS);
        return exec(() -> novo(colecao, campos).put("id_jogo", idJogo).getInt("id"));
    }

    /** Copies of what is stored in a collection (all games when idJogo <= 0), for a test to inspect. */
    public synchronized JSONArray records(int idJogo, String colecao) {
        return exec(() -> {
            JSONArray a = new JSONArray();
            for (JSONObject x : c(colecao)) if (idJogo <= 0 || x.optInt("id_jogo") == idJogo) a.put(new JSONObject(x.toString()));
            return a;
        });
    }

    /** Publishes an APK for the update check (the app has no way to publish one). */
    public synchronized void setApkRelease(int versionCode, String versionName, byte[] bytes, boolean obrigatoria, String notas) {
        String nome = "downloads/havok_" + versionCode + ".apk";
        arquivos.put(nome, bytes);
        apk = o("version_code", versionCode, "version_name", versionName, "obrigatoria", obrigatoria, "notas", notas, "arquivo", nome);
    }

    // ---- HTTP ----

    private final class Req {
        final HttpExchange ex;
        final String path;
        final JSONObject p = new JSONObject();
        String token, nomeArquivo;
        JSONObject ses, conta;
        byte[] arquivo;

        Req(HttpExchange ex, String path, byte[] corpo) throws Exception {
            this.ex = ex;
            this.path = path;
            String ctRaw = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")), ct = ctRaw.toLowerCase(Locale.ROOT);
            form(ex.getRequestURI().getRawQuery());
            if (ct.contains("multipart/")) {
                String all = new String(corpo, StandardCharsets.ISO_8859_1);
                String b = "--" + ctRaw.substring(ctRaw.toLowerCase(Locale.ROOT).indexOf("boundary=") + 9).replace("\"", "").trim();
                for (String part : all.split(Pattern.quote(b))) {
                    int h = part.indexOf("\r\n\r\n");
                    Matcher n = Pattern.compile("name=\"([^\"]*)\"").matcher(h < 0 ? "" : part.substring(0, h));
                    if (!n.find()) continue;
                    String v = part.substring(h + 4);
                    if (v.endsWith("\r\n")) v = v.substring(0, v.length() - 2);
                    Matcher f = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, h));
                    if (f.find()) { arquivo = v.getBytes(StandardCharsets.ISO_8859_1); nomeArquivo = f.group(1); }
                    else p.put(n.group(1), new String(v.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
            } else {
                String s = new String(corpo, StandardCharsets.UTF_8).trim();
                if (s.startsWith("{")) copiar(new JSONObject(s), p);
                else form(s);
            }
            token = p.optString("token", "");
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (token.isEmpty() && auth != null && auth.startsWith("Bearer ")) token = auth.substring(7).trim();
        }

        private void form(String s) throws Exception {
            if (s == null || s.isEmpty()) return;
            for (String kv : s.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) p.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        }

        int uid() { return ses == null ? 0 : ses.optInt("usuario_id"); }
        int jogoParam() { return p.optInt("id_jogo", p.optInt("jogo_id", 0)); }
        int jogo() { int g = jogoParam(); return g > 0 || ses == null ? g : ses.optInt("id_jogo"); }
        String host() { String h = ex.getRequestHeaders().getFirst("Host"); return h == null ? "127.0.0.1:" + http.getAddress().getPort() : h; }
    }

    private void handle(HttpExchange ex) {
        try {
            String path = URLDecoder.decode(ex.getRequestURI().toString().split("\\?")[0], "UTF-8").replaceAll("/+", "/").replaceFirst("^/", "");
            Req q = new Req(ex, path, ex.getRequestBody().readAllBytes());
            String[] r = ROTAS.get(path);
            if (r != null && r[3].equals("snapshot") && !"snapshot".equals(q.p.optString("modo"))) { stream(q); return; }
            JSONObject resp;
            synchronized (this) {
                if (r == null) { if (estatico(q)) return; resp = erro("ROTA_DESCONHECIDA", 404); }
                else resp = rota(r, q);
            }
            int st = resp.optInt("_http", 200);
            resp.remove("_http");
            enviar(ex, st, "application/json; charset=utf-8", resp.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            if (System.getenv("STUB_DEBUG") != null) e.printStackTrace();
            try { enviar(ex, 500, "application/json; charset=utf-8", "{\"ok\":false,\"erro\":\"ERRO_INTERNO\"}".getBytes(StandardCharsets.UTF_8)); }
            catch (Exception ignored) { }
        } finally {
            ex.close();
        }
    }

    private static void enviar(HttpExchange ex, int st, String tipo, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", tipo);
        ex.sendResponseHeaders(st, b.length == 0 ? -1 : b.length);
        if (b.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    /** Placeholder icons for /assets/..., stored uploads and downloads, and the few web pages the app links to. */
    private boolean estatico(Req q) throws Exception {
        String p = q.path;
        if (p.startsWith("assets/")) {
            int cor = 0x404040 | (p.hashCode() & 0x7f7f7f);
            if (p.endsWith(".svg")) enviar(q.ex, 200, "image/svg+xml", String.format("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"32\" height=\"32\"><circle cx=\"16\" cy=\"16\" r=\"14\" fill=\"#%06x\"/></svg>", cor).getBytes(StandardCharsets.UTF_8));
            else enviar(q.ex, 200, "image/png", png(cor));
            return true;
        }
        byte[] f = arquivos.get(p);
        if (f != null) {
            enviar(q.ex, 200, p.endsWith(".apk") ? "application/vnd.android.package-archive" : p.endsWith(".png") ? "image/png" : "image/jpeg", f);
            return true;
        }
        String html;
        switch (p) {
            case "auth/registrar.php": html = "Cadastro pelo site: este servidor de teste não tem captcha; use o cadastro do app."; break;
            case "auth/app_token_web.php": {
                JSONObject s = sessoes.get(q.p.optString("token"));
                html = s == null ? "Sessão inválida." : "Sessão web aberta (" + esc(nomeDe(byId("contas", s.optInt("usuario_id")))) + ") para " + esc(q.p.optString("go"));
                break;
            }
            case "staff/entrar.php": html = "Acesso de staff: abra este link no app (token " + esc(q.p.optString("token")) + ")."; break;
            case "assinatura/checkout.php": html = "Plano " + esc(q.p.optString("plano")) + ": não há cobrança neste servidor de teste."; break;
            default: return false;
        }
        enviar(q.ex, 200, "text/html; charset=utf-8", ("<!doctype html><html><body><p>" + html + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
        return true;
    }

    /** localizacao_stream without modo=snapshot: text/event-stream, the game's positions on each change, for 30 s. */
    private void stream(Req q) throws Exception {
        int g;
        synchronized (this) { q.ses = sessoes.get(q.token); g = q.ses == null ? 0 : jogoDe(q); }
        if (q.ses == null) { enviar(q.ex, 401, "application/json", erro("TOKEN_INVALIDO").toString().getBytes(StandardCharsets.UTF_8)); return; }
        q.ex.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
        q.ex.getResponseHeaders().set("Cache-Control", "no-cache");
        q.ex.sendResponseHeaders(200, 0);
        long fim = System.currentTimeMillis() + 30_000, visto = -1;
        try (OutputStream os = q.ex.getResponseBody()) {
            while (!parado && System.currentTimeMillis() < fim) {
                String data = null;
                synchronized (this) {
                    if (versaoPos != visto) { visto = versaoPos; data = ok("lista", posicoes(g, 0)).toString(); }
                    else wait(1000);
                }
                if (data != null) { os.write(("event: localizacao\ndata: " + data + "\n\n").getBytes(StandardCharsets.UTF_8)); os.flush(); }
            }
        }
    }

    private JSONObject rota(String[] r, Req q) throws Exception {
        q.ses = sessoes.get(q.token);
        q.conta = q.ses == null ? null : byId("contas", q.ses.optInt("usuario_id"));
        if (!r[1].equals("-")) {
            if (q.ses == null) return erro("TOKEN_INVALIDO", 401);
            if (r[1].equals("g")) {
                if (q.conta == null || !"gamemaster".equals(q.conta.optString("tipo"))) return erro("ACESSO_NEGADO", 403);
                if (!q.conta.optBoolean("pago")) return erro("trial_encerrado", 403);
                JSONObject j = q.jogoParam() > 0 ? byId("jogos", q.jogoParam()) : null;
                if (q.jogoParam() > 0 && (j == null || j.optInt("id_gm") != q.uid())) return erro("JOGO_INVALIDO");
            }
        }
        switch (r[2]) {
            case "L": {
                JSONArray a = new JSONArray();
                for (JSONObject x : c(r[3])) if (passa(x, r, q)) a.put(saida(r[3], x, q));
                return ok(r[4], a, "total", a.length(), "id_jogo", jogoDe(q));
            }
            case "S": return salvar(r, q);
            case "D": case "G": {
                JSONObject x = acha(r[3], r[4], q);
                if (x == null) return erro("NAO_ENCONTRADO");
                if (r[1].equals("g") && !meu(x, q)) return erro("ACESSO_NEGADO");
                if (r[2].equals("G")) {
                    JSONObject s = saida(r[3], x, q);
                    return r.length > 5 ? ok(r[5], s) : s.put("ok", true);
                }
                c(r[3]).remove(x);
                if (r[3].equals("jogos")) for (List<JSONObject> l : cols.values()) l.removeIf(o -> o.optInt("id_jogo") == x.optInt("id"));
                log(r[3] + " #" + x.optInt("id") + " excluído");
                return ok();
            }
            default: return regra(r[3], q);
        }
    }

    private boolean passa(JSONObject x, String[] r, Req q) {
        for (int i = 5; i < r.length; i++) {
            String t = r[i];
            if (t.equals("id_jogo")) { if (x.optInt("id_jogo") != jogoDe(q)) return false; }
            else if (t.endsWith("=@")) { if (x.optInt(t.substring(0, t.length() - 2)) != q.uid()) return false; }
            else if (q.p.has(t) && !eq(x.opt(t), q.p.opt(t))) return false;
        }
        return true;
    }

    /** The record that the match spec names ("param[:field],..."); a match without the id field stays in the game. */
    private JSONObject acha(String col, String spec, Req q) {
        if (spec.equals("-")) return null;
        List<JSONObject> l = new ArrayList<>(c(col));
        boolean porId = false;
        for (String t : spec.split(",")) {
            String[] pf = t.split(":");
            String f = pf.length > 1 ? pf[1] : pf[0];
            Object v = q.p.opt(pf[0]);
            porId |= f.equals("id");
            if (v == null || (f.equals("id") && q.p.optInt(pf[0]) <= 0)) return null;
            l.removeIf(x -> !eq(x.opt(f), v));
        }
        int g = q.jogo();
        if (!porId && g > 0) l.removeIf(x -> x.optInt("id_jogo") != g);
        return l.isEmpty() ? null : l.get(0);
    }

    private JSONObject salvar(String[] r, Req q) throws Exception {
        String col = r[3];
        JSONObject x = acha(col, r[4], q);
        List<String> fora = new ArrayList<>();
        for (String t : r[4].split(",")) if (t.endsWith(":id")) fora.add(t.split(":")[0]);
        if (x == null) {
            for (String k : fora) if (q.p.optInt(k) > 0) return erro("NAO_ENCONTRADO");
            x = novo(col, new JSONObject());
            for (int i = 5; i < r.length; i++) x.put(r[i].split("=")[0], r[i].split("=")[1]);
            if (col.equals("jogos")) x.put("id_gm", q.uid()).put("status", "planejado");
            else if (jogoDe(q) > 0) x.put("id_jogo", jogoDe(q));
            if (col.equals("missoes")) x.put("codigo_qr", "HVK-" + hex(4).toUpperCase(Locale.ROOT));
        } else if (r[1].equals("g") && !meu(x, q)) return erro("ACESSO_NEGADO");
        for (Iterator<String> i = q.p.keys(); i.hasNext(); ) {
            String k = i.next();
            if (!k.equals("token") && !k.equals("id") && !fora.contains(k)) x.put(k, q.p.get(k));
        }
        x.put("atualizado_em", agora());
        log(col + " #" + x.getInt("id") + " salvo");
        return ok("id", x.getInt("id"));
    }

    /** Derived fields that the callers read from a stored record. */
    private JSONObject saida(String col, JSONObject r, Req q) throws Exception {
        if (r == null) return null;
        JSONObject x = new JSONObject(r.toString());
        switch (col) {
            case "contas": for (String k : new String[] {"senha", "codigo", "codigo_senha", "plano"}) x.remove(k); break;
            case "missoes": case "merc_missoes":
                if (!x.has("nome")) x.put("nome", x.optString("titulo"));
                if (x.has("secreto")) x.put("segredo", x.optBoolean("secreto") || x.optInt("secreto") == 1 ? 1 : 0);
                break;
            case "aliancas": x.put("secreto", x.optBoolean("secreto") || x.optInt("secreto") == 1 ? 1 : 0); break;
            case "clima":
                if (!x.has("latitude")) x.put("latitude", x.opt("latitude_clima")).put("longitude", x.opt("longitude_clima"));
                if (!x.has("inicio_clima")) x.put("inicio_clima", x.opt("inicio_datetime"));
                break;
            case "membros": {
                JSONObject c = byId("contas", x.optInt("usuario_id")), e = byId("exercitos", x.optInt("exercito_id"));
                x.put("operador_id", x.optInt("usuario_id")).put("nome", nomeDe(c)).put("apelido", c == null ? "" : c.optString("apelido"))
                    .put("equipe", c == null ? "" : c.optString("equipe")).put("exercito_nome", e == null ? "" : e.optString("nome"));
                break;
            }
            case "convocacoes": case "solicitacoes": {
                JSONObject j = byId("jogos", x.optInt("id_jogo"));
                x.put("operador", nomeDe(byId("contas", x.optInt(col.equals("convocacoes") ? "id_operador" : "usuario_id"))))
                    .put("nome_jogo", j == null ? "" : j.optString("nome")).put("jogo_nome", j == null ? "" : j.optString("nome"));
                break;
            }
            case "jogos": x.put("e_dono", x.optInt("id_gm") == q.uid()); break;
            case "staffs": x.remove("link_token"); break;
            case "ordens": {
                JSONObject l = r.optJSONObject("lidas"), f = r.optJSONObject("confirmadas");
                x.remove("lidas");
                x.remove("confirmadas");
                x.put("lida_em", l == null ? "" : l.optString("" + q.uid())).put("confirmada_em", f == null ? "" : f.optString("" + q.uid()));
                break;
            }
            default: break;
        }
        return x;
    }

    private JSONArray saidas(String col, List<JSONObject> l, Req q) throws Exception {
        JSONArray a = new JSONArray();
        for (JSONObject x : l) a.put(saida(col, x, q));
        return a;
    }

    // ---- the small rules ----

    private JSONObject regra(String n, Req q) throws Exception {
        JSONObject p = q.p;
        int uid = q.uid();
        switch (n) {
            case "ok": return ok();
            case "registrar": {
                String nome = p.optString("nome").trim(), email = p.optString("email").trim().toLowerCase(Locale.ROOT), tel = p.optString("telefone").trim(), senha = p.optString("senha");
                if (nome.isEmpty() || email.isEmpty() || tel.isEmpty() || senha.isEmpty() || p.optString("confirmar_senha").isEmpty()) return erro("CAMPOS_VAZIOS");
                if (!email.matches(EMAIL)) return erro("EMAIL_INVALIDO");
                if (digitos(tel).length() < 10) return erro("TELEFONE_INVALIDO");
                if (!senha.equals(p.optString("confirmar_senha"))) return erro("SENHAS_DIFERENTES");
                if (senha.length() < 8 || !senha.matches(".*[a-z].*") || !senha.matches(".*[A-Z].*") || !senha.matches(".*\\d.*") || senha.matches("[\\p{L}\\d]*")) return erro("SENHA_FRACA");
                JSONObject ja = contaPorEmail(email);
                if (ja != null) return erro("gamemaster".equals(ja.optString("tipo")) ? "CONTA_GM_LOGIN" : "EMAIL_EXISTE");
                if (contaPorTelefone(tel) != null) return erro("TELEFONE_EXISTE");
                JSONObject c = novo("contas", o("nome", nome, "email", email, "telefone", tel, "senha", senha, "tipo", "operador",
                    "confirmado", false, "codigo", codigo6(), "cadastro_completo", false, "pago", false));
                return ok("usuario_id", c.getInt("id"));
            }
            case "confirmar": case "reenviar": {
                JSONObject c = contaPorEmail(p.optString("email"));
                if (c == null) return erro("USUARIO_NAO_ENCONTRADO");
                if (c.optBoolean("confirmado")) return erro("CONTA_JA_CONFIRMADA");
                if (n.equals("reenviar")) { c.put("codigo", codigo6()); return ok(); }
                if (!c.optString("codigo").equals(p.optString("codigo").trim())) return erro("CODIGO_INVALIDO");
                c.put("confirmado", true).remove("codigo");
                return ok();
            }
            case "login": {
                String email = p.optString("email").trim(), senha = p.optString("senha");
                if (email.isEmpty() || senha.isEmpty()) return erro("CAMPOS_VAZIOS");
                JSONObject c = contaPorEmail(email);
                if (c == null) { falhasAuth++; return erro("USUARIO_NAO_ENCONTRADO"); }
                if (!senha.equals(c.optString("senha"))) { falhasAuth++; return erro("SENHA_INVALIDA"); }
                if (!c.optBoolean("confirmado")) return erro("CONTA_PENDENTE_CONFIRMACAO");
                JSONObject e = papelLogin(c, p.optString("tipo_acesso", "operador"));
                return e != null ? e : entrou(c);
            }
            case "esqueci": {
                String id = p.optString("identificador").trim();
                if (id.isEmpty()) return erro("CAMPO_VAZIO");
                JSONObject c = id.contains("@") ? contaPorEmail(id) : contaPorTelefone(id);
                if (c == null) return erro("USUARIO_NAO_ENCONTRADO");
                c.put("codigo_senha", codigo6());
                return ok();
            }
            case "turnstile": return ok("ativo", false);
            case "perfil_status":
                return ok("incompleto", q.conta != null && "operador".equals(q.conta.optString("tipo")) && !q.conta.optBoolean("cadastro_completo"));
            case "completar": {
                if (q.conta == null) return erro("TOKEN_INVALIDO");
                JSONArray falta = new JSONArray();
                for (String k : new String[] {"tipo_sanguineo", "data_nascimento", "contato_emergencia_nome", "contato_emergencia_telefone",
                    "documento_fiscal", "modalidade", "cep", "endereco", "numero", "bairro", "cidade", "estado"})
                    if (p.optString(k).trim().isEmpty()) falta.put(k);
                if (falta.length() > 0) return erro("CAMPOS_OBRIGATORIOS").put("campos_faltando", falta);
                String pais = p.optString("pais_cadastro", "BR").trim().toUpperCase(Locale.ROOT);
                if (!pais.isEmpty() && !pais.matches("[A-Z]{2}")) return erro("PAIS_INVALIDO");
                boolean br = pais.isEmpty() || pais.equals("BR");
                String doc = p.optString("documento_fiscal").replaceAll(br ? "\\D" : "[^0-9A-Za-z]", "").toUpperCase(Locale.ROOT);
                if (br ? !cpf(doc) : doc.length() < 5) return erro(br ? "CPF_INVALIDO" : "TAX_ID_INVALIDO");
                for (JSONObject o : c("contas")) if (o != q.conta && doc.equals(o.optString("doc_chave"))) return erro(br ? "CPF_DUPLICADO" : "TAX_ID_DUPLICADO");
                copiar(p, q.conta, "token", "id", "senha", "tipo", "pago", "confirmado", "email");
                q.conta.put("doc_chave", doc).put("cadastro_completo", true);
                return ok();
            }
            case "emergencial": {
                String tel = digitos(p.optString("telefone")), nome = p.optString("nome").trim(), tk = p.optString("token").trim().toUpperCase(Locale.ROOT);
                if (tel.isEmpty() || nome.isEmpty() || tk.isEmpty()) return erro("DADOS_INCOMPLETOS");
                JSONObject t = um("emergencia_tokens", "codigo", tk);
                if (t == null) return erro("TOKEN_INEXISTENTE");
                if (System.currentTimeMillis() > t.optLong("expira_ms")) return erro("TOKEN_EXPIRADO");
                JSONObject c = contaPorTelefone(tel);
                if (c == null || !"operador".equals(c.optString("tipo"))) return erro("OPERADOR_NAO_ENCONTRADO");
                int g = 0;
                for (JSONObject j : onde("jogos", "id_gm", t.optInt("id_gm"))) if (g == 0 && membro(j.getInt("id"), c.getInt("id")) != null) g = j.getInt("id");
                novo("visitantes", o("id_gm", t.optInt("id_gm"), "id_jogo", g, "nome", nome, "telefone", c.optString("telefone"),
                    "jogo_nome", g > 0 ? byId("jogos", g).optString("nome") : ""));
                return ok("token", sessao(c.getInt("id"), "operador", g, 0), "usuario_id", c.getInt("id"), "jogo_id", g);
            }
            case "staff_entrar": {
                JSONObject s = um("staffs", "link_token", p.optString("token"));
                if (s == null || !"ativo".equals(s.optString("status", "ativo"))) return erro("TOKEN_INVALIDO");
                s.put("aceito", true).put("atualizado_em", agora());
                int g = s.optInt("id_jogo");
                return ok("token", sessao(0, "staff", g, s.getInt("id")), "staff_id", s.getInt("id"), "jogo_id", g, "nome", s.optString("nome"));
            }
            case "regra_gm": {
                if (q.conta == null || !"gamemaster".equals(q.conta.optString("tipo"))) return erro("PERFIL_INVALIDO");
                boolean pg = pago(q);
                return ok("acesso_plataforma", pg, "pode_operar_jogos", pg, "acesso_via_co_gm", false, "dentro_trial", false,
                    "trial_encerrado", !pg, "pagamento_pendente", false);
            }
            case "regra_op": {
                boolean pg = pago(q);
                JSONObject m = membro(p.optInt("id_jogo_contexto"), uid);
                if (m == null) m = um("membros", "usuario_id", uid);
                return ok("autorizado", pg && m != null, "id_jogo", m == null ? JSONObject.NULL : m.optInt("id_jogo"), "acesso_plataforma", pg,
                    "dentro_trial", false, "trial_encerrado", !pg, "pagamento_pendente", false, "bonus_dias", 0, "bonus_dias_restantes", 0);
            }
            case "assinatura": {
                boolean pg = pago(q);
                String u = "http://" + q.host() + "/assinatura/checkout.php?plano=";
                return ok("acesso_plataforma", pg, "dentro_trial", false, "trial_encerrado", !pg, "pagamento_pendente", false, "tabelas_ok", true,
                    "planos_ok", true, "credenciais_ok", false, "url_mensal", u + "mensal", "url_anual", u + "anual", "bonus_dias", 0,
                    "bonus_dias_restantes", 0, "linha", pg ? q.conta.optJSONObject("plano") : null);
            }
            case "wa_reg_opt": case "wa_login_opt": {
                JSONObject c = contaPorEmail(p.optString("email"));
                if (c == null) return erro("USUARIO_NAO_ENCONTRADO");
                String rp = q.host().replaceAll(":\\d+$", "");
                byte[] ch = new byte[32];
                rnd.nextBytes(ch);
                JSONObject d = novo("desafios", o("desafio_id", hex(8), "usuario_id", c.getInt("id"), "challenge", b64(ch)));
                if (n.equals("wa_reg_opt")) {
                    if (!p.optString("senha").equals(c.optString("senha"))) return erro("SENHA_INVALIDA");
                    return ok("desafio_id", d.getString("desafio_id"), "publicKeyCredentialCreationOptions", o("challenge", b64(ch), "rp", o("id", rp, "name", "Havok"),
                        "user", o("id", b64(("u" + c.getInt("id")).getBytes(StandardCharsets.UTF_8)), "name", c.optString("email"), "displayName", c.optString("nome")),
                        "pubKeyCredParams", new JSONArray().put(o("type", "public-key", "alg", -7)).put(o("type", "public-key", "alg", -257)),
                        "timeout", 60000, "attestation", "none", "authenticatorSelection", o("residentKey", "preferred", "userVerification", "preferred")));
                }
                JSONArray al = new JSONArray();
                for (JSONObject k : onde("passkeys", "usuario_id", c.getInt("id"))) al.put(o("type", "public-key", "id", k.optString("cred_id")));
                if (al.length() == 0) return erro("SEM_PASSKEY");
                return ok("desafio_id", d.getString("desafio_id"), "publicKeyCredentialRequestOptions",
                    o("challenge", b64(ch), "rpId", rp, "allowCredentials", al, "userVerification", "preferred", "timeout", 60000));
            }
            case "wa_reg_ver": case "wa_login_ver": {
                JSONObject d = um("desafios", "desafio_id", p.optString("desafio_id")), cr = p.optJSONObject("credential");
                String id = cr == null ? "" : cr.optString("id", cr.optString("rawId"));
                if (d == null || id.isEmpty()) return erro("DESAFIO_INVALIDO");
                c("desafios").remove(d);
                int u = d.optInt("usuario_id");
                if (n.equals("wa_reg_ver")) { novo("passkeys", o("usuario_id", u, "cred_id", id)); return ok(); }
                if (um("passkeys", "usuario_id", u, "cred_id", id) == null) return erro("PASSKEY_INVALIDA");
                JSONObject c = byId("contas", u), e = papelLogin(c, p.optString("tipo_acesso", "operador"));
                return e != null ? e : entrou(c);
            }
            case "perfil": return q.conta == null ? erro("TOKEN_INVALIDO") : saida("contas", q.conta, q).put("ok", true);
            case "perfil_salvar": {
                if (q.conta == null) return erro("TOKEN_INVALIDO");
                String nome = p.optString("nome").trim(), email = p.optString("email").trim().toLowerCase(Locale.ROOT);
                if (nome.isEmpty() || email.isEmpty()) return erro("CAMPOS_OBRIGATORIOS");
                if (nome.length() < 3) return erro("NOME_CURTO");
                if (!email.matches(EMAIL)) return erro("EMAIL_INVALIDO");
                JSONObject outra = contaPorEmail(email);
                if (outra != null && outra != q.conta) return erro("EMAIL_EM_USO");
                for (String k : new String[] {"nome", "apelido", "nome_operador", "funcao_cargo", "especialidade", "equipe"})
                    if (p.has(k)) q.conta.put(k, p.optString(k).trim());
                q.conta.put("email", email);
                return ok();
            }
            case "foto": {
                if (q.conta == null) return erro("TOKEN_INVALIDO");
                if (q.arquivo == null || q.arquivo.length == 0) return erro("ARQUIVO_INVALIDO");
                String nf = String.valueOf(q.nomeArquivo), ext = nf.contains(".") ? nf.substring(nf.lastIndexOf('.')).toLowerCase(Locale.ROOT) : ".jpg";
                String nome = "u" + uid + "_" + (++seq) + ext;
                arquivos.put("uploads/perfis/" + nome, q.arquivo);
                q.conta.put("foto_perfil", nome);
                return ok("foto_perfil", nome);
            }
            case "cep": {
                String d = digitos(p.optString("cep"));
                for (String[] r : CEPS) if (r[0].equals(d)) return ok("cep", d, "logradouro", r[1], "bairro", r[2], "localidade", r[3], "uf", r[4]);
                return erro("CEP_NAO_ENCONTRADO");
            }
            case "apk": {
                JSONObject r = ok("atualizacao_disponivel", apk != null && apk.optInt("version_code") > p.optInt("version_code_instalado"));
                if (apk != null) copiar(apk, r);
                if (apk != null) r.put("download_url", "http://" + q.host() + "/" + apk.optString("arquivo"));
                return r;
            }
            case "jogos_gm": return ok("jogos", saidas("jogos", onde("jogos", "id_gm", uid), q));
            case "jogos_abertos": {
                JSONArray a = new JSONArray();
                String tipo = p.optString("tipo_jogo", p.optString("tipo")), st = p.optString("status");
                double raio = p.optDouble("raio_km", p.optDouble("raio", 0));
                for (JSONObject j : c("jogos")) {
                    if (membro(j.getInt("id"), uid) != null || (!tipo.isEmpty() && !tipo.equals(j.optString("tipo_jogo")))
                        || (!st.isEmpty() && !st.equals(j.optString("status")))) continue;
                    if (raio > 0 && p.has("lat") && distKm(p.optDouble("lat"), p.optDouble("lng"), j.optDouble("latitude"), j.optDouble("longitude")) > raio) continue;
                    a.put(saida("jogos", j, q));
                }
                return ok("jogos", a);
            }
            case "painel": {
                JSONArray a = new JSONArray();
                for (JSONObject j : onde("jogos", "id_gm", uid)) {
                    int g = j.getInt("id");
                    a.put(saida("jogos", j, q).put("totais", o("missoes", onde("missoes", "id_jogo", g, "origem", "normal").size(),
                        "missoes_avancadas", onde("missoes", "id_jogo", g, "origem", "avancada").size(), "tempo_real", onde("missoes", "id_jogo", g, "tempo_real", true).size(),
                        "zonas", onde("zonas", "id_jogo", g).size(), "eventos_clima", onde("clima", "id_jogo", g).size(), "operacoes", onde("operacoes", "id_jogo", g).size(),
                        "mercenarios", onde("mercenarios", "id_jogo", g).size(), "exercitos", onde("exercitos", "id_jogo", g).size(), "operadores", onde("membros", "id_jogo", g).size())));
                }
                return ok("jogos", a);
            }
            case "relatorio": {
                int g = q.jogo();
                if (byId("jogos", g) == null) return erro("JOGO_INVALIDO");
                JSONObject r = ok("jogo", saida("jogos", byId("jogos", g), q));
                String[][] m = {{"exercitos", "exercitos"}, {"operadores", "membros"}, {"zonas", "zonas"}, {"operacoes", "operacoes"}, {"mercenarios", "mercenarios"},
                    {"merc_aliancas", "aliancas"}, {"merc_missoes", "merc_missoes"}, {"eventos_pontuacao", "props_eventos"}, {"clima_zonas", "clima"}};
                for (String[] k : m) r.put(k[0], saidas(k[1], onde(k[1], "id_jogo", g), q));
                r.put("missoes", saidas("missoes", onde("missoes", "id_jogo", g, "origem", "normal"), q));
                r.put("missoes_avancadas", saidas("missoes", onde("missoes", "id_jogo", g, "origem", "avancada"), q));
                List<JSONObject> cl = onde("clima", "id_jogo", g);
                return r.put("clima_jogo", cl.isEmpty() ? null : saida("clima", cl.get(cl.size() - 1), q));
            }
            case "home": {
                long t0 = System.nanoTime();
                JSONObject mod = new JSONObject();
                String[][] ms = {{"Mapa", "posicoes"}, {"Missões", "missoes"}, {"Operações", "operacoes"}, {"Eventos", "clima"}, {"Chat", "comunicados"}, {"Usuários", "contas"}};
                for (String[] m : ms) {
                    int k = c(m[1]).size();
                    mod.put(m[0], o("status", k > 0 ? "ONLINE" : "SEM DADOS", "classe", k > 0 ? "ok" : "warn", "led", k > 0 ? 5 : 3, "registros", k));
                }
                JSONArray ac = new JSONArray();
                List<JSONObject> log = c("acoes");
                for (int i = log.size() - 1; i >= 0 && ac.length() < 10; i--) ac.put(log.get(i));
                int ativos = onde("feridos", "ativo", true).size(), ns = sessoes.size();
                return ok("sistema", o("led", 5, "status", "OPERACIONAL", "classe", "ok"),
                    "conexao", o("led", ns > 0 ? 5 : 3, "status", ns > 0 ? "OK" : "SEM SESSÕES", "classe", ns > 0 ? "ok" : "warn", "sessoes", ns),
                    "estabilidade", o("led", falhasAuth > 5 ? 3 : 5, "status", falhasAuth > 5 ? "MÉDIA" : "ALTA", "classe", falhasAuth > 5 ? "warn" : "ok"),
                    "latencia_ms", (System.nanoTime() - t0) / 1_000_000, "modulos", mod,
                    "alertas", o("total", ativos, "falha_auth", falhasAuth, "classe", ativos + falhasAuth > 0 ? "warn" : "ok"), "ultimas_acoes", ac);
            }
            case "merc_mapa": {
                int g = jogoDe(q);
                JSONArray ms = new JSONArray(), ops = new JSONArray();
                for (JSONObject mc : onde("mercenarios", "id_jogo", g)) {
                    JSONObject x = saida("mercenarios", mc, q), al = um("aliancas", "id_jogo", g, "mercenario_id", mc.getInt("id"));
                    if (al != null) {
                        boolean vis = !saida("aliancas", al, q).optBoolean("secreto") && !al.optString("latitude").isEmpty() && !al.optString("longitude").isEmpty();
                        x.put("estado", al.optString("estado")).put("alianca_lat", al.opt("latitude")).put("alianca_lng", al.opt("longitude")).put("alianca_marcador_exibir", vis);
                        if (vis) x.put("alianca_marcador_lat", al.opt("latitude")).put("alianca_marcador_lng", al.opt("longitude"));
                    }
                    ms.put(x);
                }
                for (JSONObject m : onde("membros", "id_jogo", g))
                    if (m.optInt("mercenario_id") > 0)
                        ops.put(o("operador_id", m.optInt("usuario_id"), "operador_nome", nomeDe(byId("contas", m.optInt("usuario_id"))), "mercenario_id", m.optInt("mercenario_id")));
                return ok("mercenarios", ms, "missoes", saidas("merc_missoes", onde("merc_missoes", "id_jogo", g), q), "operadores", ops);
            }
            case "realocar": {
                JSONObject m = membro(q.jogo(), p.optInt("operador_id"));
                if (m == null) return erro("OPERADOR_INVALIDO");
                m.put("mercenario_id", p.optInt("mercenario_id"));
                return ok();
            }
            case "missoes_mapa": {
                int g = jogoDe(q);
                if (!"mercenario".equals(p.optString("modo"))) return ok("missoes", saidas("missoes", onde("missoes", "id_jogo", g), q));
                JSONObject m = membro(g, uid);
                return ok("missoes", saidas("merc_missoes", onde("merc_missoes", "id_jogo", g, "mercenario_id", m == null ? -1 : m.optInt("mercenario_id")), q));
            }
            case "qr": {
                int g = jogoDe(q);
                String cod = p.optString("codigo").trim();
                for (JSONObject mi : onde("missoes", "id_jogo", g))
                    if (cod.equalsIgnoreCase(mi.optString("codigo_qr"))) {
                        novo("qr_leituras", o("id_jogo", g, "id_missao", mi.getInt("id"), "usuario_id", uid, "lat", p.opt("lat"), "lng", p.opt("lng")));
                        return ok("id_missao", mi.getInt("id"), "mensagem", "QR da missão \"" + mi.optString("titulo") + "\" registrado.");
                    }
                return erro("QR_INVALIDO");
            }
            case "prop_evento": {
                JSONObject pr = um("props", "id_jogo", q.jogo(), "identificador", p.optString("identificador_prop"));
                if (pr == null) return erro("PROP_NAO_ENCONTRADO");
                return ok("id", novo("props_eventos", p).put("id_prop", pr.getInt("id")).put("usuario_id", uid).getInt("id"));
            }
            case "canais": {
                int g = q.jogo();
                JSONObject j = byId("jogos", g);
                return ok("jogo", j == null ? null : o("id", g, "nome", j.optString("nome")), "exercitos", saidas("exercitos", onde("exercitos", "id_jogo", g), q),
                    "canais", saidas("canais", onde("canais", "id_jogo", g), q));
            }
            case "staff_criar": {
                if (p.optString("nome").trim().isEmpty()) return erro("NOME_OBRIGATORIO");
                JSONObject s = novo("staffs", o("id_jogo", q.jogo(), "nome", p.optString("nome").trim(), "funcao", p.optString("funcao"),
                    "telefone", p.optString("telefone"), "status", "ativo", "aceito", false));
                return link(s, q).put("id", s.getInt("id"));
            }
            case "staff_link": {
                JSONObject s = byId("staffs", p.optInt("staff_id"));
                return s == null || !meu(s, q) ? erro("STAFF_INVALIDO") : link(s, q);
            }
            case "emerg_tokens": {
                if ("gerar".equals(p.optString("acao"))) {
                    long exp = System.currentTimeMillis() + 86_400_000L;
                    JSONObject t = novo("emergencia_tokens", o("id_gm", uid, "codigo", hex(4).toUpperCase(Locale.ROOT), "expira_ms", exp, "expira_em", fmt(exp)));
                    return ok("token_gerado", t.getString("codigo"), "expira_em", t.getString("expira_em"));
                }
                JSONArray a = new JSONArray();
                for (JSONObject t : onde("emergencia_tokens", "id_gm", uid))
                    if (t.optLong("expira_ms") > System.currentTimeMillis()) a.put(o("token", t.optString("codigo"), "expira_em", t.optString("expira_em")));
                return ok("tokens", a);
            }
            case "para_convidar": {
                JSONArray a = new JSONArray();
                for (JSONObject c : onde("contas", "tipo", "operador", "confirmado", true))
                    if (membro(q.jogo(), c.getInt("id")) == null) a.put(o("id", c.getInt("id"), "nome", nomeDe(c)));
                return ok("operadores", a);
            }
            case "online": {
                JSONArray a = new JSONArray();
                for (JSONObject j : onde("jogos", "id_gm", uid))
                    for (JSONObject ps : onde("posicoes", "id_jogo", j.getInt("id")))
                        if (seg() - ps.optLong("ts") <= 600) {
                            JSONObject c = byId("contas", ps.optInt("usuario_id"));
                            a.put(o("nome", ps.optString("nome"), "tipo", ps.optString("tipo"), "id_jogo", j.getInt("id"), "atualizado_em", ps.optString("atualizado_em"),
                                "cidade_exibicao", c == null ? "—" : c.optString("cidade", "—"), "equipe_exibicao", c == null ? "—" : c.optString("equipe", "—")));
                        }
                return ok("sucesso", true, "total", a.length(), "operadores", a);
            }
            case "especialistas": {
                int g = q.jogo();
                JSONObject j = byId("jogos", g);
                if (j == null) return erro("JOGO_INVALIDO");
                Map<Integer, JSONArray> gr = new LinkedHashMap<>();
                for (JSONObject m : onde("membros", "id_jogo", g)) {
                    JSONObject c = byId("contas", m.optInt("usuario_id"));
                    gr.computeIfAbsent(m.optInt("exercito_id"), k -> new JSONArray()).put(o("operador_id", m.optInt("usuario_id"), "nome", nomeDe(c),
                        "equipe", c == null ? "" : c.optString("equipe"), "especialista_campo", m.optString("especialista_campo")));
                }
                JSONArray gs = new JSONArray();
                for (Map.Entry<Integer, JSONArray> e : gr.entrySet()) {
                    JSONObject ex = byId("exercitos", e.getKey());
                    gs.put(o("exercito_id", e.getKey(), "exercito_nome", ex == null ? "Sem exército" : ex.optString("nome"), "operadores", e.getValue()));
                }
                return ok("jogo_nome", j.optString("nome"), "tem_coluna_especialista", true, "lista_especialistas", new JSONArray(Arrays.asList(ESPECIALISTAS)),
                    "modalidade_rotulo", "paintball".equals(j.optString("tipo_jogo")) ? "Paintball" : "Airsoft", "grupos", gs);
            }
            case "especialistas_salvar": {
                JSONObject mp = p.optJSONObject("especialista_campo");
                if (mp == null) return erro("DADOS_INVALIDOS");
                for (Iterator<String> i = mp.keys(); i.hasNext(); ) {
                    String k = i.next();
                    JSONObject m = membro(q.jogo(), Integer.parseInt(k));
                    if (m != null) m.put("especialista_campo", mp.optString(k));
                }
                return ok();
            }
            case "convite_criar": {
                int g = q.jogo(), op = p.optInt("id_operador");
                JSONObject c = byId("contas", op);
                if (c == null || !"operador".equals(c.optString("tipo"))) return erro("OPERADOR_INVALIDO");
                String papel = p.optString("papel", "comando");
                JSONObject cv = novo("convites_comando", o("id_jogo", g, "id_operador", op, "papel", papel, "status", "pendente"));
                novo("notificacoes", o("usuario_id", op, "id_jogo", g, "tipo", "convite_comando", "lida", 0, "mensagem", o("convite_id", cv.getInt("id"),
                    "id_jogo", g, "jogo_nome", byId("jogos", g).optString("nome"), "gm_nome", nomeDe(q.conta), "papel", papel).toString()));
                return ok("id", cv.getInt("id"));
            }
            case "convite_aceitar": case "convite_recusar": {
                JSONObject cv = byId("convites_comando", p.optInt("id_convite"));
                if (cv == null || cv.optInt("id_operador") != uid) return erro("CONVITE_INVALIDO");
                if (!"pendente".equals(cv.optString("status"))) return erro("Convite já foi respondido.");
                int g = cv.optInt("id_jogo");
                cv.put("status", n.equals("convite_aceitar") ? "aceito" : "recusado");
                if (n.equals("convite_recusar")) return ok();
                entrar(g, uid, cv.optString("papel"), 0, 0, "convite_comando");
                novo("notificacoes", o("usuario_id", uid, "id_jogo", g, "tipo", "convite_comando_aceito", "lida", 0, "mensagem",
                    o("convite_id", cv.getInt("id"), "id_jogo", g, "jogo_nome", byId("jogos", g).optString("nome"), "papel", cv.optString("papel")).toString()));
                return ok("id_jogo_comando", g);
            }
            case "convocar": {
                int g = q.jogo(), op = p.optInt("id_operador");
                if (byId("contas", op) == null) return erro("OPERADOR_INVALIDO");
                if (membro(g, op) != null) return erro("JA_PARTICIPA");
                if (um("convocacoes", "id_jogo", g, "id_operador", op, "status", "pendente") != null) return erro("JA_CONVOCADO");
                return ok("id", novo("convocacoes", o("id_jogo", g, "id_operador", op, "status", "pendente")).getInt("id"));
            }
            case "conv_aceitar": case "conv_recusar": {
                JSONObject cv = byId("convocacoes", p.optInt("id"));
                if (cv == null || cv.optInt("id_operador") != uid || !"pendente".equals(cv.optString("status"))) return erro("CONVOCACAO_INVALIDA");
                cv.put("status", n.equals("conv_aceitar") ? "aceita" : "recusada");
                if (n.equals("conv_aceitar")) entrar(cv.optInt("id_jogo"), uid, null, 0, 0, "convocacao");
                return ok();
            }
            case "solicitar": {
                int g = q.jogo();
                if (byId("jogos", g) == null) return erro("JOGO_INVALIDO");
                if (membro(g, uid) != null) return erro("JA_PARTICIPA");
                if (um("solicitacoes", "id_jogo", g, "usuario_id", uid, "status", "pendente") != null) return erro("SOLICITACAO_PENDENTE");
                return ok("id", novo("solicitacoes", o("id_jogo", g, "usuario_id", uid, "status", "pendente")).getInt("id"));
            }
            case "pendentes": {
                JSONArray a = new JSONArray();
                for (JSONObject j : onde("jogos", "id_gm", uid)) {
                    int k = onde("solicitacoes", "id_jogo", j.getInt("id"), "status", "pendente").size();
                    if (k > 0) a.put(o("id", j.getInt("id"), "nome", j.optString("nome"), "total_solicitacoes", k));
                }
                return ok("jogos", a);
            }
            case "solicitacoes": {
                int g = q.jogo();
                return ok("solicitacoes", saidas("solicitacoes", onde("solicitacoes", "id_jogo", g), q), "exercitos", saidas("exercitos", onde("exercitos", "id_jogo", g), q),
                    "mercenarios", saidas("mercenarios", onde("mercenarios", "id_jogo", g), q));
            }
            case "sol_atualizar": {
                JSONObject s = byId("solicitacoes", p.optInt("id"));
                if (s == null || !meu(s, q)) return erro("SOLICITACAO_INVALIDA");
                String st = p.optString("status"), ex = p.optString("exercito");
                s.put("status", st).put("atualizado_em", agora());
                if (st.equals("aprovado")) {
                    int g = s.optInt("id_jogo"), merc = ex.startsWith("mercenario:") ? Integer.parseInt(ex.substring(11)) : 0;
                    JSONObject e = merc > 0 || ex.isEmpty() ? null : um("exercitos", "id_jogo", g, "nome", ex);
                    entrar(g, s.optInt("usuario_id"), null, e == null ? 0 : e.getInt("id"), merc, "solicitacao");
                }
                return ok();
            }
            case "notificacoes": {
                int g = jogoDe(q);
                List<JSONObject> l = onde("notificacoes", "usuario_id", uid);
                Collections.reverse(l);
                return ok("id_jogo", g, "notificacoes_taticas", saidas("notificacoes", l, q), "alertas", saidas("alertas", onde("alertas", "id_jogo", g), q));
            }
            case "cmd_jogos": {
                JSONArray a = new JSONArray();
                for (JSONObject m : onde("membros", "usuario_id", uid))
                    if (m.optString("papel").contains("comando"))
                        a.put(o("id", m.optInt("id_jogo"), "nome", byId("jogos", m.optInt("id_jogo")).optString("nome"), "papel", m.optString("papel"), "id_exercito", m.optInt("exercito_id")));
                return ok("lista", a);
            }
            case "cmd_contexto": {
                JSONObject cm = comando(q);
                if (cm == null || q.jogo() <= 0) return erro("SEM_PERMISSAO");
                q.ses.put("id_jogo", cm.optInt("id_jogo"));
                return ok("id_jogo", cm.optInt("id_jogo"), "id_exercito", cm.optInt("exercito_id"), "papel", cm.optString("papel"));
            }
            case "chat": {
                JSONObject m = meuMembro(q);
                if (m == null) return erro("SEM_JOGO");
                int g = m.optInt("id_jogo"), ex = m.optInt("exercito_id");
                JSONObject e = byId("exercitos", ex);
                return ok("id_jogo", g, "nome_jogo", byId("jogos", g).optString("nome"), "nome_exercito", e == null ? "" : e.optString("nome"),
                    "link_operadores", canal(g, "operadores", ex), "link_emergencia", canal(g, "emergencia", 0));
            }
            case "comunicar": {
                String rid = p.optString("request_id");
                if (!rid.isEmpty() && um("comunicados", "request_id", rid) != null) return ok("duplicado", true);
                JSONObject r = novo("comunicados", p).put("id_jogo", jogoDe(q)).put("usuario_id", uid).put("nome", nomeDe(q.conta));
                if (!r.has("tipo")) r.put("tipo", "relatorio");
                log("Comunicado " + r.optString("tipo"));
                return ok("id", r.getInt("id"));
            }
            case "cmd_html": {
                int g = jogoDe(q);
                JSONObject j = byId("jogos", g);
                if (j == null) return erro("JOGO_INVALIDO");
                StringBuilder h = new StringBuilder("<html><body><h1>").append(esc(j.optString("nome"))).append("</h1><h2>Squads</h2><ul>");
                for (JSONObject s : onde("squads", "id_jogo", g)) {
                    h.append("<li>").append(esc(s.optString("nome")));
                    JSONArray ms = s.optJSONArray("membros");
                    for (int i = 0; ms != null && i < ms.length(); i++)
                        h.append(" · ").append(esc(ms.getJSONObject(i).optString("nome_operador"))).append(" (").append(esc(ms.getJSONObject(i).optString("especialidade"))).append(")");
                    h.append("</li>");
                }
                h.append("</ul><h2>Ordens</h2><ul>");
                for (JSONObject o : onde("ordens", "id_jogo", g)) h.append("<li>").append(esc(o.optString("criada_em"))).append(" — ").append(esc(o.optString("texto"))).append("</li>");
                return ok("html", h.append("</ul></body></html>").toString());
            }
            case "cmd_operadores": {
                JSONObject cm = comando(q);
                if (cm == null) return erro("SEM_PERMISSAO");
                int g = cm.optInt("id_jogo");
                JSONArray a = new JSONArray();
                for (JSONObject m : onde("membros", "id_jogo", g, "exercito_id", cm.optInt("exercito_id"))) {
                    int u = m.optInt("usuario_id");
                    JSONObject ps = um("posicoes", "id_jogo", g, "usuario_id", u);
                    a.put(o("id", u, "nome", nomeDe(byId("contas", u)), "status_jogador", ps != null && seg() - ps.optLong("ts") < 300 ? "online" : "offline",
                        "ultima_atualizacao", ps == null ? "—" : ps.optString("atualizado_em")));
                }
                return ok("operadores", a);
            }
            case "squads": {
                int g = jogoDe(q);
                JSONArray cn = new JSONArray();
                for (int i = 1; i <= 8; i++) cn.put(o("num", i, "mhz", String.format(Locale.US, "%.5f", 446.00625 + 0.0125 * (i - 1)), "par_impar", i % 2 == 0 ? "PAR" : "IMPAR"));
                return ok("id_jogo", g, "squads", saidas("squads", onde("squads", "id_jogo", g), q), "tem_nome_equipe", true, "tem_frequencias", true,
                    "especialistas", new JSONArray(Arrays.asList(ESPECIALISTAS)), "canais", cn);
            }
            case "squad_salvar": case "squad_excluir": {
                JSONObject cm = comando(q);
                if (cm == null) return erro("SEM_PERMISSAO");
                int g = cm.optInt("id_jogo"), idM = p.optInt("id_membro"), idS = p.optInt("id_squad");
                JSONObject sq = null, mb = null;
                int pos = -1;
                for (JSONObject s : onde("squads", "id_jogo", g)) {
                    JSONArray ms = s.getJSONArray("membros");
                    for (int i = 0; i < ms.length(); i++) if (idM > 0 && ms.getJSONObject(i).optInt("id") == idM) { sq = s; mb = ms.getJSONObject(i); pos = i; }
                    if (idM <= 0 && s.optInt("id") == idS) sq = s;
                }
                if (n.equals("squad_excluir")) {
                    if (sq == null) return erro("NAO_ENCONTRADO");
                    if (mb != null) sq.getJSONArray("membros").remove(pos);
                    else c("squads").remove(sq);
                    return ok();
                }
                if (idM > 0 || idS > 0) {
                    if (sq == null) return erro("NAO_ENCONTRADO");
                    if (mb == null) mb = membroSquad(sq, p);
                    mb.put("nome_operador", p.optString("nome_operador").trim()).put("especialidade", p.optString("especialidade"));
                    if (idM <= 0) return ok("id", mb.getInt("id"));
                } else {
                    if (p.optString("nome_squad").trim().isEmpty()) return erro("NOME_OBRIGATORIO");
                    sq = novo("squads", o("id_jogo", g, "id_exercito", cm.optInt("exercito_id"), "membros", new JSONArray()));
                    JSONArray in = p.optJSONArray("membros");
                    for (int i = 0; in != null && i < in.length(); i++) membroSquad(sq, in.getJSONObject(i));
                }
                for (Iterator<String> i = p.keys(); i.hasNext(); ) {
                    String k = i.next();
                    if (k.startsWith("freq_") || k.equals("cor_hex") || k.equals("nome_equipe")) sq.put(k, p.get(k));
                }
                if (p.has("nome_squad")) sq.put("nome", p.optString("nome_squad").trim());
                return ok("id", sq.getInt("id"));
            }
            case "ordem_criar": {
                JSONObject cm = comando(q);
                if (cm == null) return erro("SEM_PERMISSAO");
                if (p.optString("texto").trim().isEmpty()) return erro("TEXTO_VAZIO");
                JSONObject r = novo("ordens", p).put("id_jogo", cm.optInt("id_jogo")).put("id_exercito", p.optInt("id_exercito", cm.optInt("exercito_id")))
                    .put("remetente_id", uid).put("remetente_nome", nomeDe(q.conta)).put("status", "enviada").put("criada_em", agora());
                log("Ordem #" + r.getInt("id"));
                return ok("id", r.getInt("id"));
            }
            case "ordens_cmd": {
                JSONObject cm = comando(q);
                if (cm == null) return ok("id_jogo", 0, "id_exercito", 0, "ordens", new JSONArray());
                List<JSONObject> l = onde("ordens", "id_jogo", cm.optInt("id_jogo"), "id_exercito", cm.optInt("exercito_id"));
                Collections.reverse(l);
                return ok("id_jogo", cm.optInt("id_jogo"), "id_exercito", cm.optInt("exercito_id"), "ordens", saidas("ordens", l, q));
            }
            case "ordem_reenviar": case "ordem_apagar": {
                JSONObject cm = comando(q), r = byId("ordens", p.optInt("id_ordem"));
                if (cm == null || r == null || r.optInt("id_jogo") != cm.optInt("id_jogo")) return erro("NAO_ENCONTRADO");
                if (n.equals("ordem_apagar")) { c("ordens").remove(r); return ok(); }
                r.put("id", ++seq).put("status", "reenviada").put("reenviada_em", agora()).remove("lidas");
                r.remove("confirmadas");
                return ok("id", seq);
            }
            case "ordens_op": {
                JSONObject m = meuMembro(q);
                if (m == null) return ok("ordens", new JSONArray());
                List<JSONObject> l = ordensVisiveis(m);
                Collections.reverse(l);
                return ok("id_jogo", m.optInt("id_jogo"), "ordens", saidas("ordens", l, q));
            }
            case "ordem_lida": case "ordem_confirmada": {
                JSONObject r = byId("ordens", p.optInt("id_ordem"));
                if (r == null) return erro("NAO_ENCONTRADO");
                for (String k : n.equals("ordem_lida") ? new String[] {"lidas"} : new String[] {"lidas", "confirmadas"}) {
                    if (!r.has(k)) r.put(k, new JSONObject());
                    if (!r.getJSONObject(k).has("" + uid)) r.getJSONObject(k).put("" + uid, agora());
                }
                return ok();
            }
            case "mapa_alertas": {
                JSONObject m = meuMembro(q);
                int since = p.optInt("since_id"), max = 0, novo = since;
                JSONArray a = new JSONArray();
                for (JSONObject o : m == null ? new ArrayList<JSONObject>() : ordensVisiveis(m)) {
                    int id = o.getInt("id");
                    max = Math.max(max, id);
                    if (id > since) { a.put(saida("ordens", o, q)); novo = Math.max(novo, id); }
                }
                return ok("ordens", a, "since_id", novo, "max_ordem_id_enviada", max);
            }
            case "ferido_status": {
                JSONObject f = null;
                for (JSONObject o : onde("feridos", "id_jogo", jogoDe(q), "ativo", true)) f = o;
                return f == null ? ok("ativo", false) : ok("ativo", true, "ativado_em", f.optString("ativado_em"), "lat", f.opt("lat"), "lng", f.opt("lng"),
                    "usuario_id", f.optInt("usuario_id"), "nome", f.optString("nome"));
            }
            case "ferido_ativar": {
                int g = jogoDe(q);
                if (g <= 0) return erro("JOGO_INVALIDO");
                JSONObject f = um("feridos", "id_jogo", g, "usuario_id", uid);
                if (f == null) f = novo("feridos", o("id_jogo", g, "usuario_id", uid));
                f.put("ativo", true).put("ativado_em", agora()).put("nome", nomeDe(q.conta)).put("lat", p.opt("lat")).put("lng", p.opt("lng"));
                log("Alerta de ferido: " + nomeDe(q.conta));
                return ok("ativado_em", f.getString("ativado_em"));
            }
            case "ferido_desativar": {
                for (JSONObject f : onde("feridos", "id_jogo", jogoDe(q), "ativo", true)) f.put("ativo", false).put("desativado_em", agora());
                return ok();
            }
            case "gps": {
                int g = q.jogo();
                if (g <= 0) return erro("JOGO_INVALIDO");
                JSONArray ps = p.optJSONArray("posicoes");
                if (ps == null) ps = new JSONArray().put(o("lat", p.opt("lat"), "lng", p.opt("lng")));
                int k = 0;
                for (int i = 0; i < ps.length(); i++) {
                    double la = ps.getJSONObject(i).optDouble("lat"), ln = ps.getJSONObject(i).optDouble("lng");
                    if (!Double.isNaN(la) && !Double.isNaN(ln)) { posicao(q, g, uid, la, ln, "gps"); k++; }
                }
                return ok("sucesso", true, "recebidas", k);
            }
            case "snapshot": {
                long since = p.optLong("since_unix"), cur = 0;
                JSONArray a = posicoes(jogoDe(q), since);
                for (int i = 0; i < a.length(); i++) cur = Math.max(cur, a.getJSONObject(i).optLong("ts"));
                return ok("lista", a, "cursor_unix", cur > 0 ? cur : since);
            }
            case "lora_vincular": {
                int g = q.jogo();
                String dev = p.optString("dev_id").trim();
                if (g <= 0 || dev.isEmpty()) return erro("DADOS_INCOMPLETOS");
                JSONObject m = membro(g, uid), d = um("lora", "id_jogo", g, "dev_id", dev);
                if (m == null) return erro("NAO_PARTICIPA");
                if (d == null) d = novo("lora", o("id_jogo", g, "dev_id", dev));
                d.put("operador_id", uid).put("operador_nome", nomeDe(q.conta)).put("apelido", q.conta.optString("apelido")).put("exercito_id", m.optInt("exercito_id"));
                return ok("id", d.getInt("id"));
            }
            case "lora_pos": {
                JSONObject d = null;
                for (JSONObject x : onde("lora", "dev_id", p.optString("dev_id").trim())) d = x;
                if (d == null) return erro("DISPOSITIVO_NAO_VINCULADO");
                double la = p.optDouble("lat"), ln = p.optDouble("lng");
                if (Double.isNaN(la) || Double.isNaN(ln)) return erro("POSICAO_INVALIDA");
                d.put("ultima_lat", la).put("ultima_lng", ln).put("ultima_em", agora()).put("ultima_bateria", p.opt("bateria"));
                posicao(q, d.optInt("id_jogo"), d.optInt("operador_id"), la, ln, "lora");
                return ok("sucesso", true);
            }
            case "monitor": {
                JSONObject m = meuMembro(q), j = m == null ? null : byId("jogos", m.optInt("id_jogo")), c = q.conta == null ? new JSONObject() : q.conta;
                int g = j == null ? 0 : j.getInt("id");
                JSONObject ps = um("posicoes", "id_jogo", g, "usuario_id", uid);
                List<JSONObject> cl = onde("clima", "id_jogo", g);
                Matcher ano = Pattern.compile("\\d{4}").matcher(c.optString("data_nascimento"));
                return ok("monitor", o("suporte_vida", o("operador_idade", ano.find() ? Calendar.getInstance().get(Calendar.YEAR) - Integer.parseInt(ano.group()) : 0,
                    "jogo_nome", j == null ? "" : j.optString("nome"), "jogo_local", j == null ? "" : j.optString("local_nome", j.optString("endereco")),
                    "evento_status", j == null ? "" : j.optString("status"), "clima_label", cl.isEmpty() ? "" : cl.get(cl.size() - 1).optString("tipo_clima"),
                    "tempo_em_jogo_min", ps == null ? 0 : (seg() - ps.optLong("inicio_ts")) / 60, "risco_ambiental", cl.isEmpty() ? "baixo" : "moderado",
                    "recomendacoes", new JSONArray())));
            }
            default: return erro("ROTA_DESCONHECIDA", 404);
        }
    }

    // ---- state helpers ----

    private List<JSONObject> c(String n) { return cols.computeIfAbsent(n, k -> new ArrayList<>()); }

    private JSONObject byId(String col, int id) {
        for (JSONObject o : c(col)) if (o.optInt("id") == id) return o;
        return null;
    }

    private List<JSONObject> onde(String col, Object... kv) {
        List<JSONObject> l = new ArrayList<>();
        outer:
        for (JSONObject o : c(col)) {
            for (int i = 0; i < kv.length; i += 2) if (!eq(o.opt((String) kv[i]), kv[i + 1])) continue outer;
            l.add(o);
        }
        return l;
    }

    private JSONObject um(String col, Object... kv) { List<JSONObject> l = onde(col, kv); return l.isEmpty() ? null : l.get(0); }

    private JSONObject novo(String col, JSONObject campos) throws Exception {
        JSONObject o = new JSONObject().put("id", ++seq).put("criado_em", agora());
        copiar(campos, o, "token", "id");
        c(col).add(o);
        return o;
    }

    private void log(String msg) { c("acoes").add(o("mensagem", msg, "criado_em", agora())); }

    private JSONObject contaPorEmail(String e) {
        for (JSONObject c : c("contas")) if (c.optString("email").equalsIgnoreCase(String.valueOf(e).trim())) return c;
        return null;
    }

    private JSONObject contaPorTelefone(String t) {
        String d = digitos(t);
        for (JSONObject c : c("contas")) if (!d.isEmpty() && d.equals(digitos(c.optString("telefone")))) return c;
        return null;
    }

    private static String nomeDe(JSONObject c) { return c == null ? "" : c.optString("nome"); }

    private boolean pago(Req q) { return q.conta != null && q.conta.optBoolean("pago"); }

    /** Whether the record's game (or the game itself) belongs to the calling GM. */
    private boolean meu(JSONObject x, Req q) {
        JSONObject j = x.has("id_gm") ? x : byId("jogos", x.optInt("id_jogo"));
        return j != null && j.optInt("id_gm") == q.uid();
    }

    private JSONObject membro(int g, int uid) { return um("membros", "id_jogo", g, "usuario_id", uid); }

    private int jogoDe(Req q) {
        int g = q.jogo();
        if (g > 0 || q.uid() == 0) return g;
        JSONObject m = um("membros", "usuario_id", q.uid());
        return m == null ? 0 : m.optInt("id_jogo");
    }

    private JSONObject meuMembro(Req q) { int g = jogoDe(q); return g > 0 ? membro(g, q.uid()) : null; }

    private JSONObject comando(Req q) {
        int g = q.jogo();
        for (JSONObject m : onde("membros", "usuario_id", q.uid()))
            if ((g <= 0 || m.optInt("id_jogo") == g) && m.optString("papel").contains("comando")) return m;
        return null;
    }

    private JSONObject entrar(int g, int uid, String papel, int ex, int merc, String origem) throws Exception {
        JSONObject m = membro(g, uid);
        if (m == null) m = novo("membros", o("id_jogo", g, "usuario_id", uid, "papel", "operador", "exercito_id", 0, "mercenario_id", 0, "status", "ativo", "origem_entrada", origem));
        if (papel != null) m.put("papel", papel);
        if (ex > 0) m.put("exercito_id", ex);
        if (merc > 0) m.put("mercenario_id", merc);
        log("Entrada no jogo #" + g + ": " + nomeDe(byId("contas", uid)));
        return m;
    }

    private static String entrada(JSONObject m) {
        return m.optInt("mercenario_id") > 0 ? "mercenario" : m.optString("papel").contains("comando") ? "comando" : "operador";
    }

    private JSONObject papelLogin(JSONObject c, String tipoAcesso) {
        if (!tipoAcesso.equals("operador") && !tipoAcesso.equals("gamemaster")) return erro("TIPO_INVALIDO");
        boolean gm = "gamemaster".equals(c.optString("tipo"));
        if (gm != tipoAcesso.equals("gamemaster")) return erro(gm ? "PERFIL_GM" : "PERFIL_OP");
        return null;
    }

    private JSONObject entrou(JSONObject c) throws Exception {
        int uid = c.getInt("id");
        JSONArray js = new JSONArray();
        for (JSONObject m : onde("membros", "usuario_id", uid)) {
            JSONObject j = byId("jogos", m.optInt("id_jogo"));
            if (j != null) js.put(o("id", j.getInt("id"), "nome", j.optString("nome"), "entrada_como", entrada(m)));
        }
        return ok("token", sessao(uid, c.optString("tipo"), 0, 0), "usuario_id", uid, "tipo", c.optString("tipo"), "nome", c.optString("nome"), "jogos", js);
    }

    private String sessao(int uid, String tipo, int g, int staff) {
        String t = hex(16);
        sessoes.put(t, o("usuario_id", uid, "tipo", tipo, "id_jogo", g, "staff_id", staff, "criado_em", agora()));
        return t;
    }

    private JSONObject link(JSONObject s, Req q) throws Exception {
        String t = hex(16);
        s.put("link_token", t).put("aceito", false);
        return ok("link", "http://" + q.host() + "/staff/entrar.php?token=" + t, "link_app", "havok://staff/entrar?token=" + t);
    }

    private String canal(int g, String tipo, int ex) { JSONObject c = um("canais", "id_jogo", g, "tipo", tipo, "exercito_id", ex); return c == null ? "" : c.optString("invite_link"); }

    private JSONObject membroSquad(JSONObject sq, JSONObject de) throws Exception {
        JSONObject m = o("id", ++seq, "nome_operador", de.optString("nome_operador").trim(), "especialidade", de.optString("especialidade"));
        sq.getJSONArray("membros").put(m);
        return m;
    }

    private List<JSONObject> ordensVisiveis(JSONObject m) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject o : onde("ordens", "id_jogo", m.optInt("id_jogo")))
            if (o.optInt("id_exercito") == 0 || o.optInt("id_exercito") == m.optInt("exercito_id")) l.add(o);
        return l;
    }

    /** A GPS or LoRa fix: one position per operator (or staff) per game, as the snapshot and the stream list it. */
    private void posicao(Req q, int g, int uid, double lat, double lng, String origem) throws Exception {
        int st = q.ses == null ? 0 : q.ses.optInt("staff_id");
        JSONObject m = membro(g, uid), c = byId("contas", uid), s = byId("staffs", st);
        JSONObject ps = st > 0 ? um("posicoes", "id_jogo", g, "staff_id", st) : um("posicoes", "id_jogo", g, "usuario_id", uid, "staff_id", 0);
        if (ps == null) ps = novo("posicoes", o("id_jogo", g, "usuario_id", st > 0 ? 0 : uid, "staff_id", st, "inicio_ts", seg()));
        ps.put("tipo", st > 0 ? "staff" : m != null && m.optInt("mercenario_id") > 0 ? "mercenario" : "operador").put("lat", lat).put("lng", lng)
            .put("origem", origem).put("ts", seg()).put("atualizado_em", agora()).put("nome", st > 0 ? nomeDe(s) : nomeDe(c))
            .put("apelido", c == null ? "" : c.optString("apelido")).put("papel", m == null ? "" : m.optString("papel"))
            .put("mercenario_id", m == null ? 0 : m.optInt("mercenario_id"));
        versaoPos++;
        notifyAll();
    }

    private JSONArray posicoes(int g, long since) throws Exception {
        JSONArray a = new JSONArray();
        for (JSONObject ps : onde("posicoes", "id_jogo", g)) if (since <= 0 || ps.optLong("ts") >= since) a.put(new JSONObject(ps.toString()));
        return a;
    }

    // ---- small utilities ----

    private interface Acao<T> { T run() throws Exception; }

    private static <T> T exec(Acao<T> a) {
        try { return a.run(); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static JSONObject o(Object... kv) {
        return exec(() -> {
            JSONObject o = new JSONObject();
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
            return o;
        });
    }

    private static JSONObject ok(Object... kv) { return exec(() -> o(kv).put("ok", true)); }

    private static JSONObject erro(String code) { return o("ok", false, "erro", code); }

    private static JSONObject erro(String code, int http) { return o("ok", false, "erro", code, "_http", http); }

    private static void copiar(JSONObject de, JSONObject para, String... fora) throws Exception {
        for (Iterator<String> i = de.keys(); i.hasNext(); ) {
            String k = i.next();
            if (!Arrays.asList(fora).contains(k)) para.put(k, de.get(k));
        }
    }

    private static boolean eq(Object a, Object b) {
        return a != null && b != null && a != JSONObject.NULL && String.valueOf(a).equals(String.valueOf(b));
    }

    private static String digitos(String s) { return String.valueOf(s).replaceAll("\\D", ""); }

    private static boolean cpf(String c) {
        if (c.length() != 11 || c.chars().distinct().count() == 1) return false;
        for (int n = 9; n < 11; n++) {
            int s = 0;
            for (int i = 0; i < n; i++) s += (c.charAt(i) - '0') * (n + 1 - i);
            if ((s * 10) % 11 % 10 != c.charAt(n) - '0') return false;
        }
        return true;
    }

    private static double distKm(double la1, double ln1, double la2, double ln2) {
        double dl = Math.toRadians(la2 - la1), dn = Math.toRadians(ln2 - ln1);
        double h = Math.sin(dl / 2) * Math.sin(dl / 2) + Math.cos(Math.toRadians(la1)) * Math.cos(Math.toRadians(la2)) * Math.sin(dn / 2) * Math.sin(dn / 2);
        return 12742 * Math.asin(Math.sqrt(h));
    }

    private String codigo6() { return String.format("%06d", rnd.nextInt(1_000_000)); }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        rnd.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static String b64(byte[] b) { return Base64.getUrlEncoder().withoutPadding().encodeToString(b); }

    private static String agora() { return fmt(System.currentTimeMillis()); }

    private static String fmt(long ms) { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(ms)); }

    private static long seg() { return System.currentTimeMillis() / 1000; }

    private static String esc(String s) { return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

    /** A 16x16 solid PNG, the placeholder for every icon the app fetches. */
    private static byte[] png(int rgb) throws Exception {
        int w = 16;
        byte[] raw = new byte[w * (1 + 3 * w)];
        for (int y = 0; y < w; y++)
            for (int x = 0; x < w; x++)
                for (int k = 0; k < 3; k++) raw[y * (1 + 3 * w) + 1 + 3 * x + k] = (byte) (rgb >> (16 - 8 * k));
        Deflater d = new Deflater();
        d.setInput(raw);
        d.finish();
        byte[] buf = new byte[4096];
        int n = d.deflate(buf);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        DataOutputStream s = new DataOutputStream(o);
        s.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        ByteArrayOutputStream ih = new ByteArrayOutputStream();
        new DataOutputStream(ih).writeInt(w);
        new DataOutputStream(ih).writeInt(w);
        ih.write(new byte[] {8, 2, 0, 0, 0});
        chunk(s, "IHDR", ih.toByteArray());
        chunk(s, "IDAT", Arrays.copyOf(buf, n));
        chunk(s, "IEND", new byte[0]);
        return o.toByteArray();
    }

    private static void chunk(DataOutputStream s, String tipo, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(tipo.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        s.writeInt(data.length);
        s.write(tipo.getBytes(StandardCharsets.US_ASCII));
        s.write(data);
        s.writeInt((int) crc.getValue());
    }
}
