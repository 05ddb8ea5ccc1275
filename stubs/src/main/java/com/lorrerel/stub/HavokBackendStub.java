/*
 * An in-process HTTP backend for tests. handle normalises the request path, and Req gathers the
 * query, multipart, JSON or form fields and the session token. ROTAS then picks either a generic
 * list, save, delete or get on an in-memory collection, or a named rule in regra. Route handling
 * and the public test helpers run under the instance lock, so the records, the sessions and the id
 * counter seq stay consistent across the pool threads. posicao bumps versaoPos and calls
 * notifyAll, which wakes the event-stream loops waiting on that same lock. An error body may carry
 * _http, which handle turns into the status code and then removes.
 */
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
  // "path role op collection ...": path under api/ (process/... as is) without ".php"; role - none,
  // u session, g GM with a plan (else 403 trial_encerrado); op L list: key, filters (id_jogo = the
  // game, f=@ = the caller, other names = equal to the param when sent); S save / D delete / G get:
  // match "param[:field],..." ('-' = always new), then S fixed fields a=b, G wrap key; X rule name.
  private static final Map<String, String[]> ROTAS = new HashMap<>();
  static {
    for (String r : new String[] {
      "auth/registrar_app - X registrar", "auth/confirmar_codigo_app - X confirmar", "auth/reenviar_codigo_app - X reenviar",
      "auth/login_app - X login", "auth/esqueci_senha_app - X esqueci", "auth/turnstile_config - X turnstile",
      "auth/perfil_status_app u X perfil_status", "auth/completar_cadastro u X completar", "auth/emergencial_login_app - X emergencial",
      "auth/staff_entrar_app - X staff_entrar", "auth/gamemaster_regra u X regra_gm", "auth/operador_regra u X regra_op",
      "gm/assinatura_gm_app u X assinatura", "operador/assinatura_operador_app u X assinatura",
      "auth/webauthn_register_options - X wa_opt", "auth/webauthn_login_options - X wa_opt",
      "auth/webauthn_register_verify - X wa_reg", "auth/webauthn_login_verify - X wa_login",
      "perfil/obter_app u X perfil", "perfil/salvar_edicao_operador_app u X perfil_salvar", "perfil/salvar_foto_operador_app u X foto",
      "cep/consulta - X cep", "suporte/contato_app - S suporte -", "app/atualizacao_apk - X apk", "app/apk_download_registrar_app - S apk_downloads -",
      "jogo/criar_jogo_app g S jogos - status=planejado", "jogo/atualizar_jogo g S jogos jogo_id:id", "jogo/excluir_jogo_app g D jogos id_jogo:id",
      "jogo/listar_gm_app g L jogos jogos id_gm=@", "gm/jogo_obter_app g G jogos id_jogo:id jogo", "mapa/jogo_get - G jogos id:id",
      "jogo/listar_para_solicitar_app u X jogos_abertos", "gm/painel_resumo_jogos_app g X painel", "gm/relatorio_jogo_completo_app g X relatorio",
      "gm/home_status - X home",
      "exercitos/listar_app g L exercitos exercitos id_jogo", "exercitos/salvar_exercito_app g S exercitos -",
      "exercitos/editar_exercito_app g S exercitos id_exercito:id", "exercitos/excluir_exercito_app g D exercitos id_exercito:id",
      "mercenarios/listar_app g L mercenarios mercenarios id_jogo", "mercenarios/salvar_app g S mercenarios -",
      "mercenarios/atualizar_app g S mercenarios mercenario_id:id", "mercenarios/excluir_app g D mercenarios mercenario_id:id",
      "mercenarios/aliancas_listar_app g L aliancas aliancas id_jogo mercenario_id", "mercenarios/alianca_salvar_app g S aliancas mercenario_id",
      "mercenarios/alianca_excluir_app g D aliancas mercenario_id", "mercenarios/missoes_listar_app g L merc_missoes missoes id_jogo mercenario_id",
      "mercenarios/missao_salvar_app g S merc_missoes missao_id:id", "mercenarios/missao_excluir_app g D merc_missoes missao_id:id",
      "mercenarios/mapa_info_app u X merc_mapa", "mercenarios/realocar_operador_app g X realocar",
      "operacoes/listar_app g L operacoes operacoes id_jogo", "operacoes/salvar_app g S operacoes operacao_id:id",
      "operacoes/excluir_app g D operacoes operacao_id:id", "zonas/listar_zonas_gm_app g L zonas zonas id_jogo",
      "zonas/salvar_zona_app g S zonas id_zona:id", "zonas/excluir_zona_app g D zonas id_zona:id", "mapa/listar_zonas_app u L zonas zonas id_jogo",
      "clima/listar_eventos_app g L clima eventos id_jogo", "clima/listar_eventos g L clima eventos id_jogo",
      "clima/aplicar_app g S clima - status=ativo", "clima/excluir_app g D clima id:id", "clima/verificar_mapa u L clima eventos id_jogo",
      "missao/criar_missao_app g S missoes - origem=normal", "missao/salvar_missao_app g S missoes id_missao:id",
      "missoes/criar_missao_avancada_app g S missoes - origem=avancada", "missoes/salvar_missao_avancada_app g S missoes id_missao:id",
      "missoes/excluir_missao_app g D missoes id_missao:id", "missoes/listar_missoes_gm_app g L missoes missoes id_jogo",
      "mapa/missoes_listar_app u X missoes_mapa", "comando/missoes_listar_app u L missoes missoes id_jogo", "qrcold/ler_qr_app u X qr",
      "mapa/checkpoints_listar u L checkpoints checkpoints id_jogo", "mapa/linhas_listar u L linhas linhas id_jogo",
      "props/listar_gm g L props props id_jogo", "props/listar_por_jogo u L props props id_jogo", "props/listar_por_jogo_app u L props props id_jogo",
      "props/registrar_evento_app u X prop_evento", "vip/listar u L vips vips id_jogo", "ranking/listar_por_jogo g L ranking ranking id_jogo",
      "gm/pontuacao_resumo_app g X pontuacao", "gm/drone_sessoes_ativas g L drone_sessoes sessoes id_jogo",
      "drone/sessoes_ativas_ver u L drone_sessoes sessoes id_jogo", "drone/playback_obter u G drone_sessoes id_sessao:id",
      "drone/meus_drones_app u L drones drones usuario_id=@", "drone/ingestao_obter_app u G drones id_sessao",
      "telegram/canais_listar_app g X canais", "telegram/canais_salvar_app g S canais tipo,exercito_id",
      "gm/staffs_listar_app g L staffs staffs id_jogo", "gm/staff_criar_app g X staff_criar", "gm/staff_gerar_link_app g X staff_link",
      "gm/staff_status_app g S staffs staff_id:id", "gm/emergencia_tokens_app g X emerg_tokens", "gm/visitantes_listar_app g L visitantes visitantes id_gm=@",
      "gm/operadores_listar_app g L membros operadores id_jogo", "gm/operadores_para_convidar_app g X para_convidar", "gm/operadores_online g X online",
      "gm/operadores_especialista_qrcold_app g X especialistas", "gm/operadores_especialista_salvar g X especialistas_salvar",
      "gm/convite_comando_criar_app g X convite_criar", "operador/convite_comando_aceitar u X convite_aceitar",
      "operador/convite_comando_recusar u X convite_recusar", "convocar/enviar_app g X convocar",
      "convocar/listar_gm_app g L convocacoes convocacoes id_jogo", "convocar/listar_operador_app u L convocacoes convocacoes id_operador=@",
      "convocar/aceitar_app u X conv_aceitar", "convocar/recusar_app u X conv_recusar", "solicitacoes_jogo/criar_app u X solicitar",
      "solicitacoes_jogo/listar_minhas_app u L solicitacoes solicitacoes usuario_id=@", "solicitacoes_jogo/jogos_com_pendentes_app g X pendentes",
      "solicitacoes_jogo/listar_app g X solicitacoes", "solicitacoes_jogo/atualizar_app g X sol_atualizar", "notificacoes/listar u X notificacoes",
      "comando/jogos_contexto_listar_app u X cmd_jogos", "comando/contexto_jogo_app u X cmd_contexto", "comando/sair_modo_operador_app u X sair_comando",
      "comando/chat_contexto_app u X chat", "operador/chat_contexto_app u X chat", "operador/comunicar_telegram u X comunicar",
      "comando/relatorio_imprimir_telegram_grupo u X comunicar", "comando/relatorio_comando_impressao_html_app u X cmd_html",
      "comando/operadores_status_app u X cmd_operadores", "comando/squads_listar u L squads squads id_jogo", "comando/status_squads_app u X squads",
      "comando/squad_membro_salvar_app u X squad_salvar", "comando/squad_membro_excluir_app u X squad_excluir",
      "ordens/criar_app u X ordem_criar", "ordens/listar_comando_app u X ordens_cmd", "ordens/reenviar_comando_app u X ordem_reenviar",
      "ordens/apagar_comando_app u X ordem_apagar", "ordens/listar_operador_app u X ordens_op", "ordens/marcar_lida_app u X ordem_lida",
      "ordens/marcar_confirmada_app u X ordem_confirmada", "ordens/mapa_alertas u X mapa_alertas",
      "alerta_ferido/status u X ferido_status", "alerta_ferido/ativar u X ferido_ativar", "alerta_ferido/desativar u X ferido_desativar",
      "process/gps/enviar_localizacao_app u X gps", "mapa/localizacao_stream u X snapshot", "lora/dispositivos_listar_app u L lora dispositivos id_jogo",
      "lora/dispositivo_vincular_app u X lora_vincular", "v1/lora/posicao_enviar u X lora_pos", "status/monitor_operador u X monitor",
    }) {
      String[] t = r.split(" ");
      ROTAS.put((t[0].startsWith("process/") ? "" : "api/") + t[0] + ".php", t);
    }
  }
  /** Collections that no path of the app writes (the GM fills them on the web): tests seed them. */
  private static final List<String> SEMEAVEIS = Arrays.asList("checkpoints", "linhas", "props", "vips", "drones", "drone_sessoes", "alertas", "ranking", "pontuacao");
  private static final List<String> ESPECIALISTAS = Arrays.asList("Médico", "Sniper", "Rádio", "Engenheiro", "Explosivos", "Batedor");
  private static final String[] CEPS = {"01310100|Avenida Paulista|Bela Vista|São Paulo|SP", "20040002|Rua da Assembleia|Centro|Rio de Janeiro|RJ",
    "30130010|Avenida Afonso Pena|Centro|Belo Horizonte|MG", "70040010|Esplanada dos Ministérios|Zona Cívico-Administrativa|Brasília|DF"};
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

  // ---- for tests ----

  public static HavokBackendStub start() {
    HavokBackendStub s = new HavokBackendStub();
    s.pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "HavokBackendStub"); t.setDaemon(true); return t; });
    s.http = exec(() -> HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
    s.http.createContext("/", s::handle);
    s.http.setExecutor(s.pool);
    s.http.start();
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
    exec(() -> c.put("pago", pago).put("plano", pago ? o("plano_codigo", "manual", "status", "ativa", "periodo_inicio", agora(), "periodo_fim", "") : null));
  }

  /** GM accounts only: the app registers operators; command and staff come from the GM's invites and links. */
  public synchronized int seedAccount(String tipo, String nome, String email, String senha) {
    if (!"gamemaster".equals(tipo)) throw new IllegalArgumentException("only gamemaster accounts are seeded; the app makes the others");
    if (contaPorEmail(email) != null) throw new IllegalArgumentException("e-mail in use: " + email);
    return exec(() -> novo("contas", o("nome", nome, "email", email.trim().toLowerCase(Locale.ROOT), "telefone", "", "senha", senha, "tipo", tipo,
      "confirmado", true, "cadastro_completo", true, "pago", false)).getInt("id"));
  }

  /** Adds a record to a collection that no path of the app writes (checkpoints, linhas, props, vips, drones, ...). */
  public synchronized int seed(int idJogo, String colecao, JSONObject campos) {
    if (!SEMEAVEIS.contains(colecao)) throw new IllegalArgumentException("the app writes " + colecao + " itself; seedable: " + SEMEAVEIS);
    return exec(() -> novo(colecao, campos).put("id_jogo", idJogo).getInt("id"));
  }

  /** Copies of what a collection holds (all games when idJogo <= 0), for a test to inspect. */
  public synchronized JSONArray records(int idJogo, String colecao) {
    JSONArray a = new JSONArray();
    for (JSONObject x : c(colecao)) if (idJogo <= 0 || x.optInt("id_jogo") == idJogo) a.put(exec(() -> new JSONObject(x.toString())));
    return a;
  }

  /** Publishes an APK for the update check (the app has no way to publish one). */
  public synchronized void setApkRelease(int versionCode, String versionName, byte[] bytes, boolean obrigatoria, String notas) {
    arquivos.put("downloads/havok_" + versionCode + ".apk", bytes);
    apk = o("version_code", versionCode, "version_name", versionName, "obrigatoria", obrigatoria, "notas", notas, "arquivo", "downloads/havok_" + versionCode + ".apk");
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
      String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
      form(ex.getRequestURI().getRawQuery());
      int b = ct.toLowerCase(Locale.ROOT).indexOf("boundary=");
      if (ct.toLowerCase(Locale.ROOT).contains("multipart/") && b > 0) {
        for (String part : new String(corpo, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + ct.substring(b + 9).replace("\"", "").trim()))) {
          int h = part.indexOf("\r\n\r\n");
          Matcher n = Pattern.compile("name=\"([^\"]*)\"").matcher(h < 0 ? "" : part.substring(0, h));
          if (!n.find()) continue;
          String t = part.substring(h + 4);
          byte[] v = (t.endsWith("\r\n") ? t.substring(0, t.length() - 2) : t).getBytes(StandardCharsets.ISO_8859_1);
          Matcher f = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, h));
          if (f.find()) { arquivo = v; nomeArquivo = f.group(1); } else p.put(n.group(1), new String(v, StandardCharsets.UTF_8));
        }
      } else {
        String s = new String(corpo, StandardCharsets.UTF_8).trim();
        if (s.startsWith("{")) copiar(new JSONObject(s), p); else form(s);
      }
      token = p.optString("token", "");
      String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
      if (token.isEmpty() && auth.startsWith("Bearer ")) token = auth.substring(7).trim();
    }

    private void form(String s) throws Exception {
      for (String kv : s == null || s.isEmpty() ? new String[0] : s.split("&")) {
        int i = kv.indexOf('=');
        if (i > 0) p.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
      }
    }

    int uid() { return ses == null ? 0 : ses.optInt("usuario_id"); }
    int jogoParam() { return p.optInt("id_jogo", p.optInt("jogo_id", 0)); }
    /** The game named by the request, else the session's (staff, emergency, command context). */
    int jogo() { int g = jogoParam(); return g > 0 || ses == null ? g : ses.optInt("id_jogo"); }
    String url(String resto) { String h = ex.getRequestHeaders().getFirst("Host"); return "http://" + (h == null ? "127.0.0.1:" + http.getAddress().getPort() : h) + "/" + resto; }
  }

  private void handle(HttpExchange ex) {
    try {
      String path = URLDecoder.decode(ex.getRequestURI().toString().split("\\?")[0], "UTF-8").replaceAll("/+", "/").replaceFirst("^/", "");
      Req q = new Req(ex, path, ex.getRequestBody().readAllBytes());
      String[] r = ROTAS.get(path);
      if (r != null && r[3].equals("snapshot") && !"snapshot".equals(q.p.optString("modo"))
        && String.valueOf(ex.getRequestHeaders().getFirst("Accept")).contains("text/event-stream")) { stream(q); return; }
      JSONObject resp;
      synchronized (this) {
        if (r == null && estatico(q)) return;
        resp = r == null ? erro("ROTA_DESCONHECIDA", 404) : rota(r, q);
      }
      int st = resp.optInt("_http", 200);
      resp.remove("_http");
      enviar(ex, st, "application/json; charset=utf-8", resp.toString().getBytes(StandardCharsets.UTF_8));
    } catch (Exception e) {
      if (System.getenv("STUB_DEBUG") != null) e.printStackTrace();
      try { enviar(ex, 500, "application/json; charset=utf-8", "{\"ok\":false,\"erro\":\"ERRO_INTERNO\"}".getBytes(StandardCharsets.UTF_8)); } catch (Exception ignored) { }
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
    String p = q.path, html;
    if (p.startsWith("assets/")) {
      int cor = 0x404040 | (p.hashCode() & 0x7f7f7f);
      if (!p.endsWith(".svg")) enviar(q.ex, 200, "image/png", png(cor));
      else enviar(q.ex, 200, "image/svg+xml", String.format("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"32\" height=\"32\"><circle cx=\"16\" cy=\"16\" r=\"14\" fill=\"#%06x\"/></svg>", cor).getBytes(StandardCharsets.UTF_8));
      return true;
    }
    if (arquivos.containsKey(p)) {
      enviar(q.ex, 200, p.endsWith(".apk") ? "application/vnd.android.package-archive" : p.endsWith(".png") ? "image/png" : "image/jpeg", arquivos.get(p));
      return true;
    }
    JSONObject s = sessoes.get(q.token);
    switch (p) {
      case "auth/registrar.php": html = "Cadastro pelo site: este servidor de teste não tem captcha; use o cadastro do app."; break;
      case "auth/app_token_web.php": html = s == null ? "Sessão inválida." : "Sessão web de " + esc(nomeDe(byId("contas", s.optInt("usuario_id")))) + ": " + esc(q.p.optString("go")); break;
      case "staff/entrar.php": html = "Acesso de staff: abra este link no app."; break;
      case "assinatura/checkout.php": html = "Plano " + esc(q.p.optString("plano")) + ": não há cobrança neste servidor de teste."; break;
      default: return false;
    }
    enviar(q.ex, 200, "text/html; charset=utf-8", ("<!doctype html><html><body><p>" + html + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
    return true;
  }

  /** localizacao_stream asked for as text/event-stream (not modo=snapshot): text/event-stream with the game's positions on each change, for 30 s. */
  private void stream(Req q) throws Exception {
    int g;
    synchronized (this) { q.ses = sessoes.get(q.token); g = q.ses == null ? 0 : jogoDe(q); }
    if (q.ses == null) { enviar(q.ex, 401, "application/json", erro("TOKEN_INVALIDO").toString().getBytes(StandardCharsets.UTF_8)); return; }
    q.ex.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
    q.ex.sendResponseHeaders(200, 0);
    long fim = System.currentTimeMillis() + 30_000, visto = -1;
    try (OutputStream os = q.ex.getResponseBody()) {
      while (!parado && System.currentTimeMillis() < fim) {
        String data = null;
        synchronized (this) {
          if (versaoPos != visto) { visto = versaoPos; data = ok("lista", posicoes(g, 0)).toString(); } else wait(1000);
        }
        if (data != null) { os.write(("event: localizacao\ndata: " + data + "\n\n").getBytes(StandardCharsets.UTF_8)); os.flush(); }
      }
    }
  }

  private JSONObject rota(String[] r, Req q) throws Exception {
    q.ses = sessoes.get(q.token);
    q.conta = q.ses == null ? null : byId("contas", q.ses.optInt("usuario_id"));
    if (!r[1].equals("-") && q.ses == null) return erro("TOKEN_INVALIDO", 401);
    if (r[1].equals("g")) {
      if (q.conta == null || !"gamemaster".equals(q.conta.optString("tipo"))) return erro("ACESSO_NEGADO", 403);
      if (!q.conta.optBoolean("pago")) return erro("trial_encerrado", 403);
      JSONObject j = byId("jogos", q.jogoParam());
      if (q.jogoParam() > 0 && (j == null || j.optInt("id_gm") != q.uid())) return erro("JOGO_INVALIDO");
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
        if (r[2].equals("G")) return r.length > 5 ? ok(r[5], saida(r[3], x, q)) : saida(r[3], x, q).put("ok", true);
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
      if (t.equals("id_jogo") ? x.optInt(t) != jogoDe(q) : t.endsWith("=@") ? x.optInt(t.substring(0, t.length() - 2)) != q.uid()
        : q.p.has(t) && !eq(x.opt(t), q.p.opt(t))) return false;
    }
    return true;
  }

  /** The record that the match spec names ("param[:field],..."); a match without the id field stays in the request's game. */
  private JSONObject acha(String col, String spec, Req q) {
    if (spec.equals("-")) return null;
    List<JSONObject> l = new ArrayList<>(c(col));
    boolean porId = false;
    for (String t : spec.split(",")) {
      String[] pf = t.split(":");
      String f = pf[pf.length - 1];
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
    JSONObject x = acha(r[3], r[4], q);
    List<String> fora = new ArrayList<>(Arrays.asList("token", "id"));
    for (String t : r[4].split(",")) if (t.endsWith(":id")) fora.add(t.split(":")[0]);
    if (x == null) {
      for (String k : fora.subList(2, fora.size())) if (q.p.optInt(k) > 0) return erro("NAO_ENCONTRADO");
      x = novo(r[3], new JSONObject());
      for (int i = 5; i < r.length; i++) x.put(r[i].split("=")[0], r[i].split("=")[1]);
      if (r[3].equals("jogos")) x.put("id_gm", q.uid()); else if (jogoDe(q) > 0) x.put("id_jogo", jogoDe(q));
      if (r[3].equals("missoes")) x.put("codigo_qr", "HVK-" + hex(4).toUpperCase(Locale.ROOT));
    } else if (r[1].equals("g") && !meu(x, q)) return erro("ACESSO_NEGADO");
    copiar(q.p, x, fora.toArray(new String[0]));
    // The GM's form sends the real-time flag as the boolean tempo_real; the server keeps and lists it as missao_real (0/1).
    if (x.has("tempo_real")) x.put("missao_real", sim(x, "tempo_real") ? 1 : 0).remove("tempo_real");
    x.put("atualizado_em", agora());
    log(r[3] + " #" + x.getInt("id") + " salvo");
    return ok("id", x.getInt("id"));
  }

  /** A stored record as the callers read it: derived names, the caller's own marks, no secrets. */
  private JSONObject saida(String col, JSONObject r, Req q) throws Exception {
    JSONObject x = new JSONObject(r.toString()), c, j;
    switch (col) {
      case "contas": for (String k : "senha codigo codigo_senha plano doc_chave".split(" ")) x.remove(k); break;
      case "missoes": case "merc_missoes":
        if (!x.has("nome")) x.put("nome", x.optString("titulo"));
        if (x.has("segredo")) x.put("segredo", sim(x, "segredo") ? 1 : 0);
        break;
      case "aliancas": x.put("secreto", sim(x, "secreto") ? 1 : 0); break;
      case "clima":
        if (!x.has("latitude")) x.put("latitude", x.opt("latitude_clima")).put("longitude", x.opt("longitude_clima"));
        if (!x.has("inicio_clima")) x.put("inicio_clima", x.opt("inicio_datetime"));
        break;
      case "membros":
        c = byId("contas", x.optInt("usuario_id"));
        j = byId("exercitos", x.optInt("exercito_id"));
        x.put("operador_id", x.optInt("usuario_id")).put("nome", nomeDe(c)).put("apelido", c == null ? "" : c.optString("apelido"))
          .put("equipe", c == null ? "" : c.optString("equipe")).put("exercito_nome", j == null ? "" : j.optString("nome"));
        break;
      case "convocacoes": case "solicitacoes":
        j = byId("jogos", x.optInt("id_jogo"));
        x.put("operador", nomeDe(byId("contas", x.optInt(col.equals("convocacoes") ? "id_operador" : "usuario_id"))))
          .put("nome_jogo", j == null ? "" : j.optString("nome")).put("jogo_nome", j == null ? "" : j.optString("nome"))
          .put("data_inicio", j == null ? "" : j.optString("data_inicio")).put("jogo_status", j == null ? "" : j.optString("status"));
        break;
      case "jogos": x.put("e_dono", x.optInt("id_gm") == q.uid()); break;
      case "staffs": x.remove("link_token"); break;
      case "ordens":
        for (String k : "lidas:lida_em confirmadas:confirmada_em".split(" ")) {
          JSONObject m = r.optJSONObject(k.split(":")[0]);
          x.remove(k.split(":")[0]);
          x.put(k.split(":")[1], m == null ? "" : m.optString("" + q.uid()));
        }
        break;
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
    JSONObject p = q.p, c, m, j, x;
    int uid = q.uid(), g = q.jogo();
    JSONArray a = new JSONArray();
    switch (n) {
      case "sair_comando":
        if ((m = comando(q)) == null) return erro("SEM_PERMISSAO");
        m.put("papel", "operador");
        return ok();
      case "registrar": {
        String nome = p.optString("nome").trim(), email = p.optString("email").trim().toLowerCase(Locale.ROOT), tel = p.optString("telefone").trim(), senha = p.optString("senha");
        if (nome.isEmpty() || email.isEmpty() || tel.isEmpty() || senha.isEmpty() || p.optString("confirmar_senha").isEmpty()) return erro("CAMPOS_VAZIOS");
        if (!email.matches(EMAIL)) return erro("EMAIL_INVALIDO");
        if (digitos(tel).length() < 10) return erro("TELEFONE_INVALIDO");
        if (!senha.equals(p.optString("confirmar_senha"))) return erro("SENHAS_DIFERENTES");
        if (senha.length() < 8 || !senha.matches(".*[a-z].*") || !senha.matches(".*[A-Z].*") || !senha.matches(".*\\d.*") || senha.matches("[\\p{L}\\d]*")) return erro("SENHA_FRACA");
        if ((c = contaPorEmail(email)) != null) return erro("gamemaster".equals(c.optString("tipo")) ? "CONTA_GM_LOGIN" : "EMAIL_EXISTE");
        if (contaPorTelefone(tel) != null) return erro("TELEFONE_EXISTE");
        c = novo("contas", o("nome", nome, "email", email, "telefone", tel, "senha", senha, "tipo", "operador", "confirmado", false, "codigo", codigo6(),
          "cadastro_completo", false, "pago", false));
        return ok("usuario_id", c.getInt("id"));
      }
      case "confirmar": case "reenviar":
        if ((c = contaPorEmail(p.optString("email"))) == null) return erro("USUARIO_NAO_ENCONTRADO");
        if (c.optBoolean("confirmado")) return erro("CONTA_JA_CONFIRMADA");
        if (n.equals("reenviar")) { c.put("codigo", codigo6()); return ok(); }
        if (!c.optString("codigo").equals(p.optString("codigo").trim())) return erro("CODIGO_INVALIDO");
        c.put("confirmado", true).remove("codigo");
        return ok();
      case "login": {
        String email = p.optString("email").trim(), senha = p.optString("senha");
        if (email.isEmpty() || senha.isEmpty()) return erro("CAMPOS_VAZIOS");
        c = contaPorEmail(email);
        if (c == null || !senha.equals(c.optString("senha"))) { falhasAuth++; return erro(c == null ? "USUARIO_NAO_ENCONTRADO" : "SENHA_INVALIDA"); }
        if (!c.optBoolean("confirmado")) return erro("CONTA_PENDENTE_CONFIRMACAO");
        return entrou(c, p.optString("tipo_acesso", "operador"));
      }
      case "esqueci": {
        String id = p.optString("identificador").trim();
        if (id.isEmpty()) return erro("CAMPO_VAZIO");
        if ((c = id.contains("@") ? contaPorEmail(id) : contaPorTelefone(id)) == null) return erro("USUARIO_NAO_ENCONTRADO");
        c.put("codigo_senha", codigo6());
        return ok();
      }
      case "turnstile": return ok("ativo", false);
      case "perfil_status": return ok("incompleto", q.conta != null && "operador".equals(q.conta.optString("tipo")) && !q.conta.optBoolean("cadastro_completo"));
      case "completar": {
        if (q.conta == null) return erro("TOKEN_INVALIDO");
        String pais = p.optString("pais_cadastro", "BR").trim().toUpperCase(Locale.ROOT);
        if (!pais.matches("[A-Z]{2}|OUTRO|")) return erro("PAIS_INVALIDO");
        boolean br = pais.isEmpty() || pais.equals("BR");
        // The CEP is Brazil's postal code: the app clears and disables it for other countries.
        for (String k : "tipo_sanguineo data_nascimento contato_emergencia_nome contato_emergencia_telefone documento_fiscal modalidade cep endereco numero bairro cidade estado".split(" "))
          if (p.optString(k).trim().isEmpty() && (br || !k.equals("cep"))) a.put(k);
        if (a.length() > 0) return erro("CAMPOS_OBRIGATORIOS").put("campos_faltando", a);
        String doc = p.optString("documento_fiscal").replaceAll(br ? "\\D" : "[^0-9A-Za-z]", "").toUpperCase(Locale.ROOT);
        if (br ? !cpf(doc) : doc.length() < 5) return erro(br ? "CPF_INVALIDO" : "TAX_ID_INVALIDO");
        for (JSONObject o : c("contas")) if (o != q.conta && doc.equals(o.optString("doc_chave"))) return erro(br ? "CPF_DUPLICADO" : "TAX_ID_DUPLICADO");
        copiar(p, q.conta, "token", "id", "senha", "tipo", "pago", "confirmado", "email");
        q.conta.put("doc_chave", doc).put("cadastro_completo", true);
        return ok();
      }
      case "emergencial": {
        String tel = digitos(p.optString("telefone")), tk = p.optString("token").trim().toUpperCase(Locale.ROOT);
        if (tel.isEmpty() || tk.isEmpty()) return erro("DADOS_INCOMPLETOS");
        JSONObject t = um("emergencia_tokens", "codigo", tk);
        if (t == null) return erro("TOKEN_INEXISTENTE");
        if (System.currentTimeMillis() > t.optLong("expira_ms")) return erro("TOKEN_EXPIRADO");
        if ((c = contaPorTelefone(tel)) == null || !"operador".equals(c.optString("tipo"))) return erro("OPERADOR_NAO_ENCONTRADO");
        g = 0;
        for (JSONObject o : onde("jogos", "id_gm", t.optInt("id_gm"))) if (g == 0 && membro(o.getInt("id"), c.getInt("id")) != null) g = o.getInt("id");
        novo("visitantes", o("id_gm", t.optInt("id_gm"), "id_jogo", g, "nome", p.optString("nome").trim(), "telefone", c.optString("telefone"),
          "jogo_nome", g > 0 ? byId("jogos", g).optString("nome") : ""));
        return ok("token", sessao(c.getInt("id"), "operador", g, 0), "usuario_id", c.getInt("id"), "jogo_id", g);
      }
      case "staff_entrar": {
        JSONObject s = um("staffs", "link_token", p.optString("token"));
        if (s == null || !"ativo".equals(s.optString("status", "ativo"))) return erro("TOKEN_INVALIDO");
        s.put("aceito", true).put("atualizado_em", agora());
        return ok("token", sessao(0, "staff", s.optInt("id_jogo"), s.getInt("id")), "staff_id", s.getInt("id"), "jogo_id", s.optInt("id_jogo"), "nome", s.optString("nome"));
      }
      case "regra_gm": case "regra_op": case "assinatura": {
        boolean pg = q.conta != null && q.conta.optBoolean("pago");
        x = ok("acesso_plataforma", pg, "dentro_trial", false, "trial_encerrado", !pg, "pagamento_pendente", false, "bonus_dias", 0, "bonus_dias_restantes", 0);
        if (n.equals("regra_gm")) {
          if (q.conta == null || !"gamemaster".equals(q.conta.optString("tipo"))) return erro("PERFIL_INVALIDO");
          return x.put("pode_operar_jogos", pg).put("acesso_via_co_gm", false);
        }
        if (n.equals("assinatura"))
          return x.put("tabelas_ok", true).put("planos_ok", true).put("credenciais_ok", true).put("url_mensal", q.url("assinatura/checkout.php?plano=mensal"))
            .put("url_anual", q.url("assinatura/checkout.php?plano=anual")).put("linha", pg ? q.conta.optJSONObject("plano") : null);
        if ((m = membro(p.optInt("id_jogo_contexto"), uid)) == null) m = um("membros", "usuario_id", uid);
        return x.put("autorizado", pg && m != null).put("id_jogo", m == null ? JSONObject.NULL : m.optInt("id_jogo"));
      }
      case "wa_opt": {
        if ((c = contaPorEmail(p.optString("email"))) == null) return erro("USUARIO_NAO_ENCONTRADO");
        boolean reg = q.path.contains("register");
        if (reg && !p.optString("senha").equals(c.optString("senha"))) return erro("NAO_AUTORIZADO");
        for (JSONObject k : onde("passkeys", "usuario_id", c.getInt("id"))) a.put(o("type", "public-key", "id", k.optString("cred_id")));
        if (!reg && a.length() == 0) return erro("SEM_PASSKEY");
        byte[] ch = new byte[32];
        rnd.nextBytes(ch);
        String rp = q.url("").replaceAll("^http://|(:\\d+)?/$", "");
        x = novo("desafios", o("desafio_id", hex(8), "usuario_id", c.getInt("id")));
        if (!reg) return ok("desafio_id", x.getString("desafio_id"), "publicKeyCredentialRequestOptions",
          o("challenge", b64(ch), "rpId", rp, "allowCredentials", a, "userVerification", "preferred", "timeout", 60000));
        return ok("desafio_id", x.getString("desafio_id"), "publicKeyCredentialCreationOptions", o("challenge", b64(ch), "rp", o("id", rp, "name", "Havok"),
          "user", o("id", b64(("u" + c.getInt("id")).getBytes(StandardCharsets.UTF_8)), "name", c.optString("email"), "displayName", c.optString("nome")),
          "pubKeyCredParams", new JSONArray().put(o("type", "public-key", "alg", -7)).put(o("type", "public-key", "alg", -257)), "timeout", 60000,
          "attestation", "none", "excludeCredentials", a, "authenticatorSelection", o("residentKey", "preferred", "userVerification", "preferred")));
      }
      // Verification only looks up the challenge id and, for login, a passkey stored under that
      // credential id. The random challenge sent by wa_opt is kept nowhere, and no client data,
      // attestation or signature is checked here. A WebAuthn relying party, by contrast, must
      // verify the signed challenge before it accepts a registration or a login.
      case "wa_reg": case "wa_login": {
        JSONObject d = um("desafios", "desafio_id", p.optString("desafio_id")), cr = p.optJSONObject("credential");
        String id = cr == null ? "" : cr.optString("id", cr.optString("rawId"));
        if (d == null || id.isEmpty()) return erro("DESAFIO_INVALIDO");
        c("desafios").remove(d);
        if (n.equals("wa_reg")) { novo("passkeys", o("usuario_id", d.optInt("usuario_id"), "cred_id", id)); return ok(); }
        if (um("passkeys", "usuario_id", d.optInt("usuario_id"), "cred_id", id) == null) return erro("PASSKEY_INVALIDA");
        return entrou(byId("contas", d.optInt("usuario_id")), p.optString("tipo_acesso", "operador"));
      }
      case "perfil": return q.conta == null ? erro("TOKEN_INVALIDO") : saida("contas", q.conta, q).put("ok", true);
      case "perfil_salvar": {
        String nome = p.optString("nome").trim(), email = p.optString("email").trim().toLowerCase(Locale.ROOT);
        if (q.conta == null) return erro("TOKEN_INVALIDO");
        if (nome.isEmpty() || email.isEmpty()) return erro("CAMPOS_OBRIGATORIOS");
        if (nome.length() < 3) return erro("NOME_CURTO");
        if (!email.matches(EMAIL)) return erro("EMAIL_INVALIDO");
        if ((c = contaPorEmail(email)) != null && c != q.conta) return erro("EMAIL_EM_USO");
        for (String k : "nome apelido nome_operador funcao_cargo especialidade equipe".split(" ")) if (p.has(k)) q.conta.put(k, p.optString(k).trim());
        q.conta.put("email", email);
        return ok();
      }
      case "foto": {
        if (q.conta == null || q.arquivo == null || q.arquivo.length == 0) return erro(q.conta == null ? "TOKEN_INVALIDO" : "ARQUIVO_INVALIDO");
        String nf = String.valueOf(q.nomeArquivo), nome = "u" + uid + "_" + (++seq) + (nf.contains(".") ? nf.substring(nf.lastIndexOf('.')).toLowerCase(Locale.ROOT) : ".jpg");
        arquivos.put("uploads/perfis/" + nome, q.arquivo);
        q.conta.put("foto_perfil", nome);
        return ok("foto_perfil", nome);
      }
      case "cep":
        for (String linha : CEPS) {
          String[] r = linha.split("\\|");
          if (r[0].equals(digitos(p.optString("cep")))) return ok("cep", r[0], "logradouro", r[1], "bairro", r[2], "localidade", r[3], "uf", r[4]);
        }
        return erro("CEP_NAO_ENCONTRADO");
      case "apk":
        x = ok("atualizacao_disponivel", apk != null && apk.optInt("version_code") > p.optInt("version_code_instalado"));
        if (apk != null) copiar(apk, x.put("download_url", q.url(apk.optString("arquivo"))));
        return x;
      case "jogos_abertos": {
        String tipo = p.optString("tipo_jogo", p.optString("tipo")), st = p.optString("status");
        double raio = p.optDouble("raio_km", p.optDouble("raio", 0));
        for (JSONObject o : c("jogos"))
          if (membro(o.getInt("id"), uid) == null && (tipo.isEmpty() || tipo.equals(o.optString("tipo_jogo"))) && (st.isEmpty() || st.equals(o.optString("status")))
            && !(raio > 0 && p.has("lat") && distKm(p.optDouble("lat"), p.optDouble("lng"), o.optDouble("latitude"), o.optDouble("longitude")) > raio))
            a.put(saida("jogos", o, q));
        return ok("jogos", a);
      }
      case "painel":
        for (JSONObject o : onde("jogos", "id_gm", uid)) {
          int k = o.getInt("id");
          a.put(saida("jogos", o, q).put("totais", o("missoes", onde("missoes", "id_jogo", k, "origem", "normal").size(),
            "missoes_avancadas", onde("missoes", "id_jogo", k, "origem", "avancada").size(), "tempo_real", onde("missoes", "id_jogo", k, "missao_real", 1).size(),
            "zonas", onde("zonas", "id_jogo", k).size(), "eventos_clima", onde("clima", "id_jogo", k).size(), "operacoes", onde("operacoes", "id_jogo", k).size(),
            "mercenarios", onde("mercenarios", "id_jogo", k).size(), "exercitos", onde("exercitos", "id_jogo", k).size(), "operadores", onde("membros", "id_jogo", k).size())));
        }
        return ok("jogos", a);
      case "relatorio": {
        if ((j = byId("jogos", g)) == null) return erro("JOGO_INVALIDO");
        x = ok("jogo", saida("jogos", j, q));
        for (String k : "exercitos:exercitos operadores:membros zonas:zonas operacoes:operacoes mercenarios:mercenarios merc_aliancas:aliancas merc_missoes:merc_missoes eventos_pontuacao:props_eventos clima_zonas:clima".split(" "))
          x.put(k.split(":")[0], saidas(k.split(":")[1], onde(k.split(":")[1], "id_jogo", g), q));
        x.put("missoes", saidas("missoes", onde("missoes", "id_jogo", g, "origem", "normal"), q)).put("missoes_avancadas", saidas("missoes", onde("missoes", "id_jogo", g, "origem", "avancada"), q));
        List<JSONObject> cl = onde("clima", "id_jogo", g);
        return x.put("clima_jogo", cl.isEmpty() ? null : saida("clima", cl.get(cl.size() - 1), q));
      }
      case "home": {
        x = new JSONObject();
        for (String k : "Mapa:posicoes Missões:missoes Operações:operacoes Eventos:clima Chat:comunicados Usuários:contas".split(" ")) {
          int t = c(k.split(":")[1]).size();
          x.put(k.split(":")[0], o("status", t > 0 ? "ONLINE" : "SEM DADOS", "classe", t > 0 ? "ok" : "warn", "led", t > 0 ? 5 : 3, "registros", t));
        }
        List<JSONObject> log = c("acoes");
        for (int i = log.size() - 1; i >= 0 && a.length() < 10; i--) a.put(log.get(i));
        int ativos = onde("feridos", "ativo", true).size(), ns = sessoes.size();
        return ok("sistema", o("led", 5, "status", "OPERACIONAL", "classe", "ok"), "conexao", o("led", ns > 0 ? 5 : 3, "status", ns > 0 ? "OK" : "SEM SESSÕES", "classe", ns > 0 ? "ok" : "warn"),
          "estabilidade", o("led", falhasAuth > 5 ? 3 : 5, "status", falhasAuth > 5 ? "MÉDIA" : "ALTA", "classe", falhasAuth > 5 ? "warn" : "ok"), "latencia_ms", 0,
          "modulos", x, "alertas", o("total", ativos, "falha_auth", falhasAuth, "classe", ativos + falhasAuth > 0 ? "warn" : "ok"), "ultimas_acoes", a);
      }
      case "merc_mapa": {
        g = jogoDe(q);
        for (JSONObject mc : onde("mercenarios", "id_jogo", g)) {
          JSONObject al = um("aliancas", "id_jogo", g, "mercenario_id", mc.getInt("id"));
          a.put(x = saida("mercenarios", mc, q));
          if (al == null) continue;
          boolean vis = !sim(al, "secreto") && !al.optString("latitude").isEmpty() && !al.optString("longitude").isEmpty();
          x.put("estado", al.optString("estado")).put("alianca_lat", al.opt("latitude")).put("alianca_lng", al.opt("longitude")).put("alianca_marcador_exibir", vis)
            .put("alianca_marcador_lat", vis ? al.opt("latitude") : null).put("alianca_marcador_lng", vis ? al.opt("longitude") : null);
        }
        JSONArray ops = new JSONArray();
        for (JSONObject o : onde("membros", "id_jogo", g))
          if (o.optInt("mercenario_id") > 0) ops.put(o("operador_id", o.optInt("usuario_id"), "operador_nome", nomeDe(byId("contas", o.optInt("usuario_id"))), "mercenario_id", o.optInt("mercenario_id")));
        return ok("mercenarios", a, "missoes", saidas("merc_missoes", onde("merc_missoes", "id_jogo", g), q), "operadores", ops);
      }
      case "realocar":
        if ((m = membro(g, p.optInt("operador_id"))) == null) return erro("OPERADOR_INVALIDO");
        m.put("mercenario_id", p.optInt("mercenario_id"));
        return ok();
      case "missoes_mapa":
        g = jogoDe(q);
        if (!"mercenario".equals(p.optString("modo"))) return ok("missoes", saidas("missoes", onde("missoes", "id_jogo", g), q));
        m = membro(g, uid);
        return ok("missoes", saidas("merc_missoes", onde("merc_missoes", "id_jogo", g, "mercenario_id", m == null ? -1 : m.optInt("mercenario_id")), q));
      case "qr":
        for (JSONObject mi : onde("missoes", "id_jogo", jogoDe(q)))
          if (p.optString("codigo").trim().equalsIgnoreCase(mi.optString("codigo_qr"))) {
            novo("qr_leituras", o("id_jogo", mi.optInt("id_jogo"), "id_missao", mi.getInt("id"), "usuario_id", uid, "lat", p.opt("lat"), "lng", p.opt("lng")));
            return ok("id_missao", mi.getInt("id"), "mensagem", "QR da missão \"" + mi.optString("titulo") + "\" registrado.");
          }
        return erro("QR_INVALIDO");
      case "prop_evento": {
        JSONObject pr = um("props", "id_jogo", g, "identificador", p.optString("identificador_prop"));
        if (pr == null) return erro("PROP_NAO_ENCONTRADO");
        return ok("id", novo("props_eventos", p).put("id_prop", pr.getInt("id")).put("usuario_id", uid).getInt("id"));
      }
      case "pontuacao": {
        String st = (j = byId("jogos", g)) == null ? "" : j.optString("status");
        return ok("operadores", saidas("pontuacao", onde("pontuacao", "id_jogo", g), q), "status_pontuacao",
          st.equals("encerrado") ? "Apuração encerrada" : st.equals("em_andamento") || st.equals("ativo") ? "Apuração em andamento" : "Aguardando o início do jogo");
      }
      case "canais":
        j = byId("jogos", g);
        return ok("jogo", j == null ? null : o("id", g, "nome", j.optString("nome")), "exercitos", saidas("exercitos", onde("exercitos", "id_jogo", g), q),
          "canais", saidas("canais", onde("canais", "id_jogo", g), q));
      case "staff_criar": case "staff_link": {
        JSONObject s = byId("staffs", p.optInt("staff_id"));
        if (n.equals("staff_criar")) {
          if (p.optString("nome").trim().isEmpty()) return erro("NOME_OBRIGATORIO");
          s = novo("staffs", o("id_jogo", g, "nome", p.optString("nome").trim(), "funcao", p.optString("funcao"), "telefone", p.optString("telefone"), "status", "ativo"));
        } else if (s == null || !meu(s, q)) return erro("STAFF_INVALIDO");
        String t = hex(16);
        s.put("link_token", t).put("aceito", false);
        return ok("id", s.getInt("id"), "link", q.url("staff/entrar.php?token=" + t), "link_app", "havok://staff/entrar?token=" + t);
      }
      case "emerg_tokens":
        if ("gerar".equals(p.optString("acao"))) {
          long exp = System.currentTimeMillis() + 86_400_000L;
          x = novo("emergencia_tokens", o("id_gm", uid, "codigo", hex(4).toUpperCase(Locale.ROOT), "expira_ms", exp, "expira_em", fmt(exp)));
          return ok("token_gerado", x.getString("codigo"), "expira_em", x.getString("expira_em"));
        }
        for (JSONObject t : onde("emergencia_tokens", "id_gm", uid))
          if (t.optLong("expira_ms") > System.currentTimeMillis()) a.put(o("token", t.optString("codigo"), "expira_em", t.optString("expira_em")));
        return ok("tokens", a);
      case "para_convidar":
        for (JSONObject o : onde("contas", "tipo", "operador", "confirmado", true)) if (membro(g, o.getInt("id")) == null) a.put(o("id", o.getInt("id"), "nome", nomeDe(o)));
        return ok("operadores", a);
      case "online":
        for (JSONObject o : onde("jogos", "id_gm", uid))
          for (JSONObject ps : onde("posicoes", "id_jogo", o.getInt("id")))
            if (seg() - ps.optLong("ts") <= 600) {
              c = byId("contas", ps.optInt("usuario_id"));
              a.put(o("nome", ps.optString("nome"), "tipo", ps.optString("tipo"), "id_jogo", o.getInt("id"), "atualizado_em", ps.optString("atualizado_em"),
                "cidade_exibicao", c == null ? "—" : c.optString("cidade", "—"), "equipe_exibicao", c == null ? "—" : c.optString("equipe", "—")));
            }
        return ok("sucesso", true, "total", a.length(), "operadores", a);
      case "especialistas": {
        if ((j = byId("jogos", g)) == null) return erro("JOGO_INVALIDO");
        Map<Integer, JSONArray> gr = new LinkedHashMap<>();
        for (JSONObject o : onde("membros", "id_jogo", g)) {
          c = byId("contas", o.optInt("usuario_id"));
          gr.computeIfAbsent(o.optInt("exercito_id"), k -> new JSONArray()).put(o("operador_id", o.optInt("usuario_id"), "nome", nomeDe(c),
            "equipe", c == null ? "" : c.optString("equipe"), "especialista_campo", o.optString("especialista_campo")));
        }
        for (Map.Entry<Integer, JSONArray> e : gr.entrySet())
          a.put(o("exercito_id", e.getKey(), "exercito_nome", byId("exercitos", e.getKey()) == null ? "Sem exército" : byId("exercitos", e.getKey()).optString("nome"), "operadores", e.getValue()));
        return ok("jogo_nome", j.optString("nome"), "tem_coluna_especialista", true, "lista_especialistas", new JSONArray(ESPECIALISTAS),
          "modalidade_rotulo", "paintball".equals(j.optString("tipo_jogo")) ? "Paintball" : "Airsoft", "grupos", a);
      }
      case "especialistas_salvar":
        if ((x = p.optJSONObject("especialista_campo")) == null) return erro("DADOS_INVALIDOS");
        for (Iterator<String> i = x.keys(); i.hasNext(); ) {
          String k = i.next();
          if ((m = membro(g, Integer.parseInt(k))) != null) m.put("especialista_campo", x.optString(k));
        }
        return ok();
      case "convite_criar": case "convite_aceitar": case "convite_recusar": {
        if (n.equals("convite_criar")) {
          if ((c = byId("contas", p.optInt("id_operador"))) == null || !"operador".equals(c.optString("tipo"))) return erro("OPERADOR_INVALIDO");
          x = novo("convites_comando", o("id_jogo", g, "id_operador", c.getInt("id"), "papel", p.optString("papel", "comando"), "status", "pendente"));
        } else {
          if ((x = byId("convites_comando", p.optInt("id_convite"))) == null || x.optInt("id_operador") != uid) return erro("CONVITE_INVALIDO");
          if (!"pendente".equals(x.optString("status"))) return erro("Convite já foi respondido.");
          x.put("status", n.equals("convite_aceitar") ? "aceito" : "recusado");
          if (n.equals("convite_recusar")) return ok();
          entrar(x.optInt("id_jogo"), uid, x.optString("papel"), 0, 0, "convite_comando");
        }
        g = x.optInt("id_jogo");
        novo("notificacoes", o("usuario_id", x.optInt("id_operador"), "id_jogo", g, "tipo", n.equals("convite_criar") ? "convite_comando" : "convite_comando_aceito", "lida", 0,
          "mensagem", o("convite_id", x.getInt("id"), "id_jogo", g, "jogo_nome", byId("jogos", g).optString("nome"), "gm_nome", nomeDe(byId("contas", byId("jogos", g).optInt("id_gm"))),
            "papel", x.optString("papel")).toString()));
        return ok("id", x.getInt("id"), "id_jogo_comando", g);
      }
      case "convocar": {
        int op = p.optInt("id_operador");
        if (byId("contas", op) == null) return erro("OPERADOR_INVALIDO");
        if (membro(g, op) != null) return erro("JA_PARTICIPA");
        if (um("convocacoes", "id_jogo", g, "id_operador", op, "status", "pendente") != null) return erro("JA_CONVOCADO");
        return ok("id", novo("convocacoes", o("id_jogo", g, "id_operador", op, "status", "pendente")).getInt("id"));
      }
      case "conv_aceitar": case "conv_recusar":
        if ((x = byId("convocacoes", p.optInt("id"))) == null || x.optInt("id_operador") != uid || !"pendente".equals(x.optString("status"))) return erro("CONVOCACAO_INVALIDA");
        x.put("status", n.equals("conv_aceitar") ? "aceita" : "recusada");
        if (n.equals("conv_aceitar")) entrar(x.optInt("id_jogo"), uid, null, 0, 0, "convocacao");
        return ok();
      case "solicitar":
        if (byId("jogos", g) == null) return erro("JOGO_INVALIDO");
        if (membro(g, uid) != null) return erro("JA_PARTICIPA");
        if (um("solicitacoes", "id_jogo", g, "usuario_id", uid, "status", "pendente") != null) return erro("SOLICITACAO_PENDENTE");
        return ok("id", novo("solicitacoes", o("id_jogo", g, "usuario_id", uid, "status", "pendente")).getInt("id"));
      case "pendentes":
        for (JSONObject o : onde("jogos", "id_gm", uid)) {
          int k = onde("solicitacoes", "id_jogo", o.getInt("id"), "status", "pendente").size();
          if (k > 0) a.put(o("id", o.getInt("id"), "nome", o.optString("nome"), "total_solicitacoes", k));
        }
        return ok("jogos", a);
      case "solicitacoes":
        return ok("solicitacoes", saidas("solicitacoes", onde("solicitacoes", "id_jogo", g), q), "exercitos", saidas("exercitos", onde("exercitos", "id_jogo", g), q),
          "mercenarios", saidas("mercenarios", onde("mercenarios", "id_jogo", g), q));
      case "sol_atualizar": {
        if ((x = byId("solicitacoes", p.optInt("id"))) == null || !meu(x, q)) return erro("SOLICITACAO_INVALIDA");
        String ex = p.optString("exercito");
        x.put("status", p.optString("status")).put("atualizado_em", agora());
        if (p.optString("status").equals("aprovado")) {
          int merc = ex.startsWith("mercenario:") ? Integer.parseInt(ex.substring(11)) : 0;
          JSONObject e = merc > 0 || ex.isEmpty() ? null : um("exercitos", "id_jogo", x.optInt("id_jogo"), "nome", ex);
          entrar(x.optInt("id_jogo"), x.optInt("usuario_id"), null, e == null ? 0 : e.getInt("id"), merc, "solicitacao");
        }
        return ok();
      }
      case "notificacoes": {
        List<JSONObject> l = onde("notificacoes", "usuario_id", uid);
        Collections.reverse(l);
        return ok("id_jogo", jogoDe(q), "notificacoes_taticas", saidas("notificacoes", l, q), "alertas", saidas("alertas", onde("alertas", "id_jogo", jogoDe(q)), q));
      }
      case "cmd_jogos":
        for (JSONObject o : onde("membros", "usuario_id", uid))
          if (o.optString("papel").contains("comando"))
            a.put(o("id", o.optInt("id_jogo"), "nome", byId("jogos", o.optInt("id_jogo")).optString("nome"), "papel", o.optString("papel"), "id_exercito", o.optInt("exercito_id")));
        return ok("lista", a);
      case "cmd_contexto":
        if ((m = comando(q)) == null || g <= 0) return erro("SEM_PERMISSAO");
        q.ses.put("id_jogo", g);
        return ok("id_jogo", g, "id_exercito", m.optInt("exercito_id"), "papel", m.optString("papel"));
      case "chat": {
        if ((m = meuMembro(q)) == null) return erro("SEM_JOGO");
        JSONObject e = byId("exercitos", m.optInt("exercito_id"));
        return ok("id_jogo", m.optInt("id_jogo"), "nome_jogo", byId("jogos", m.optInt("id_jogo")).optString("nome"), "nome_exercito", e == null ? "" : e.optString("nome"),
          "link_operadores", canal(m.optInt("id_jogo"), "operadores", m.optInt("exercito_id")), "link_emergencia", canal(m.optInt("id_jogo"), "emergencia", 0));
      }
      case "comunicar":
        if (!p.optString("request_id").isEmpty() && um("comunicados", "request_id", p.optString("request_id")) != null) return ok("duplicado", true);
        x = novo("comunicados", p).put("id_jogo", jogoDe(q)).put("usuario_id", uid).put("nome", nomeDe(q.conta)).put("tipo", p.optString("tipo", "relatorio"));
        log("Comunicado " + x.optString("tipo"));
        return ok("id", x.getInt("id"));
      case "cmd_html": {
        if ((j = byId("jogos", g = jogoDe(q))) == null) return erro("JOGO_INVALIDO");
        StringBuilder h = new StringBuilder("<html><body><h1>").append(esc(j.optString("nome"))).append("</h1><h2>Squads</h2><ul>");
        for (JSONObject s : onde("squads", "id_jogo", g)) {
          h.append("<li>").append(esc(s.optString("nome")));
          for (int i = 0; i < s.getJSONArray("membros").length(); i++)
            h.append(" · ").append(esc(s.getJSONArray("membros").getJSONObject(i).optString("nome_operador"))).append(" (").append(esc(s.getJSONArray("membros").getJSONObject(i).optString("especialidade"))).append(")");
          h.append("</li>");
        }
        h.append("</ul><h2>Ordens</h2><ul>");
        for (JSONObject o : onde("ordens", "id_jogo", g)) h.append("<li>").append(esc(o.optString("criada_em"))).append(" — ").append(esc(o.optString("texto"))).append("</li>");
        return ok("html", h.append("</ul></body></html>").toString());
      }
      case "cmd_operadores":
        if ((m = comando(q)) == null) return erro("SEM_PERMISSAO");
        for (JSONObject o : onde("membros", "id_jogo", m.optInt("id_jogo"), "exercito_id", m.optInt("exercito_id"))) {
          JSONObject ps = um("posicoes", "id_jogo", m.optInt("id_jogo"), "usuario_id", o.optInt("usuario_id"));
          a.put(o("id", o.optInt("usuario_id"), "nome", nomeDe(byId("contas", o.optInt("usuario_id"))), "status_jogador", ps != null && seg() - ps.optLong("ts") < 300 ? "online" : "offline",
            "ultima_atualizacao", ps == null ? "—" : ps.optString("atualizado_em")));
        }
        return ok("operadores", a);
      case "squads":
        for (int i = 1; i <= 8; i++) a.put(o("num", i, "mhz", String.format(Locale.US, "%.5f", 446.00625 + 0.0125 * (i - 1)), "par_impar", i % 2 == 0 ? "PAR" : "IMPAR"));
        return ok("id_jogo", jogoDe(q), "squads", saidas("squads", onde("squads", "id_jogo", jogoDe(q)), q), "tem_nome_equipe", true, "tem_frequencias", true,
          "especialistas", new JSONArray(ESPECIALISTAS), "canais", a);
      case "squad_salvar": case "squad_excluir": {
        if ((m = comando(q)) == null) return erro("SEM_PERMISSAO");
        int idM = p.optInt("id_membro"), idS = p.optInt("id_squad"), pos = -1;
        JSONObject sq = null, mb = null;
        for (JSONObject s : onde("squads", "id_jogo", m.optInt("id_jogo"))) {
          for (int i = 0; i < s.getJSONArray("membros").length(); i++) if (idM > 0 && s.getJSONArray("membros").getJSONObject(i).optInt("id") == idM) { sq = s; pos = i; }
          if (idM <= 0 && s.optInt("id") == idS) sq = s;
        }
        if (sq == null && (idM > 0 || idS > 0 || n.equals("squad_excluir"))) return erro("NAO_ENCONTRADO");
        if (n.equals("squad_excluir")) {
          if (pos >= 0) sq.getJSONArray("membros").remove(pos); else c("squads").remove(sq);
          return ok();
        }
        if (idM <= 0 && idS <= 0) {
          if (p.optString("nome_squad").trim().isEmpty()) return erro("NOME_OBRIGATORIO");
          sq = novo("squads", o("id_jogo", m.optInt("id_jogo"), "id_exercito", m.optInt("exercito_id"), "membros", new JSONArray()));
          for (int i = 0; p.optJSONArray("membros") != null && i < p.getJSONArray("membros").length(); i++) membroSquad(sq, p.getJSONArray("membros").getJSONObject(i), -1);
        } else if ((mb = membroSquad(sq, p, pos)) != null && idS > 0) return ok("id", mb.getInt("id"));
        for (Iterator<String> i = p.keys(); i.hasNext(); ) {
          String k = i.next();
          if (k.startsWith("freq_") || k.equals("cor_hex") || k.equals("nome_equipe")) sq.put(k, p.get(k));
        }
        if (p.has("nome_squad")) sq.put("nome", p.optString("nome_squad").trim());
        return ok("id", sq.getInt("id"));
      }
      case "ordem_criar":
        if ((m = comando(q)) == null) return erro("SEM_PERMISSAO");
        if (p.optString("texto").trim().isEmpty()) return erro("TEXTO_VAZIO");
        x = novo("ordens", p).put("id_jogo", m.optInt("id_jogo")).put("id_exercito", p.optInt("id_exercito", m.optInt("exercito_id"))).put("remetente_id", uid)
          .put("remetente_nome", nomeDe(q.conta)).put("status", "enviada").put("criada_em", agora());
        log("Ordem #" + x.getInt("id"));
        return ok("id", x.getInt("id"));
      case "ordens_cmd": {
        if ((m = comando(q)) == null) return ok("id_jogo", 0, "id_exercito", 0, "ordens", a);
        List<JSONObject> l = onde("ordens", "id_jogo", m.optInt("id_jogo"), "id_exercito", m.optInt("exercito_id"));
        Collections.reverse(l);
        return ok("id_jogo", m.optInt("id_jogo"), "id_exercito", m.optInt("exercito_id"), "ordens", saidas("ordens", l, q));
      }
      case "ordem_reenviar": case "ordem_apagar":
        if ((m = comando(q)) == null || (x = byId("ordens", p.optInt("id_ordem"))) == null || x.optInt("id_jogo") != m.optInt("id_jogo")) return erro("NAO_ENCONTRADO");
        if (n.equals("ordem_apagar")) { c("ordens").remove(x); return ok(); }
        x.put("id", ++seq).put("status", "reenviada").put("reenviada_em", agora()).remove("lidas");
        x.remove("confirmadas");
        return ok("id", seq);
      case "ordens_op": {
        if ((m = meuMembro(q)) == null) return ok("ordens", a);
        List<JSONObject> l = ordensVisiveis(m);
        Collections.reverse(l);
        return ok("id_jogo", m.optInt("id_jogo"), "ordens", saidas("ordens", l, q));
      }
      case "ordem_lida": case "ordem_confirmada":
        if ((x = byId("ordens", p.optInt("id_ordem"))) == null) return erro("NAO_ENCONTRADO");
        for (String k : n.equals("ordem_lida") ? new String[] {"lidas"} : new String[] {"lidas", "confirmadas"}) {
          if (!x.has(k)) x.put(k, new JSONObject());
          if (!x.getJSONObject(k).has("" + uid)) x.getJSONObject(k).put("" + uid, agora());
        }
        return ok();
      case "mapa_alertas": {
        int since = p.optInt("since_id"), max = 0, novo = since;
        for (JSONObject o : (m = meuMembro(q)) == null ? new ArrayList<JSONObject>() : ordensVisiveis(m)) {
          max = Math.max(max, o.getInt("id"));
          if (o.getInt("id") > since) { a.put(saida("ordens", o, q)); novo = Math.max(novo, o.getInt("id")); }
        }
        return ok("ordens", a, "since_id", novo, "max_ordem_id_enviada", max);
      }
      case "ferido_status":
        x = null;
        for (JSONObject o : onde("feridos", "id_jogo", jogoDe(q), "ativo", true)) x = o;
        return x == null ? ok("ativo", false) : ok("ativo", true, "ativado_em", x.optString("ativado_em"), "lat", x.opt("lat"), "lng", x.opt("lng"), "usuario_id", x.optInt("usuario_id"), "nome", x.optString("nome"));
      case "ferido_ativar":
        if ((g = jogoDe(q)) <= 0) return erro("JOGO_INVALIDO");
        if ((x = um("feridos", "id_jogo", g, "usuario_id", uid)) == null) x = novo("feridos", o("id_jogo", g, "usuario_id", uid));
        x.put("ativo", true).put("ativado_em", agora()).put("nome", nomeDe(q.conta)).put("lat", p.opt("lat")).put("lng", p.opt("lng"));
        log("Alerta de ferido: " + nomeDe(q.conta));
        return ok("ativado_em", x.getString("ativado_em"));
      case "ferido_desativar":
        for (JSONObject o : onde("feridos", "id_jogo", jogoDe(q), "ativo", true)) o.put("ativo", false).put("desativado_em", agora());
        return ok();
      case "gps": {
        if (g <= 0) return erro("JOGO_INVALIDO");
        JSONArray ps = p.optJSONArray("posicoes") != null ? p.getJSONArray("posicoes") : new JSONArray().put(o("lat", p.opt("lat"), "lng", p.opt("lng")));
        int k = 0;
        for (int i = 0; i < ps.length(); i++) if (posicao(q, g, uid, ps.getJSONObject(i).optDouble("lat"), ps.getJSONObject(i).optDouble("lng"), "gps")) k++;
        return ok("sucesso", true, "recebidas", k);
      }
      case "snapshot": {
        long since = p.optLong("since_unix"), cur = since;
        a = posicoes(jogoDe(q), since);
        for (int i = 0; i < a.length(); i++) cur = Math.max(cur, a.getJSONObject(i).optLong("ts"));
        return ok("lista", a, "cursor_unix", cur);
      }
      case "lora_vincular": {
        String dev = p.optString("dev_id").trim();
        if (g <= 0 || dev.isEmpty()) return erro("DADOS_INCOMPLETOS");
        if ((m = membro(g, uid)) == null) return erro("NAO_PARTICIPA");
        if ((x = um("lora", "id_jogo", g, "dev_id", dev)) == null) x = novo("lora", o("id_jogo", g, "dev_id", dev));
        x.put("operador_id", uid).put("operador_nome", nomeDe(q.conta)).put("apelido", q.conta.optString("apelido")).put("exercito_id", m.optInt("exercito_id"));
        return ok("id", x.getInt("id"));
      }
      case "lora_pos":
        x = null;
        for (JSONObject o : onde("lora", "dev_id", p.optString("dev_id").trim())) x = o;
        if (x == null) return erro("DISPOSITIVO_NAO_VINCULADO");
        if (!posicao(q, x.optInt("id_jogo"), x.optInt("operador_id"), p.optDouble("lat"), p.optDouble("lng"), "lora")) return erro("POSICAO_INVALIDA");
        x.put("ultima_lat", p.optDouble("lat")).put("ultima_lng", p.optDouble("lng")).put("ultima_em", agora()).put("ultima_bateria", p.opt("bateria"));
        return ok("sucesso", true);
      case "monitor": {
        j = (m = meuMembro(q)) == null ? null : byId("jogos", m.optInt("id_jogo"));
        g = j == null ? 0 : j.getInt("id");
        JSONObject ps = um("posicoes", "id_jogo", g, "usuario_id", uid);
        List<JSONObject> cl = onde("clima", "id_jogo", g), tr = onde("trilhas", "id_jogo", g, "usuario_id", uid);
        Matcher ano = Pattern.compile("\\d{4}").matcher(q.conta == null ? "" : q.conta.optString("data_nascimento"));
        // From the operator's own fixes in the game: wear grows with the time since its first fix (5 h) and the
        // distance walked (10 km); fatigue is the pace between two fixes (100 m a minute or more is 100 %).
        double km = 0;
        JSONArray serie = new JSONArray();
        for (int i = 1; i < tr.size(); i++) {
          JSONObject p0 = tr.get(i - 1), p1 = tr.get(i);
          double metros = distKm(p0.optDouble("lat"), p0.optDouble("lng"), p1.optDouble("lat"), p1.optDouble("lng")) * 1000;
          km += metros / 1000;
          serie.put(o("v", Math.min(100, Math.round(metros / Math.max(1, (p1.optLong("ts") - p0.optLong("ts")) / 60.0)))));
        }
        long min = ps == null ? 0 : (seg() - ps.optLong("inicio_ts")) / 60;
        int desgaste = (int) Math.min(100, min / 3 + Math.round(km * 10)), fadiga = serie.length() == 0 ? 0 : serie.getJSONObject(serie.length() - 1).getInt("v");
        // A map event of the game calls for attention; standing inside its radius is an immediate risk; so is the operator's own injured alert.
        String amb = cl.isEmpty() ? "CONFORTAVEL" : "ATENCAO";
        for (JSONObject e : cl)
          if (ps != null && distKm(ps.optDouble("lat"), ps.optDouble("lng"), e.optDouble("latitude_clima"), e.optDouble("longitude_clima")) * 1000 <= e.optDouble("raio_metros", 0)) amb = "RISCO_IMEDIATO";
        boolean ferido = um("feridos", "id_jogo", g, "usuario_id", uid, "ativo", true) != null;
        int risco = (int) Math.min(100, desgaste / 2 + (amb.equals("RISCO_IMEDIATO") ? 50 : amb.equals("ATENCAO") ? 20 : 0) + (ferido ? 50 : 0));
        x = nivel(ferido ? 100 : desgaste, 40, 75, "PLENA REDUZIDA COMPROMETIDA");
        String rec = x.getString("estado").equals("PLENA") ? "Mantenha o ritmo e a hidratação." : x.getString("estado").equals("REDUZIDA") ? "Reduza o ritmo e hidrate-se." : "Pare e procure o apoio médico do jogo.";
        return ok("monitor", o("suporte_vida", o("operador_idade", ano.find() ? Calendar.getInstance().get(Calendar.YEAR) - Integer.parseInt(ano.group()) : 0,
          "jogo_nome", j == null ? "" : j.optString("nome"), "jogo_local", j == null ? "" : j.optString("local_nome", j.optString("endereco")),
          "evento_status", j == null ? "" : j.optString("status"), "clima_label", cl.isEmpty() ? "" : cl.get(cl.size() - 1).optString("tipo_clima"),
          "tempo_em_jogo_min", min, "risco_ambiental", amb, "recomendacoes", a.put(rec)),
          "card1", nivel(desgaste, 40, 75, "DESGASTE_LEVE DESGASTE_MODERADO DESGASTE_CRITICO"),
          "card2", nivel(fadiga, 35, 70, "BAIXA MEDIA ALTA").put("valor_atual", fadiga).put("serie", serie),
          "card3", nivel(risco, 40, 70, "OPERACIONAL LIMITE_OPERACIONAL RISCO_ELEVADO"), "card4", x.put("recomendacao", rec)));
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
    for (JSONObject c : c("contas")) if (!digitos(t).isEmpty() && digitos(t).equals(digitos(c.optString("telefone")))) return c;
    return null;
  }

  private static String nomeDe(JSONObject c) { return c == null ? "" : c.optString("nome"); }

  /** Whether the record's game (or the game itself) belongs to the calling GM. */
  private boolean meu(JSONObject x, Req q) {
    JSONObject j = x.has("id_gm") ? x : byId("jogos", x.optInt("id_jogo"));
    return j != null && j.optInt("id_gm") == q.uid();
  }

  private JSONObject membro(int g, int uid) { return um("membros", "id_jogo", g, "usuario_id", uid); }

  /** The request's game, else the caller's first game. */
  private int jogoDe(Req q) {
    JSONObject m = q.jogo() > 0 || q.uid() == 0 ? null : um("membros", "usuario_id", q.uid());
    return m == null ? q.jogo() : m.optInt("id_jogo");
  }

  private JSONObject meuMembro(Req q) { return membro(jogoDe(q), q.uid()); }

  private JSONObject comando(Req q) {
    for (JSONObject m : onde("membros", "usuario_id", q.uid())) if ((q.jogo() <= 0 || m.optInt("id_jogo") == q.jogo()) && m.optString("papel").contains("comando")) return m;
    return null;
  }

  private void entrar(int g, int uid, String papel, int ex, int merc, String origem) throws Exception {
    JSONObject m = membro(g, uid);
    if (m == null) m = novo("membros", o("id_jogo", g, "usuario_id", uid, "papel", "operador", "exercito_id", 0, "mercenario_id", 0, "status", "ativo", "origem_entrada", origem));
    if (papel != null) m.put("papel", papel);
    if (ex > 0) m.put("exercito_id", ex);
    if (merc > 0) m.put("mercenario_id", merc);
    log("Entrada no jogo #" + g + ": " + nomeDe(byId("contas", uid)));
  }

  /** Login (password or passkey): the role chosen must be the account's; answers the session and the games with entrada_como. */
  private JSONObject entrou(JSONObject c, String tipoAcesso) throws Exception {
    boolean gm = "gamemaster".equals(c.optString("tipo"));
    if (!tipoAcesso.matches("operador|gamemaster")) return erro("TIPO_INVALIDO");
    if (gm != tipoAcesso.equals("gamemaster")) return erro(gm ? "PERFIL_GM" : "PERFIL_OP");
    JSONArray js = new JSONArray();
    for (JSONObject m : onde("membros", "usuario_id", c.getInt("id"))) {
      JSONObject j = byId("jogos", m.optInt("id_jogo"));
      if (j != null) js.put(o("id", j.getInt("id"), "nome", j.optString("nome"), "entrada_como",
        m.optInt("mercenario_id") > 0 ? "mercenario" : m.optString("papel").contains("comando") ? "comando" : "operador"));
    }
    return ok("token", sessao(c.getInt("id"), c.optString("tipo"), 0, 0), "usuario_id", c.getInt("id"), "tipo", c.optString("tipo"), "nome", c.optString("nome"), "jogos", js);
  }

  private String sessao(int uid, String tipo, int g, int staff) {
    String t = hex(16);
    sessoes.put(t, o("usuario_id", uid, "tipo", tipo, "id_jogo", g, "staff_id", staff, "criado_em", agora()));
    return t;
  }

  private String canal(int g, String tipo, int ex) { JSONObject c = um("canais", "id_jogo", g, "tipo", tipo, "exercito_id", ex); return c == null ? "" : c.optString("invite_link"); }

  /** Adds a squad member (pos < 0), or updates the one at pos. */
  private JSONObject membroSquad(JSONObject sq, JSONObject de, int pos) throws Exception {
    JSONObject m = pos >= 0 ? sq.getJSONArray("membros").getJSONObject(pos) : o("id", ++seq);
    if (pos < 0) sq.getJSONArray("membros").put(m);
    return m.put("nome_operador", de.optString("nome_operador").trim()).put("especialidade", de.optString("especialidade"));
  }

  private List<JSONObject> ordensVisiveis(JSONObject m) {
    List<JSONObject> l = new ArrayList<>();
    for (JSONObject o : onde("ordens", "id_jogo", m.optInt("id_jogo"))) if (o.optInt("id_exercito") == 0 || o.optInt("id_exercito") == m.optInt("exercito_id")) l.add(o);
    return l;
  }

  /** A GPS or LoRa fix: one position per operator (or staff) per game, as the snapshot and the stream list it. */
  private boolean posicao(Req q, int g, int uid, double lat, double lng, String origem) throws Exception {
    if (Double.isNaN(lat) || Double.isNaN(lng)) return false;
    int st = q.ses == null ? 0 : q.ses.optInt("staff_id");
    JSONObject m = membro(g, uid), c = byId("contas", uid);
    JSONObject ps = st > 0 ? um("posicoes", "id_jogo", g, "staff_id", st) : um("posicoes", "id_jogo", g, "usuario_id", uid, "staff_id", 0);
    if (ps == null) ps = novo("posicoes", o("id_jogo", g, "usuario_id", st > 0 ? 0 : uid, "staff_id", st, "inicio_ts", seg()));
    ps.put("tipo", st > 0 ? "staff" : m != null && m.optInt("mercenario_id") > 0 ? "mercenario" : "operador").put("lat", lat).put("lng", lng).put("origem", origem)
      .put("ts", seg()).put("atualizado_em", agora()).put("nome", nomeDe(st > 0 ? byId("staffs", st) : c)).put("apelido", c == null ? "" : c.optString("apelido"))
      .put("papel", m == null ? "" : m.optString("papel")).put("mercenario_id", m == null ? 0 : m.optInt("mercenario_id"));
    if (st == 0) novo("trilhas", o("id_jogo", g, "usuario_id", uid, "lat", lat, "lng", lng, "ts", seg()));
    versaoPos++;
    notifyAll();
    return true;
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

  /** A status card: its value, and the first, second or third state and colour as it passes the two limits. */
  private static JSONObject nivel(long v, int amarelo, int vermelho, String estados) {
    int k = v >= vermelho ? 2 : v >= amarelo ? 1 : 0;
    return o("valor", v, "estado", estados.split(" ")[k], "cor", new String[] {"green", "yellow", "red"}[k]);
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

  private static boolean eq(Object a, Object b) { return a != null && b != null && a != JSONObject.NULL && String.valueOf(a).equals(String.valueOf(b)); }

  private static boolean sim(JSONObject x, String k) { return x.optBoolean(k) || x.optInt(k) == 1; }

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
    double h = Math.pow(Math.sin(Math.toRadians(la2 - la1) / 2), 2) + Math.cos(Math.toRadians(la1)) * Math.cos(Math.toRadians(la2)) * Math.pow(Math.sin(Math.toRadians(ln2 - ln1) / 2), 2);
    return 12742 * Math.asin(Math.sqrt(h));
  }

  private String codigo6() { return String.format("%06d", rnd.nextInt(1_000_000)); }

  private String hex(int bytes) {
    StringBuilder s = new StringBuilder();
    for (int i = 0; i < bytes; i++) s.append(String.format("%02x", rnd.nextInt(256)));
    return s.toString();
  }

  private static String b64(byte[] b) { return Base64.getUrlEncoder().withoutPadding().encodeToString(b); }

  private static String agora() { return fmt(System.currentTimeMillis()); }

  private static String fmt(long ms) { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(ms)); }

  private static long seg() { return System.currentTimeMillis() / 1000; }

  private static String esc(String s) { return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

  /** A 16x16 solid PNG, the placeholder for every icon the app fetches. */
  private static byte[] png(int rgb) throws Exception {
    byte[] raw = new byte[16 * 49], buf = new byte[4096];
    for (int i = 0; i < raw.length; i++) raw[i] = i % 49 == 0 ? 0 : (byte) (rgb >> (16 - 8 * ((i % 49 - 1) % 3)));
    Deflater d = new Deflater();
    d.setInput(raw);
    d.finish();
    int n = d.deflate(buf);
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    DataOutputStream s = new DataOutputStream(o);
    s.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
    chunk(s, "IHDR", new byte[] {0, 0, 0, 16, 0, 0, 0, 16, 8, 2, 0, 0, 0});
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
