package com.lantaza.s1;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Single source of truth for the sr-account session + account entitlements:
 *
 * <ul>
 *   <li><b>Session</b>: token encrypted with an Android Keystore AES-GCM key (the
 *       ciphertext and IV live in {@link SharedPreferences}, the key never leaves
 *       the device), mirrored plaintext into memory for fast reads.
 *   <li><b>Plan</b>: plan / daily quota / signal tier / pro expiry, cached locally.
 * </ul>
 *
 * <p>Singleton; the persisted session is read synchronously when it is created.
 *
 * <p>The token is a bearer secret and is never logged.
 */
final class AccountStore {

    private static final String PREFS = "sr.account";
    private static final String KEY_ALIAS = "sr.account.token";

    private static final String KEY_TOKEN_CIPHER = "sr.account.tokenCipher";
    private static final String KEY_TOKEN_IV = "sr.account.tokenIv";
    private static final String KEY_USER_ID = "sr.account.userId";
    private static final String KEY_EMAIL = "sr.account.email";
    private static final String KEY_EXPIRES_AT = "sr.account.expiresAt";
    private static final String KEY_EMAIL_VERIFIED = "sr.account.emailVerified";
    private static final String KEY_PLAN = "sr.account.plan";
    private static final String KEY_QUOTA = "sr.account.quota";
    private static final String KEY_TIER = "sr.account.tier";
    private static final String KEY_PRO_EXPIRES = "sr.account.proExpiresAt";
    private static final String KEY_BASE_URL = "sr.account.baseURL";

    /** Proactive-refresh margin: treat a token as expired this long before it truly is. */
    private static final long FRESH_MARGIN_MS = 5 * 60_000L;

    /**
     * volatile is required for the double-checked locking in get(); without it another thread
     * could see the reference before the constructor's field writes.
     */
    private static volatile AccountStore instance;

    /** Returns the process-wide instance so every caller shares one in-memory signed-in state. */
    static AccountStore get(Context context) {
        // The field is read once into a local, so the fast path costs one volatile read.
        AccountStore i = instance;
        if (i != null) return i;
        synchronized (AccountStore.class) {
            if (instance == null) {
                // The application context is kept so the process-wide singleton never holds on to
                // an Activity.
                instance = new AccountStore(context.getApplicationContext());
            }
            return instance;
        }
    }

    private final SharedPreferences prefs;
    private volatile Session session;

    private String plan;
    private int quota;
    private String signalTier;
    private String proExpiresAt;

    private AccountStore(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // A session is restored only when the token decrypts and a non-blank user id is stored.
        String token = decrypt();
        String userId = trim(prefs.getString(KEY_USER_ID, null));
        if (token != null && userId != null) {
            // A missing email becomes "", so a restored Session never has a null email.
            session = new Session(userId, orEmpty(prefs.getString(KEY_EMAIL, null)), token,
                    prefs.getLong(KEY_EXPIRES_AT, 0L),
                    prefs.getBoolean(KEY_EMAIL_VERIFIED, false));
        } else {
            session = null;
            // A user id without a readable token is dropped along with the email, so the next
            // launch starts signed out. The expiry and verified flags are left as they are.
            if (userId != null) {
                prefs.edit().remove(KEY_USER_ID).remove(KEY_EMAIL).apply();
            }
        }
        plan = trim(prefs.getString(KEY_PLAN, null));
        quota = prefs.getInt(KEY_QUOTA, 0);
        signalTier = trim(prefs.getString(KEY_TIER, null));
        proExpiresAt = trim(prefs.getString(KEY_PRO_EXPIRES, null));
    }

    // --- Session ---

    Session session() {
        return session;
    }

    boolean isSignedIn() {
        return session != null;
    }

    /** True if there is a token that is not yet within the expiry margin. */
    boolean tokenFresh() {
        return fresh(session);
    }

    /** The cached token when it is still fresh, otherwise {@code null}. */
    String usableToken() {
        // The session is read once, so a clear() in between can't null it between check and use.
        Session s = session;
        return fresh(s) ? s.token : null;
    }

    private static boolean fresh(Session s) {
        // Example: a token expiring at 12:00 stops being fresh at 11:55. A stored expiry of 0 is
        // never fresh, so expired() reports true.
        return s != null && (s.expiresAtMs - FRESH_MARGIN_MS) > System.currentTimeMillis();
    }

    /** The current account email, or {@code null} when signed out. */
    String email() {
        Session s = session;
        return s == null ? null : s.email;
    }

    /** True when signed in with a verified email. */
    boolean emailVerified() {
        Session s = session;
        return s != null && s.emailVerified;
    }

    /** True when a token exists but has expired (refresh, or re-login). */
    boolean expired() {
        return session != null && !tokenFresh();
    }

    /**
     * Persists a valid session. On a Keystore failure the session is kept in memory only.
     */
    void saveSession(String userId, String email, String token, long expiresAtMs,
                     boolean emailVerified) {
        // Metadata and ciphertext go through one editor and one synchronous commit(), so they
        // reach disk together before the in-memory session changes.
        SharedPreferences.Editor e = prefs.edit();
        e.putString(KEY_USER_ID, userId);
        e.putString(KEY_EMAIL, email);
        e.putLong(KEY_EXPIRES_AT, expiresAtMs);
        e.putBoolean(KEY_EMAIL_VERIFIED, emailVerified);
        boolean encrypted = encrypt(token, e);
        // If encryption failed, the previous ciphertext and IV are removed in the same commit.
        // Otherwise the next launch would decrypt the old token and pair it with the new user id.
        if (!encrypted) {
            e.remove(KEY_TOKEN_CIPHER).remove(KEY_TOKEN_IV);
        }
        e.commit();
        session = new Session(userId, email, token, expiresAtMs, emailVerified);
    }

