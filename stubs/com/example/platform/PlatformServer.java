package com.example.platform;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the platform server (sign-in, accounts and billing) behind every URL the SDK
 * calls. It listens on a free loopback port and is reached as the JVM's HTTP and HTTPS proxy:
 * plain requests come with absolute URIs, https as CONNECT, then TLS with the keystore the build
 * makes (the one the JVM trusts). It answers each route from its input and its own state.
 * Orders stay unpaid until a test's own call to pay.
 */
public class PlatformServer {
    private static PlatformServer instance;

    private final Map<String, Map<String, String>> accounts = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Map<String, String>> orders = new HashMap<>();
    /** Each role report: route and role fields, with the token's account under "username". */
    public final List<Map<String, String>> roleReports = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    /** The platform_toggle of game/setting: "jd" for own accounts, another value for YSDK games. */
    public volatile String platformToggle = "jd";
    private final Random random = new Random();
    private int port;
    private SSLContext tls;

    /** Starts the stand-in once and points the JVM's proxy settings at it. */
    public static synchronized PlatformServer start() throws Exception {
        if (instance == null) {
            instance = new PlatformServer();
            final ServerSocket serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            instance.port = serverSocket.getLocalPort();
            Thread acceptor = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        try {
                            final Socket socket = serverSocket.accept();
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    instance.serve(socket);
                                }
                            }).start();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, "platform-stand-in");
            acceptor.setDaemon(true);
            acceptor.start();
        }
        String port = String.valueOf(instance.port);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", port);
        System.setProperty("http.nonProxyHosts", "");
        return instance;
    }

    /** For a test's own call only: the order is paid. */
    public synchronized void pay(String orderNo) {
        orders.get(orderNo).put("paid", "1");
    }

    private void serve(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            String[] request = readHead(in);
            if (request[0].equals("CONNECT")) {
                String host = request[1].split(":")[0];
                socket.getOutputStream().write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                socket.getOutputStream().flush();
                SSLSocket tls = (SSLSocket) tlsContext().getSocketFactory().createSocket(socket, host, socket.getPort(), false);
                tls.setUseClientMode(false);
                socket = tls;
                request = readHead(tls.getInputStream());
            }
            String target = request[1];
            String query = target.contains("?") ? target.substring(target.indexOf('?') + 1) : "";
            Map<String, String> params = new HashMap<>();
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            String route = params.containsKey("r") ? params.get("r").toLowerCase() : "";
            String status = "200 OK";
            String type = "application/json; charset=utf-8";
            String body;
            if (route.equals("order/paypage") || route.equals("game/download")) {
                type = "text/html; charset=utf-8";
                body = "<html><body>" + (route.equals("game/download") ? "下载游戏" : "订单 " + params.get("order_no")) + "</body></html>";
            } else {
                JSONObject reply = answer(route, params);
                status = reply == null ? "404 Not Found" : status;
                body = reply == null ? "" : reply.toString();
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            OutputStream out = socket.getOutputStream();
            out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + bytes.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(bytes);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                socket.close();
            } catch (Exception ignored) {
            }
        }
    }

    /** Reads a request's head; GET requests have no body. Returns method and target. */
    private static String[] readHead(InputStream in) throws Exception {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
            int b = in.read();
            if (b < 0) {
                throw new Exception("connection closed before the request ended");
            }
            head.write(b);
        }
        return head.toString("ISO-8859-1").split("\r\n")[0].split(" ");
    }

    private synchronized SSLContext tlsContext() throws Exception {
        if (tls != null) {
            return tls;
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (FileInputStream file = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(file, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        return tls;
    }

    private static JSONObject reply(int code, String message, Map<String, ?> result) throws Exception {
        JSONObject json = new JSONObject();
        json.put("code", code);
        json.put("message", message);
        json.put("result", result == null ? new JSONObject() : new JSONObject(result));
        return json;
    }

    private synchronized JSONObject answer(String route, Map<String, String> p) throws Exception {
        Map<String, Object> result = new LinkedHashMap<>();
        Map<String, String> account = accounts.get(p.get("username"));
        Map<String, String> tokenAccount = accounts.get(tokens.get(p.get("access_token")));
        switch (route) {
            case "game/setting": {
                if (empty(p.get("game_id"))) {
                    return reply(0, "游戏ID不能为空", null);
                }
                JSONArray userlists = new JSONArray();
                for (Map.Entry<String, Map<String, String>> entry : accounts.entrySet()) {
                    if (!empty(p.get("idfa")) && p.get("idfa").equals(entry.getValue().get("device"))) {
                        userlists.put(entry.getKey());
                    }
                }
                result.put("count_faild", "30");
                result.put("setting", new JSONObject().put("platform_toggle", platformToggle));
                result.put("kf", "800012345");
                result.put("kf_phone", "400-800-1234");
                result.put("userlists", userlists);
                result.put("qrcode_url", "http://api.sdk.example/index.php?r=game/download&game_id=" + p.get("game_id"));
                return reply(1, "success", result);
            }
            case "user/rand": {
                String username;
                do {
                    username = "jd" + (100000 + random.nextInt(900000));
                } while (accounts.containsKey(username));
                result.put("username", username);
                result.put("password", Integer.toString(100000 + random.nextInt(900000)));
                return reply(1, "success", result);
            }
            case "user/register":
                if (empty(p.get("username")) || empty(p.get("password"))) {
                    return reply(0, "账号和密码不能为空", null);
                }
                if (account != null) {
                    return reply(0, "账号已存在", null);
                }
                register(p.get("username"), p.get("password"), p.get("idfa"));
                return reply(1, "注册成功", null);
            case "auth/authorize":
                if (account == null && "true".equals(p.get("auto_register")) && !empty(p.get("username"))) {
                    account = register(p.get("username"), p.get("password"), p.get("imei"));
                }
                if (account == null) {
                    return reply(0, "账号不存在", null);
                }
                if (!account.get("password").equals(p.get("password"))) {
                    return reply(0, "密码错误", null);
                }
                String token = UUID.randomUUID().toString().replace("-", "");
                tokens.put(token, p.get("username"));
                result.put("access_token", token);
                result.put("user_id", account.get("user_id"));
                result.put("username", p.get("username"));
                result.put("gameuserid", "g" + account.get("user_id"));
                result.put("is_new", account.containsKey("logged_in") ? 0 : 1);
                result.put("is_certificate", account.containsKey("certified") ? 1 : 0);
                result.put("access_value_key", token.substring(0, 16));
                account.put("logged_in", "1");
                return reply(1, "success", result);
            case "user/getuserforandroid":
                return reply(1, "success", null);
            case "user/realcertification":
                if (tokenAccount == null) {
                    return reply(0, "登录已失效，请重新登录", null);
                }
                tokenAccount.put("certified", p.get("realname") + " " + p.get("idnumber"));
                return reply(1, "认证成功", null);
            case "user/callphonenumbyusername":
                if (account == null) {
                    return reply(0, "账号不存在", null);
                }
                result.put("phone", account.containsKey("phone") ? account.get("phone") : "");
                return reply(1, "success", result);
            case "user/binding":
            case "user/quickregister": {
                String phone = route.equals("user/binding") ? p.get("value") : p.get("phone");
                String boundTo = "";
                for (Map.Entry<String, Map<String, String>> entry : accounts.entrySet()) {
                    if (empty(boundTo) && phone != null && phone.equals(entry.getValue().get("phone"))) {
                        boundTo = entry.getKey();
                    }
                }
                result.put("binding_username", boundTo);
                if (tokenAccount == null) {
                    return reply(0, "登录已失效，请重新登录", result);
                }
                if (!empty(boundTo) && tokenAccount != accounts.get(boundTo)) {
                    return reply(0, "该手机号已绑定其他账号", result);
                }
                tokenAccount.put("phone", phone);
                return reply(1, "绑定成功", result);
            }
            case "order/ordercreate": {
                if (tokenAccount == null) {
                    return reply(0, "登录已失效，请重新登录", null);
                }
                String orderNo = "JD" + System.currentTimeMillis() + (orders.size() + 1);
                Map<String, String> order = new HashMap<>(p);
                order.put("username", tokens.get(p.get("access_token")));
                orders.put(orderNo, order);
                result.put("order_no", orderNo);
                result.put("session", platformToggle.equals("jd") ? "http://api.sdk.example/index.php?r=order/paypage&order_no=" + orderNo : "");
                return reply(1, "success", result);
            }
            case "order/check":
            case "order/payorderforyyb": {
                Map<String, String> order = orders.get(p.get("order_no"));
                if (order == null || !order.containsKey("paid")) {
                    return route.equals("order/check") ? reply(0, "订单未支付", null) : reply(20000001, "充值未到账", null);
                }
                result.put("order_no", p.get("order_no"));
                return reply(1, "支付成功", result);
            }
            case "pay/upgradegameuserroles": {
                Map<String, String> report = new HashMap<>(p);
                report.remove("r");
                report.put("username", tokens.get(p.get("access_token")));
                roleReports.add(report);
                return reply(1, "success", null);
            }
            default:
                return null;
        }
    }

    private Map<String, String> register(String username, String password, String device) {
        Map<String, String> account = new HashMap<>();
        account.put("password", password);
        account.put("user_id", String.valueOf(accounts.size() + 1));
        account.put("device", device);
        accounts.put(username, account);
        return account;
    }

    private static boolean empty(String value) {
        return value == null || value.isEmpty();
    }
}
