package gameservice;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the game service at https://api.dorlavia.com (a game's server, not here): an HTTPS
 * server on this machine's port 443 with the key in the PKCS12 file that javax.net.ssl.trustStore
 * names. It answers each path the plugin posts to with {"value": ...} worked out from the form,
 * signs the hashes the plugin checks, keeps storage, postbox items and ranking records in memory,
 * answers {"message": ...} for what it does not hold or a receipt that is not paid, and keeps
 * every request for the tests.
 */
public class GameService {

    /** One request as it came: path, headers and the form (a GET's query). */
    public static class Request {
        public final String path;
        public final Headers headers;
        public final Map<String, String> form;

        Request(String path, Headers headers, Map<String, String> form) {
            this.path = path;
            this.headers = headers;
            this.form = form;
        }
    }

    private static class Refusal extends Exception {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public final List<Request> requests = new CopyOnWriteArrayList<>();

    private final String appID;
    private final String serviceKey;
    private final String secretKey;
    private final HttpsServer server;
    private final Set<String> paidReceipts = ConcurrentHashMap.newKeySet();
    private final Map<String, Map<String, Object>> storage = new HashMap<>();
    private final Map<String, Map<String, Map<String, Object>>> postboxes = new HashMap<>();
    private final Map<String, Map<String, Map<String, Object>>> rankings = new HashMap<>();
    private int lastItemUid;

    private GameService(String appID, String serviceKey, String secretKey) throws Exception {
        this.appID = appID;
        this.serviceKey = serviceKey;
        this.secretKey = secretKey;

        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
    }

    /** Starts the service for an app with these keys. */
    public static GameService start(String appID, String serviceKey, String secretKey) throws Exception {
        GameService service = new GameService(appID, serviceKey, secretKey);
        service.server.start();
        return service;
    }

    public void stop() {
        server.stop(0);
    }

