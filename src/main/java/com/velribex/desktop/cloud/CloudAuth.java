/*
 * Holds one cloud session, turns it into short-lived ID tokens on demand, and runs the browser
 * sign-in that creates the session. The static signIn opens a one-shot loopback HTTP server and
 * sends the browser to Google's consent page with a PKCE challenge and a random state. It waits up
 * to five minutes for the redirect, trades the code at Google's token endpoint, then trades the
 * resulting Google ID token at Firebase's signInWithIdp for a uid, email and refresh token. An
 * instance keeps only that refresh token: use installs it, idToken exchanges it for a cached ID
 * token, and signOut clears it, all under the object's monitor.
 */
package com.velribex.desktop.cloud;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sesión de la nube: entrada con Google (navegador + redirección a 127.0.0.1), cambio a sesión
 * de Firebase y renovación del ID token con el refresh token. La propiedad del sistema
 * {@code cloud.auth} cambia la base de los tres servicios de Google.
 */
public final class CloudAuth implements Firestore.Tokens {

    private static final String CLIENT_ID = "YOUR_OAUTH_CLIENT_ID";
    private static final String CLIENT_SECRET = "YOUR_OAUTH_CLIENT_SECRET";
    private static final String API_KEY = "YOUR_FIREBASE_API_KEY";
    /**
     * Read once when the class loads. If it is unset or empty, url() returns the real Google
     * endpoints; otherwise every request path is resolved against this base, so one other server
     * can answer all three services.
     */
    private static final String BASE = System.getProperty("cloud.auth");
    /**
     * Minutes signIn blocks waiting for the browser redirect before failing with AuthException.
     */
    private static final long SIGN_IN_TIMEOUT_MIN = 5;

    /** Cuenta que entró. */
    public static final class User {
        public final String uid, email, refreshToken;
        public User(String uid, String email, String refreshToken) {
            // A null refresh token is stored as empty, which hasSession and idToken treat the same
            // as having no session.
            this.uid = uid; this.email = email; this.refreshToken = refreshToken == null ? "" : refreshToken;
        }
    }

    /** Sin sesión o sesión rechazada: hay que volver a entrar. */
    public static final class AuthException extends IOException {
        public AuthException(String message) { super(message); }
    }

    /**
     * These three fields are touched only inside synchronized methods and the constructor. idToken
     * and idExpires are a cache that use and signOut reset, and refreshToken may be replaced by
     * Google during a refresh.
     */
    private String refreshToken;
    private String idToken;
    private long idExpires;

    public CloudAuth(String refreshTokenOrNull) {
        this.refreshToken = refreshTokenOrNull;
    }

    @Override
    public synchronized String idToken() throws IOException {
        // With no refresh token the call fails at once, without any network request.
        if (refreshToken == null || refreshToken.isEmpty())
            throw new AuthException("La nube no tiene una sesión abierta. Conecta esta PC otra vez.");
        // The cached token is reused until idExpires; the 0 left by use or signOut forces a
        // refresh.
        if (idToken != null && System.currentTimeMillis() < idExpires) return idToken;
        JSONObject r;
        try {
            // Only a 4xx answer becomes the expired-session error. Network failures and 5xx
            // answers surface as plain IOException, so callers can tell a lost session from a
            // passing outage.
            r = post(url("v1/token?key=", "https://securetoken.googleapis.com/v1/token?key=") + API_KEY,
                    "application/x-www-form-urlencoded",
                    "grant_type=refresh_token&refresh_token=" + enc(refreshToken));
        } catch (Rejected e) {
            throw new AuthException("La sesión de la nube venció. Conecta esta PC otra vez.");
        }
        // The token is cached for expires_in minus 60 seconds: 3600 gives 3540 s, and a missing
        // expires_in is also taken as 3600.
        idToken = r.getString("id_token");
        // Google may rotate the refresh token; when the response leaves it out, the old one is
        // kept.
        refreshToken = r.optString("refresh_token", refreshToken);
        // Se renueva un minuto antes de que venza.
        idExpires = System.currentTimeMillis() + (r.optLong("expires_in", 3600) - 60) * 1000L;
        return idToken;
    }

    /**
     * Switches to the account that signIn returned. Clearing the cached ID token makes the next
     * idToken call refresh with the new account.
     */
    public synchronized void use(User u) {
        refreshToken = u.refreshToken;
        idToken = null;
        idExpires = 0;
    }

    public synchronized boolean hasSession() {
        return refreshToken != null && !refreshToken.isEmpty();
    }

    /**
     * After this, idToken throws AuthException until use installs an account again.
     */
    public synchronized void signOut() {
        refreshToken = null;
        idToken = null;
        idExpires = 0;
    }

