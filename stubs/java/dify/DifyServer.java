// Stand-in for the dify server: the console API and the two web pages that Sync2DifyServiceImpl
// calls to register accounts, on the dify database (stubs/dify.sql, properties dify.db.*).
// Tokens live in memory; passwords are stored as given.
package dify;

import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpUtil;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

public class DifyServer {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Map<String, Object> FAIL = Map.of("result", "fail");

    private final JdbcTemplate jdbcTemplate = new JdbcTemplate(new DriverManagerDataSource(
            System.getProperty("dify.db.url", "jdbc:postgresql://localhost:5432/dify"),
            System.getProperty("dify.db.username", "postgres"), System.getProperty("dify.db.password", "postgres")));
    // access token -> account id, invite token -> email
    private final Map<String, UUID> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, String> inviteTokens = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 5001);
        System.out.println("dify stand-in on http://localhost:" + server.getAddress().getPort());
    }

    public static HttpServer start(int port) throws IOException {
        DifyServer dify = new DifyServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            try {
                dify.handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, Map.of("result", "fail", "message", String.valueOf(e.getMessage())));
            }
        });
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = HttpUtil.decodeParamMap(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
        Map<?, ?> body = "POST".equals(exchange.getRequestMethod()) ? MAPPER.readValue(exchange.getRequestBody(), Map.class) : Map.of();
        String email = query.get("email");
        String invited = inviteTokens.get(StrUtil.nullToEmpty(query.get("token")));
        switch (exchange.getRequestURI().getPath()) {
            case "/console/api/login" -> login(exchange, body);
            case "/console/api/workspaces/current/members/invite-email" -> invite(exchange, body);
            case "/console/api/activate/check" -> send(exchange, 200, email != null && email.equals(invited)
                    ? Map.of("is_valid", true, "data", Map.of("workspace_id", workspaceOf(email), "email", email))
                    : Map.of("is_valid", false));
            // Answers 404 when the token is unknown, unlike the dify web app, whose pages load
            // whatever token the address carries.
            case "/reset-password", "/signin/invite-settings" -> send(exchange, invited != null ? 200 : 404,
                    "<html><body>" + exchange.getRequestURI().getPath() + "</body></html>");
            case "/console/api/activate" -> activate(exchange, body);
            default -> send(exchange, 404, FAIL);
        }
    }

    private void login(HttpExchange exchange, Map<?, ?> body) throws IOException {
        String email = (String) body.get("email");
        String password = (String) body.get("password");
        List<Map<String, Object>> accounts = jdbcTemplate.queryForList("select id, password from accounts where email = ?", email);
        if (accounts.isEmpty()) {
            send(exchange, 401, FAIL);
            return;
        }
        UUID id = (UUID) accounts.get(0).get("id");
        Object stored = accounts.get(0).get("password");
        if (stored == null && email.equals(inviteTokens.get(StrUtil.nullToEmpty((String) body.get("invite_token"))))) {
            jdbcTemplate.update("update accounts set password = ? where id = ?", password, id);
        } else if (stored == null || !stored.equals(password)) {
            send(exchange, 401, FAIL);
            return;
        }
        String accessToken = UUID.randomUUID().toString();
        accessTokens.put(accessToken, id);
        send(exchange, 200, Map.of("result", "success", "data", Map.of("access_token", accessToken)));
    }

    private void invite(HttpExchange exchange, Map<?, ?> body) throws IOException {
        String bearer = StrUtil.removePrefix(exchange.getRequestHeaders().getFirst("Authorization"), "Bearer ");
        List<UUID> tenants = jdbcTemplate.queryForList("select tenant_id from tenant_account_joins where account_id = ? and role in ('owner', 'admin')",
                UUID.class, accessTokens.get(StrUtil.nullToEmpty(bearer)));
        if (tenants.isEmpty()) {
            send(exchange, 401, FAIL);
            return;
        }
        List<Map<String, Object>> results = new ArrayList<>();
        for (Object email : (List<?>) body.get("emails")) {
            // A new pending account is inserted for every email, unlike dify, which adds an
            // account that already exists to the workspace instead of creating another.
            UUID id = jdbcTemplate.queryForObject("insert into accounts (name, email, status) values (?, ?, 'pending') returning id",
                    UUID.class, StrUtil.subBefore((String) email, "@", false), email);
            jdbcTemplate.update("insert into tenant_account_joins (tenant_id, account_id, role) values (?, ?, ?)", tenants.get(0), id, body.get("role"));
            String token = UUID.randomUUID().toString();
            inviteTokens.put(token, (String) email);
            // The link is built from the request's Host header, whereas dify builds it from its
            // configured console web address.
            String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/activate?email="
                    + URLEncoder.encode((String) email, StandardCharsets.UTF_8) + "&token=" + token;
            results.add(Map.of("status", "success", "email", email, "url", url));
        }
        send(exchange, 200, Map.of("result", "success", "invitation_results", results));
    }

    private String workspaceOf(String email) {
        return jdbcTemplate.queryForObject("select j.tenant_id from tenant_account_joins j join accounts a on a.id = j.account_id where a.email = ?",
                String.class, email);
    }

    private void activate(HttpExchange exchange, Map<?, ?> body) throws IOException {
        // Only the token is checked here; the workspace_id and email that dify's activate call
        // also takes are ignored. The token also never expires in this stub, unlike dify's invite
        // tokens, which lapse after a set time.
        String email = inviteTokens.remove(StrUtil.nullToEmpty((String) body.get("token")));
        if (email == null) {
            send(exchange, 400, FAIL);
            return;
        }
        jdbcTemplate.update("update accounts set name = ?, interface_language = ?, timezone = ?, status = 'active' where email = ?",
                body.get("name"), body.get("interface_language"), body.get("timezone"), email);
        send(exchange, 200, Map.of("result", "success"));
    }

    private static void send(HttpExchange exchange, int status, Object body) throws IOException {
        boolean page = body instanceof String;
        byte[] bytes = page ? ((String) body).getBytes(StandardCharsets.UTF_8) : MAPPER.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