    /** Marks a store receipt paid: only then does a purchase with it succeed. */
    public void markPaid(String receipt) {
        paidReceipts.add(receipt);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = parseForm(method.equals("GET") ? exchange.getRequestURI().getRawQuery() : body);
        requests.add(new Request(path, exchange.getRequestHeaders(), form));

        int status = 200;
        Map<String, Object> reply = new HashMap<>();
        try {
            reply.put("value", method.equals("GET") ? form : answer(path, form));
        } catch (Refusal refusal) {
            status = refusal.status;
            reply.put("message", refusal.getMessage());
        }
        byte[] bytes = new JSONObject(reply).toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object answer(String path, Map<String, String> form) throws Refusal {
        String uuid = form.get("uuid");
        switch (path) {
            case "/stats/call/connect":
                return pick(form, "adid", "state");
            case "/v4/access/event":
                return pick(form, "uuid", "invite_code", "invite_user_request_code");
            case "/v3/coupon/use": {
                Map<String, Object> value = pick(form, "code", "callback_mode");
                value.put("hash", sign(uuid, form.get("code")));
                return value;
            }
            case "/v3/forum/thread":
                return pick(form, "section", "language", "limit");
            case "/v3/purchase/receipt_aos":
                return purchase(form, form.get("purchase"));
            case "/v3/purchase/kr_validation_onestore_purchase_details_by_product_id":
                return purchase(form, form.get("receipt"));
            case "/v4/invite/url":
                return "https://api.dorlavia.com/invite?ic=" + URLEncoder.encode(form.get("ic"), StandardCharsets.UTF_8);
            case "/v3/postbox/item":
                return new ArrayList<>(postbox(uuid).values());
            case "/v3/postbox/item_use": {
                Map<String, Object> item = postbox(uuid).remove(form.get("uid"));
                if (item == null) {
                    throw new Refusal(404, "no postbox item " + form.get("uid"));
                }
                item.put("hash", sign(uuid, item.get("uid").toString(), item.get("item_code").toString()));
                return item;
            }
            case "/v3/postbox/item_send":
                return deliver(uuid, uuid, form);
            case "/v3/postbox/item_send_friend":
                return deliver(uuid, form.get("friend_uuid"), form);
            case "/v3/postbox/clear":
                postbox(uuid).clear();
                return 0;
            case "/v3/postbox/subscription_register":
                return pick(form, "product_uid", "offset");
            case "/v3/postbox/subscription_cancel":
                return pick(form, "product_uid");
            case "/v4/ranking/season":
                return pick(form, "uid");
            case "/v4/ranking/record": {
                Map<String, Object> entry = pick(form, "uuid", "player_data");
                entry.put("score", Long.parseLong(form.get("score")));
                Map<String, Map<String, Object>> ranking = ranking(form.get("uid"));
                Map<String, Object> best = ranking.get(uuid);
                if (best == null || (Long) best.get("score") < (Long) entry.get("score")) {
                    ranking.put(uuid, entry);
                }
                return entry;
            }
            case "/v4/ranking/order": {
                List<Map<String, Object>> order = order(form.get("uid"));
                return order.subList(0, Math.min(order.size(), Integer.parseInt(form.get("limit"))));
            }
            case "/v4/ranking/personal":
                for (Map<String, Object> entry : order(form.get("uid"))) {
                    if (entry.get("uuid").equals(uuid)) {
                        return entry;
                    }
                }
                return pick(form, "uuid");
            case "/v3/storage/save":
                storage.put(uuid + "/" + form.get("skey"), pick(form, "skey", "svalue", "private"));
                return 0;
            case "/v3/storage/load": {
                Map<String, Object> saved = storage.get(uuid + "/" + form.get("skey"));
                if (saved == null) {
                    throw new Refusal(404, "no storage key " + form.get("skey"));
                }
                Map<String, Object> value = new LinkedHashMap<>(saved);
                value.put("hash", sign(uuid));
                return value;
            }
            default:
                throw new Refusal(404, "no such path " + path);
        }
    }

    private Map<String, Object> purchase(Map<String, String> form, String receipt) throws Refusal {
        if (!paidReceipts.contains(receipt)) {
            throw new Refusal(402, "receipt not paid");
        }
        Map<String, Object> value = pick(form, "product_id", "purchase_id", "currency", "price");
        value.put("hash", sign(form.get("uuid"), form.get("product_id")));
        return value;
    }

    private Map<String, Object> deliver(String sender, String receiver, Map<String, String> form) {
        Map<String, Object> item = pick(form, "item_code", "item_count", "item_message", "item_expire_day");
        item.put("uid", String.valueOf(++lastItemUid));
        item.put("sender", sender);
        postbox(receiver).put(item.get("uid").toString(), item);
        return item;
    }

    private Map<String, Map<String, Object>> postbox(String uuid) {
        return postboxes.computeIfAbsent(uuid, key -> new LinkedHashMap<>());
    }

    private Map<String, Map<String, Object>> ranking(String uid) {
        return rankings.computeIfAbsent(uid, key -> new HashMap<>());
    }

    /** The ranking's entries, highest score first, each with its rank. */
    private List<Map<String, Object>> order(String uid) {
        List<Map<String, Object>> order = new ArrayList<>(ranking(uid).values());
        order.sort((a, b) -> Long.compare((Long) b.get("score"), (Long) a.get("score")));
        for (int i = 0; i < order.size(); i++) {
            order.get(i).put("rank", i + 1);
        }
        return order;
    }

    /** The HMAC the plugin checks: app ID, service key, then the parts, keyed with the secret key. */
    private String sign(String... parts) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String text = appID + serviceKey + String.join("", parts);
            return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, Object> pick(Map<String, String> form, String... keys) {
        Map<String, Object> value = new LinkedHashMap<>();
        for (String key : keys) {
            if (form.containsKey(key)) {
                value.put(key, form.get(key));
            }
        }
        return value;
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> form = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return form;
        }
        for (String pair : text.split("&")) {
            String[] keyValue = pair.split("=", 2);
            form.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                    (keyValue.length > 1) ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        return form;
    }
}