    /** Abre la página de Google con {@code browser} y espera la respuesta en 127.0.0.1. */
    public static User signIn(Consumer<String> browser) throws IOException {
        // PKCE: the verifier stays in this method and only its SHA-256, as base64url without
        // padding, goes into the browser URL. The verifier itself is sent only in the later code
        // exchange.
        String verifier = random();
        String challenge;
        try {
            challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        } catch (Exception e) {
            throw new IOException(e);
        }
        // Google echoes the state back in the redirect. A request whose state differs is refused,
        // so an unrelated request to the port cannot complete the sign-in.
        String state = random();
        CompletableFuture<String> code = new CompletableFuture<>();
        // Port 0 lets the system pick a free loopback port; the redirect URI is built from the
        // port actually bound.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            String q = ex.getRequestURI().getRawQuery();
            String got = param(q, "code");
            boolean ok = got != null && state.equals(param(q, "state"));
            byte[] page = (ok ? "Listo. Ya puedes volver al programa."
                    : "No se pudo entrar. Vuelve al programa e inténtalo otra vez.").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            // Every request gets a 200 page, including failures, so the browser shows the message
            // instead of an error page.
            ex.sendResponseHeaders(200, page.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(page); }
            // A request with neither a valid code nor error= leaves the future pending and the
            // wait continues. Once the future is completed, later requests cannot change it.
            if (ok) code.complete(got);
            else if (q != null && q.contains("error=")) code.completeExceptionally(new AuthException("Se canceló la entrada con Google."));
        });
        server.start();
        try {
            String redirect = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            // The browser consumer runs on the caller's thread before the wait begins. state and
            // challenge are base64url text, so they need no encoding.
            browser.accept(url("o/oauth2/v2/auth", "https://accounts.google.com/o/oauth2/v2/auth")
                    + "?client_id=" + enc(CLIENT_ID) + "&redirect_uri=" + enc(redirect)
                    + "&response_type=code&scope=" + enc("openid email") + "&state=" + state
                    + "&code_challenge=" + challenge + "&code_challenge_method=S256");
            String c;
            try {
                // Blocks until the handler completes the future or five minutes pass.
                c = code.get(SIGN_IN_TIMEOUT_MIN, TimeUnit.MINUTES);
            } catch (ExecutionException e) {
                // The cancellation AuthException raised by the handler is rethrown as it is.
                throw e.getCause() instanceof IOException ? (IOException) e.getCause() : new IOException(e.getCause());
            } catch (Exception e) {
                // A timeout and an interruption both end with this message.
                throw new AuthException("No llegó la respuesta de Google a tiempo.");
            }
            JSONObject google;
            JSONObject fb;
            try {
                // The redirect URI must match the one used in the browser step, and the verifier
                // proves this process started the flow.
                google = post(url("token", "https://oauth2.googleapis.com/token"), "application/x-www-form-urlencoded",
                        "grant_type=authorization_code&code=" + enc(c) + "&client_id=" + enc(CLIENT_ID)
                                + "&client_secret=" + enc(CLIENT_SECRET) + "&redirect_uri=" + enc(redirect)
                                + "&code_verifier=" + verifier);
                // Firebase takes the Google ID token and returns its own uid and refresh token;
                // requestUri reuses the loopback redirect.
                fb = post(url("v1/accounts:signInWithIdp?key=", "https://identitytoolkit.googleapis.com/v1/accounts:signInWithIdp?key=")
                        + API_KEY, "application/json", new JSONObject()
                        .put("postBody", "id_token=" + google.getString("id_token") + "&providerId=google.com")
                        .put("requestUri", redirect).put("returnSecureToken", true).toString());
            } catch (Rejected e) {
                throw new AuthException("Google no aceptó la entrada: " + e.getMessage());
            }
            // Only uid, email and refresh token are kept; ID tokens for this account are fetched
            // later through idToken.
            return new User(fb.getString("localId"), fb.optString("email"), fb.getString("refreshToken"));
        } finally {
            // The loopback server is stopped on every exit path, including timeout and rejection.
            server.stop(0);
        }
    }

    /** Respuesta 4xx: credenciales rechazadas. */
    private static final class Rejected extends IOException {
        /**
         * Private, so callers only ever see it after it has been turned into an AuthException with
         * a user-facing message.
         */
        Rejected(String m) { super(m); }
    }

    private static String url(String path, String google) {
        if (BASE == null || BASE.isEmpty()) return google;
        return (BASE.endsWith("/") ? BASE : BASE + "/") + path;
    }

    /**
     * Allows 15 s to connect and 30 s to read. A 4xx body becomes Rejected carrying the server's
     * text, 5xx becomes a generic IOException, and an unparsable body becomes an IOException
     * wrapping the JSONException.
     */
    private static JSONObject post(String url, String type, String body) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        try {
            con.setConnectTimeout(15000);
            con.setReadTimeout(30000);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", type);
            try (OutputStream os = con.getOutputStream()) { os.write(body.getBytes(StandardCharsets.UTF_8)); }
            int code = con.getResponseCode();
            String text = Firestore.read(code >= 400 ? con.getErrorStream() : con.getInputStream());
            if (code >= 400 && code < 500) throw new Rejected(text);
            if (code >= 500) throw new IOException("El servicio de Google respondió " + code);
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new IOException("Respuesta ilegible de Google", e);
        } finally {
            con.disconnect();
        }
    }

    /**
     * Returns the decoded value of the first pair with exactly this name. Pairs without '=' or
     * with an empty name are skipped, and a null query gives null.
     */
    private static String param(String query, String name) {
        if (query == null) return null;
        for (String p : query.split("&")) {
            int i = p.indexOf('=');
            if (i > 0 && p.substring(0, i).equals(name)) return URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8);
        }
        return null;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /**
     * 32 random bytes give a 43-character base64url string without padding; it is used for both
     * the PKCE verifier and the state.
     */
    private static String random() {
        byte[] b = new byte[32];
        new SecureRandom().nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }
}
