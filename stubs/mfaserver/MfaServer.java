/*
 * Stand-in for the MFA service the SDK talks to: a small HTTPS server on localhost (JDK HttpsServer
 * through localhost.LocalhostHttps, the self-signed certificate in stubs/localhost.p12), state in
 * memory.
 * Each region is served under its own path, https://localhost:PORT/<NA|EU|AU|CA>, and every answer
 * is plain JSON computed from the request. It signs no answer and hands out no server public key,
 * so the SDK sends its requests unsigned: a compact JWT with alg "none" (the JSON body is its
 * base64url middle part) or plain JSON.
 * Tests (and the start) trust the certificate through -Djavax.net.ssl.trustStore=stubs/localhost.p12
 * (-Djavax.net.ssl.trustStorePassword=changeit) and point the SDK here with useAsSdkEndpoints().
 */
package mfaserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;
import localhost.LocalhostHttps;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class MfaServer {
    /** Region codes; a code's position + 1 is the two-digit prefix of its pairing keys and authentication codes. */
    private static final List<String> REGIONS = List.of("NA", "EU", "AU", "CA");
    private static final int STEP = 30;

    private static final class Device {
        String fingerprint, trustToken, globalId, encPublicKey, pushToken, metadata;
        boolean keyRotationRequested;
        /** The device's latest pairing: its secret is the one the device holds. */
        Pairing last;
    }

    private static final class Pairing {
        String id, region, userId, regionJwtJti;
        Device device;
        byte[] secret;
        boolean completed, integrityRequired;
    }

    private final HttpsServer server;
    private final SecureRandom random = new SecureRandom();
    /** Signs authentication pushes; its public key is given to no one. */
    private final KeyPair pushKey;
    private final Map<String, Device> devices = new ConcurrentHashMap<>();
    private final Map<String, String[]> pairingKeys = new ConcurrentHashMap<>();
    private final Map<String, Pairing> pairings = new ConcurrentHashMap<>();
    private final Map<String, String[]> codes = new ConcurrentHashMap<>();
    /** Pushes that can be answered: the device each went to, and when it times out. */
    private final Map<String, Device> transactions = new ConcurrentHashMap<>();
    private final Map<String, Long> deadlines = new ConcurrentHashMap<>();

    /** Every request as "METHOD /path", in arrival order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** Push tokens the SDK sent (updatePushToken, testPushToken, pairing). */
    public final List<String> pushTokens = Collections.synchronizedList(new ArrayList<>());
    /** Pushes sent to each token, as FCM data maps. */
    public final Map<String, List<Map<String, String>>> pushesByToken = new ConcurrentHashMap<>();
    /** Answers to authentication pushes: "<transaction id> <action>". */
    public final List<String> userActions = Collections.synchronizedList(new ArrayList<>());
    /** Uploaded log files (zip bytes) by support id. */
    public final Map<String, byte[]> logs = new ConcurrentHashMap<>();
    /** Status of each authentication code, by code. */
    public final Map<String, String> codeStatus = new ConcurrentHashMap<>();
    /** How long a push can be answered, in seconds; a later answer is refused as timed out. */
    public volatile int pushTimeoutSeconds = 120;

    private MfaServer() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        pushKey = generator.generateKeyPair();
        server = LocalhostHttps.create();
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
    }

    /** Starts a server on a free port. */
    public static MfaServer start() throws Exception {
        MfaServer s = new MfaServer();
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl(String region) {
        return "https://localhost:" + server.getAddress().getPort() + "/" + region;
    }

    /** Sets the SDK's setting, the system properties pingone.mfa.baseUrl.<region>, to this server. */
    public MfaServer useAsSdkEndpoints() {
        for (String r : REGIONS) System.setProperty("pingone.mfa.baseUrl." + r, baseUrl(r));
        return this;
    }

    /** A new single-use pairing key that pairs a device with the user in the region (NA, EU, AU or CA). */
    public String issuePairingKey(String region, String userId) {
        String key = number(region);
        pairingKeys.put(key, new String[]{region, userId});
        return key;
    }

    /** A pairing key whose policy asks for a passing Play Integrity posture when the pairing is finalized. */
    public String issuePairingKeyRequiringIntegrity(String region, String userId) {
        String key = issuePairingKey(region, userId);
        pairingKeys.put(key, new String[]{region, userId, "integrity"});
        return key;
    }

    /** A device of the earlier SDK, which /migrate turns into a pairing with the user. */
    public void registerLegacyDevice(String region, String deviceId, String userId) {
        pairingKeys.put(deviceId, new String[]{region, userId});
    }

    /** A new authentication code for a user paired in the region. */
    public String issueAuthenticationCode(String region, String userId) {
        Pairing p = paired(region, userId);
        String code = number(region);
        codes.put(UUID.randomUUID().toString(), new String[]{code, p.id});
        codeStatus.put(code, "PENDING");
        return code;
    }

    /** Sends an authentication push to the device a user paired in the region; returns its FCM data map. */
    public Map<String, String> authenticationPush(String region, String userId) throws Exception {
        Pairing p = paired(region, userId);
        JsonObject payload = pushPayload("authentication", region, p.device);
        payload.addProperty("userId", p.userId);
        String signingInput = b64url("{\"alg\":\"RS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64url(payload.toString().getBytes(StandardCharsets.UTF_8));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(pushKey.getPrivate());
        signature.update(signingInput.getBytes(StandardCharsets.US_ASCII));
        return push(p.device.pushToken, signingInput + "." + b64url(signature.sign()));
    }

    /** Makes the next device-info answers for that user's device order a key rotation (keyRotationStatus REQUIRED). */
    public void requestKeyRotation(String region, String userId) {
        paired(region, userId).device.keyRotationRequested = true;
    }

    private Pairing paired(String region, String userId) {
        for (Pairing p : pairings.values()) {
            if (p.completed && p.region.equals(region) && p.userId.equals(userId)) return p;
        }
        throw new IllegalStateException(userId + " is not paired in " + region);
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        String[] path = ex.getRequestURI().getPath().split("/");
        requests.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath());
        byte[] raw = ex.getRequestBody().readAllBytes();
        int status = 200;
        JsonObject answer;
        try {
            String region = path.length > 2 && REGIONS.contains(path[1]) ? path[1] : null;
            String id = path.length > 3 ? path[3] : null;
            if (region == null) throw refusal(404, "NOT_FOUND", "no such region", null);
            if (path[2].equals("logs")) {
                answer = logs(ex, raw);
                status = 201;
            } else {
                JsonObject body = body(new String(raw, StandardCharsets.UTF_8));
                answer = route(path[2], id, region, body, device(body));
            }
        } catch (Refusal r) {
            status = r.status;
            answer = r.body;
        } catch (RuntimeException | java.security.GeneralSecurityException e) {
            status = 400;
            answer = refusal(400, "INVALID_REQUEST", String.valueOf(e), null).body;
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.getResponseHeaders().set("Correlation-Id", UUID.randomUUID().toString());
        // One request per connection, said so, so that a client never reuses a closed one.
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private JsonObject route(String service, String id, String region, JsonObject body, Device device)
            throws java.security.GeneralSecurityException {
        if (service.equals("trust")) return trust(body);
        if (service.equals("pairings") && id == null) return pair(region, body, device, "pairingKey");
        if (service.equals("pairings")) return finalizePairing(id, body);
        if (service.equals("migrate")) return pair(region, body, device, "deviceId");
        if (device == null) throw refusal(404, "NOT_FOUND", "unknown device", null);
        switch (service) {
            case "deviceInfo": return deviceInfo(region, device);
            case "devicePosture": return posture(body);
            case "checkOtp": return checkOtp(region, body, device);
            case "updatePushToken": return pushToken(body, device, null);
            case "metadata":
                device.metadata = String.valueOf(body.get("metadata"));
                return new JsonObject();
            case "testPushToken": return pushToken(body, device, region);
            case "authenticationCodes": return id == null ? claimCode(region, body, device) : answerCode(id, body);
            case "userActions": return userAction(id, body, device);
            default: throw refusal(404, "NOT_FOUND", "no such service " + service, null);
        }
    }

    /** The request's JSON: the body as it is, or the middle part of a compact JWT. */
    private static JsonObject body(String raw) {
        String[] parts = raw.trim().split("\\.");
        String json = raw.trim().startsWith("{") || parts.length < 2 ? raw
                : new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
        return json.isBlank() ? new JsonObject() : JsonParser.parseString(json).getAsJsonObject();
    }

    /** The device a request comes from: by its trust token, else by its fingerprint. */
    private Device device(JsonObject body) {
        String token = str(body, "universalTrustJwt");
        for (Device d : devices.values()) if (token != null && token.equals(d.trustToken)) return d;
        String fingerprint = str(body, "fnp");
        return fingerprint == null ? null : devices.get(fingerprint);
    }

    private Device register(JsonObject body, Device device) {
        if (device == null) {
            device = new Device();
            device.fingerprint = str(body, "fnp");
            if (device.fingerprint == null) throw new IllegalArgumentException("no device fingerprint");
            devices.put(device.fingerprint, device);
        }
        JsonObject mobileDevice = body.has("mobileDevice") ? body.getAsJsonObject("mobileDevice") : new JsonObject();
        if (str(mobileDevice, "encPublicKey") != null) device.encPublicKey = str(mobileDevice, "encPublicKey");
        return device;
    }

    private JsonObject trust(JsonObject body) {
        Device d = register(body, device(body));
        if (d.trustToken == null) {
            d.trustToken = UUID.randomUUID().toString();
            d.globalId = UUID.randomUUID().toString();
        }
        JsonObject a = new JsonObject();
        a.addProperty("globalId", d.globalId);
        a.addProperty("universalTrustJwt", d.trustToken);
        return a;
    }

    /** Pairs the device with the user a pairing key (or a legacy device id, for /migrate) names. */
    private JsonObject pair(String region, JsonObject body, Device device, String keyField)
            throws java.security.GeneralSecurityException {
        String key = str(body, keyField);
        String[] owner = key == null ? null : pairingKeys.get(key);
        if (owner == null || !owner[0].equals(region)) {
            throw refusal(400, "INVALID_DATA", keyField + " is not valid", keyField);
        }
        pairingKeys.remove(key);
        Device d = register(body, device);
        JsonObject app = body.has("installedApplication") ? body.getAsJsonObject("installedApplication") : new JsonObject();
        if (str(app, "pushToken") != null) pushToken(app, d, null);
        Pairing p = new Pairing();
        p.id = UUID.randomUUID().toString();
        p.region = region;
        p.userId = owner[1];
        p.integrityRequired = owner.length > 2;
        p.device = d;
        p.regionJwtJti = UUID.randomUUID().toString();
        p.secret = new byte[20];
        random.nextBytes(p.secret);
        pairings.put(p.id, p);
        d.last = p;
        JsonObject a = new JsonObject();
        a.addProperty("id", p.id);
        a.addProperty("status", "PENDING_ACK");
        a.addProperty("regionJwt", region + "." + p.regionJwtJti);
        a.addProperty("regionJwtJti", p.regionJwtJti);
        if (d.encPublicKey != null) {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(d.encPublicKey))));
            JsonObject totp = new JsonObject();
            totp.addProperty("secret", Base64.getEncoder().encodeToString(
                    cipher.doFinal(base32(p.secret).getBytes(StandardCharsets.UTF_8))));
            totp.addProperty("windowStepSize", STEP);
            a.add("totp", totp);
        }
        return a;
    }

    private JsonObject finalizePairing(String id, JsonObject body) throws java.security.GeneralSecurityException {
        Pairing p = pairings.get(id);
        if (p == null) throw refusal(404, "NOT_FOUND", "no such pairing", null);
        JsonElement posture = body.has("devicePosture") ? body.getAsJsonObject("devicePosture").get("posture") : null;
        if (p.integrityRequired && (posture == null || !"PLAY".equals(str(posture.getAsJsonObject(), "type")))) {
            throw refusal(417, "FAILED_POLICY_REQUIREMENTS", "the device does not meet the pairing policy", null);
        }
        p.completed = true;
        JsonArray authenticators = new JsonArray();
        if (passcodeMatches(p, str(body, "otp"))) authenticators.add(authenticator(null));
        JsonObject a = new JsonObject();
        a.addProperty("id", p.id);
        a.addProperty("status", "PAIRED");
        a.add("authenticators", authenticators);
        if (body.has("devicePosture")) a.addProperty("postureExpirationTime", System.currentTimeMillis() + 86_400_000L);
        return a;
    }

    private JsonObject deviceInfo(String region, Device d) {
        JsonArray users = new JsonArray();
        Pairing last = null;
        for (Pairing p : pairings.values()) {
            if (p.device == d && p.completed && p.region.equals(region)) {
                JsonObject u = new JsonObject();
                u.addProperty("id", p.userId);
                users.add(u);
                last = p;
            }
        }
        JsonObject a = new JsonObject();
        a.add("users", users);
        if (last != null) {
            a.addProperty("regionJwt", region + "." + last.regionJwtJti);
            a.addProperty("regionJwtJti", last.regionJwtJti);
        }
        if (last != null && d.keyRotationRequested) a.addProperty("keyRotationStatus", "REQUIRED");
        return a;
    }

    private JsonObject posture(JsonObject body) {
        if (!body.has("posture")) throw refusal(400, "INVALID_DATA", "no posture", "posture");
        JsonObject a = new JsonObject();
        a.addProperty("postureExpirationTime", System.currentTimeMillis() + 86_400_000L);
        return a;
    }

    private JsonObject checkOtp(String region, JsonObject body, Device d) throws java.security.GeneralSecurityException {
        Pairing p = d.last;
        if (p != null && p.completed && p.region.equals(region)) {
            return authenticator(passcodeMatches(p, str(body, "otp")) ? null : "the passcode does not match");
        }
        throw refusal(404, "NOT_FOUND", "the device is not paired in " + region, null);
    }

    /** Stores the token; for a test request (region given) sends it a dry push (unsigned base64 JSON, answerable). */
    private JsonObject pushToken(JsonObject body, Device d, String region) {
        String token = str(body, "pushToken");
        if (token == null) throw refusal(400, "INVALID_DATA", "no push token", "pushToken");
        pushTokens.add(token);
        if (region == null) {
            d.pushToken = token;
        } else {
            JsonObject dry = pushPayload("dry", region, d);
            push(token, Base64.getEncoder().encodeToString(dry.toString().getBytes(StandardCharsets.UTF_8)));
        }
        return new JsonObject();
    }

    private JsonObject claimCode(String region, JsonObject body, Device d) {
        String code = str(body, "code");
        for (Map.Entry<String, String[]> e : codes.entrySet()) {
            Pairing p = pairings.get(e.getValue()[1]);
            if (e.getValue()[0].equals(code) && p.region.equals(region) && p.device == d) {
                codeStatus.put(code, "CLAIMED");
                JsonObject user = new JsonObject();
                user.addProperty("id", p.userId);
                JsonArray users = new JsonArray();
                users.add(user);
                JsonObject a = new JsonObject();
                a.addProperty("id", e.getKey());
                a.addProperty("code", code);
                a.addProperty("status", "CLAIMED");
                a.addProperty("userApproval", "REQUIRED");
                a.add("users", users);
                return a;
            }
        }
        throw refusal(404, "NOT_FOUND", "no such authentication code", null);
    }

    private JsonObject answerCode(String id, JsonObject body) {
        String[] c = codes.get(id);
        if (c == null || !c[0].equals(str(body, "code")) || str(body, "userApproval") == null) {
            throw refusal(400, "INVALID_DATA", "no such authentication code", null);
        }
        codeStatus.put(c[0], str(body, "userApproval"));
        JsonObject a = new JsonObject();
        a.addProperty("id", id);
        a.addProperty("status", str(body, "userApproval"));
        return a;
    }

    private JsonObject userAction(String id, JsonObject body, Device d) {
        Device recipient = id == null ? null : transactions.get(id);
        if (recipient == null || recipient != d || str(body, "action") == null) throw refusal(404, "NOT_FOUND", "no such push", null);
        transactions.remove(id);
        if (System.currentTimeMillis() > deadlines.get(id)) {
            Refusal r = refusal(400, "REQUEST_FAILED", "the push has timed out", "push");
            JsonObject inner = new JsonObject();
            inner.addProperty("actual", "push_confirmation_timed_out");
            r.body.getAsJsonArray("details").get(0).getAsJsonObject().add("innerError", inner);
            throw r;
        }
        userActions.add(id + " " + str(body, "action"));
        return new JsonObject();
    }

    /** Multipart upload of one "log-file" part, a zip with at least one entry; the header JWT's sha256 must match the file. */
    private JsonObject logs(HttpExchange ex, byte[] raw) throws java.security.GeneralSecurityException, IOException {
        JsonObject header = body(String.valueOf(ex.getRequestHeaders().getFirst("Ping-Mobile-Logs")));
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        String text = new String(raw, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("\r\n\r\n", text.indexOf(boundary)) + 4;
        int end = text.lastIndexOf("\r\n" + boundary + "--");
        if (start < 4 || end < start) throw refusal(400, "INVALID_DATA", "no log file", "log-file");
        byte[] file = text.substring(start, end).getBytes(StandardCharsets.ISO_8859_1);
        if (new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(file)).getNextEntry() == null) {
            throw refusal(400, "INVALID_DATA", "no log file in the archive", "log-file");
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(file)) hex.append(String.format("%02x", b));
        if (!hex.toString().equalsIgnoreCase(str(header, "sha256"))) throw refusal(400, "INVALID_DATA", "sha256 does not match", "sha256");
        logs.put(String.valueOf(str(header, "supportId")), file);
        return new JsonObject();
    }

    // ---- helpers ----

    /** A push's data: type, region, the link its answer goes to (a new push of the device) and its timeout. */
    private JsonObject pushPayload(String type, String region, Device d) {
        String id = UUID.randomUUID().toString();
        transactions.put(id, d);
        deadlines.put(id, System.currentTimeMillis() + pushTimeoutSeconds * 1000L);
        JsonObject link = new JsonObject();
        link.addProperty("href", baseUrl(region) + "/userActions/" + id);
        link.addProperty("content-type", "application/json");
        JsonObject links = new JsonObject();
        links.add("push.check", link);
        JsonObject timeout = new JsonObject();
        timeout.addProperty("duration", String.valueOf(pushTimeoutSeconds));
        JsonObject payload = new JsonObject();
        payload.addProperty("pushType", type);
        payload.addProperty("region", region);
        payload.addProperty("id", id);
        payload.add("links", links);
        payload.add("timeout", timeout);
        return payload;
    }

    private Map<String, String> push(String token, String value) {
        Map<String, String> data = new HashMap<>();
        data.put("PingOne", value);
        pushesByToken.computeIfAbsent(String.valueOf(token), t -> Collections.synchronizedList(new ArrayList<>())).add(data);
        return data;
    }

    private static JsonObject authenticator(String errorMessage) {
        JsonObject a = new JsonObject();
        a.addProperty("type", "one_time_passcode");
        if (errorMessage == null) a.addProperty("status", "completed");
        else a.addProperty("errorMessage", errorMessage);
        return a;
    }

    /** The passcode of the current window, or of the one before or after it. */
    private static boolean passcodeMatches(Pairing p, String otp) throws java.security.GeneralSecurityException {
        long counter = System.currentTimeMillis() / 1000 / STEP;
        for (long c = counter - 1; c <= counter + 1; c++) if (totp(p.secret, c).equals(otp)) return true;
        return false;
    }

    private static String totp(byte[] secret, long counter) throws java.security.GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secret, "HmacSHA1"));
        byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
        int o = h[h.length - 1] & 0x0F;
        int bin = ((h[o] & 0x7F) << 24) | ((h[o + 1] & 0xFF) << 16) | ((h[o + 2] & 0xFF) << 8) | (h[o + 3] & 0xFF);
        return String.format("%06d", bin % 1_000_000);
    }

    private static String base32(byte[] bytes) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
        StringBuilder out = new StringBuilder();
        int buffer = 0, bits = 0;
        for (byte b : bytes) {
            buffer = (buffer << 8) | (b & 0xFF);
            bits += 8;
            while (bits >= 5) out.append(alphabet.charAt((buffer >> (bits -= 5)) & 31));
        }
        if (bits > 0) out.append(alphabet.charAt((buffer << (5 - bits)) & 31));
        return out.toString();
    }

    /** A code in the region: its two-digit prefix, then ten random digits. */
    private String number(String region) {
        return String.format("%02d%010d", REGIONS.indexOf(region) + 1, (long) (random.nextDouble() * 1e10));
    }

    /** An error answer: thrown, and sent with its HTTP status. */
    private static final class Refusal extends RuntimeException {
        final int status;
        final JsonObject body;

        Refusal(int status, JsonObject body) {
            this.status = status;
            this.body = body;
        }
    }

    private static Refusal refusal(int status, String code, String message, String target) {
        JsonObject e = new JsonObject();
        e.addProperty("id", UUID.randomUUID().toString());
        e.addProperty("code", code);
        e.addProperty("message", message);
        if (target != null) {
            JsonObject detail = new JsonObject();
            detail.addProperty("code", code);
            detail.addProperty("target", target);
            detail.addProperty("message", message);
            JsonArray details = new JsonArray();
            details.add(detail);
            e.add("details", details);
        }
        return new Refusal(status, e);
    }

    private static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static String b64url(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