    /** Signs out and clears the session, plan, and custom endpoint. */
    void clear() {
        // Removes every key in this preferences file, including a custom base URL, and returns
        // only after the write.
        prefs.edit().clear().commit();
        session = null;
        plan = null;
        quota = 0;
        signalTier = null;
        proExpiresAt = null;
    }

    // --- Plan ---

    String plan() {
        return plan;
    }

    int quota() {
        return quota;
    }

    String signalTier() {
        return signalTier;
    }

    String proExpiresAt() {
        return proExpiresAt;
    }

    /** Stores a plan snapshot. */
    void saveEntitlements(String plan, int dailyQuota, String signalTier,
                          String proExpiresAt) {
        // Blank strings are stored as null. SharedPreferences treats putString(key, null) as
        // removing the key.
        this.plan = trim(plan);
        // A negative quota is stored as 0.
        this.quota = Math.max(0, dailyQuota);
        this.signalTier = trim(signalTier);
        this.proExpiresAt = trim(proExpiresAt);
        prefs.edit()
                .putString(KEY_PLAN, this.plan)
                .putInt(KEY_QUOTA, this.quota)
                .putString(KEY_TIER, this.signalTier)
                .putString(KEY_PRO_EXPIRES, this.proExpiresAt)
                .apply();
    }

    /** A human label for the subscription, or {@code "免费版"} when there is no cached plan. */
    String planLabel() {
        return (plan == null || plan.length() == 0) ? "免费版" : plan;
    }

    /** True when a plan has been cached. */
    boolean hasPro() {
        return plan != null && plan.length() > 0;
    }

    // --- Endpoint ---

    String baseURL() {
        String v = trim(prefs.getString(KEY_BASE_URL, null));
        // A missing or blank override falls back to ACCOUNT_SERVICE_BASE.
        return v == null ? AppServiceConfiguration.ACCOUNT_SERVICE_BASE : v;
    }

    void saveBaseURL(String baseURL) {
        String trimmed = trim(baseURL);
        // Blank input removes the override instead of storing an empty URL.
        if (trimmed == null) prefs.edit().remove(KEY_BASE_URL).apply();
        else prefs.edit().putString(KEY_BASE_URL, trimmed).apply();
    }

    // --- Keystore crypto (AES/GCM) ---

    private boolean encrypt(String plaintext, SharedPreferences.Editor e) {
        try {
            // No IV is supplied: the Keystore generates one on init. It is stored next to the
            // ciphertext because decryption needs it.
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey());
            byte[] ct = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
            e.putString(KEY_TOKEN_CIPHER, Base64.encodeToString(ct, Base64.NO_WRAP));
            e.putString(KEY_TOKEN_IV, Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP));
            return true;
        } catch (Exception ex) {
            // Keystore unavailable: the session stays in memory for this launch only.
            return false;
        }
    }

    private String decrypt() {
        String ct = prefs.getString(KEY_TOKEN_CIPHER, null);
        String iv = prefs.getString(KEY_TOKEN_IV, null);
        if (ct == null || iv == null) return null;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // 128 is the GCM tag length in bits. doFinal throws if the ciphertext, IV or tag do
            // not match, which ends in the signed-out catch below.
            cipher.init(Cipher.DECRYPT_MODE, secretKey(),
                    new GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)));
            byte[] plain = cipher.doFinal(Base64.decode(ct, Base64.NO_WRAP));
            // A blank decrypted token becomes null and counts as signed out.
            return trim(new String(plain, StandardCharsets.UTF_8));
        } catch (Exception ex) {
            // Cannot decrypt (e.g. key reset after restore): signed out, recoverable on re-login.
            return null;
        }
    }

    private static SecretKey secretKey() throws Exception {
        return secretKey(KEY_ALIAS);
    }

    /** The Keystore AES key under alias, made on first use; UploadConfig keeps its secret with it too. */
    static SecretKey secretKey(String alias) throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // AndroidKeyStore has to be loaded before aliases can be queried; there is no password.
        ks.load(null);
        // The key is created on first use and then reused under its alias on every later launch.
        if (ks.containsAlias(alias)) {
            return (SecretKey) ks.getKey(alias, null);
        }
        KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        kg.init(new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return kg.generateKey();
    }

    // --- Helpers ---

    private static String trim(String s) {
        // Null, empty and whitespace-only input all return null, so callers only test for null.
        if (s == null) return null;
        s = s.trim();
        return s.length() == 0 ? null : s;
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    /** An immutable signed-in session. */
    static final class Session {
        final String userId;
        final String email;
        /**
         * Bearer token. Never display, copy, or log it.
         */
        final String token;
        final long expiresAtMs;
        final boolean emailVerified;

        Session(String userId, String email, String token, long expiresAtMs, boolean emailVerified) {
            this.userId = userId;
            this.email = email;
            this.token = token;
            this.expiresAtMs = expiresAtMs;
            this.emailVerified = emailVerified;
        }
    }
}
