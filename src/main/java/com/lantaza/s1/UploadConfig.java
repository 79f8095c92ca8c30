package com.lantaza.s1;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.net.URI;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

/**
 * The device upload credential (shared by upload, live upload and the AI gateway) and the vehicle
 * profile sent with each session. The device secret is stored only as Keystore AES-GCM
 * ciphertext, as AccountStore keeps its token; a secret that cannot be decrypted reads as missing.
 */
final class UploadConfig {
    private static final String PREFS = "sr.upload";
    private static final String KEY_ALIAS = "sr.upload.deviceSecret";
    private static final String KEY_BASE_URL = "sr.upload.baseURL";
    private static final String KEY_DEVICE_ID = "sr.upload.deviceId";
    private static final String KEY_SECRET_CIPHER = "sr.upload.secretCipher";
    private static final String KEY_SECRET_IV = "sr.upload.secretIv";
    private static final String KEY_SERVER_ISSUED = "sr.upload.serverIssued";
    private static final String KEY_BRAND = "sr.upload.vehicleBrand";
    private static final String KEY_MODEL = "sr.upload.vehicleModel";
    private static final String KEY_YEAR = "sr.upload.vehicleYear";
    private static final String KEY_POWERTRAIN = "sr.upload.vehiclePowertrain";

    final String baseURL;
    final String deviceId;
    final String deviceSecret;
    final boolean serverIssued;
    final String vehicleBrand;
    final String vehicleModel;
    /** 0 means no year. */
    final int vehicleYear;
    /** gasoline, hybrid or electric; null when unset. */
    final String vehiclePowertrain;

    private UploadConfig(SharedPreferences prefs) {
        String base = trim(prefs.getString(KEY_BASE_URL, null));
        baseURL = base == null ? AppServiceConfiguration.TELEMETRY_SERVICE_BASE : base;
        deviceId = trim(prefs.getString(KEY_DEVICE_ID, null));
        deviceSecret = decrypt(prefs);
        serverIssued = prefs.getBoolean(KEY_SERVER_ISSUED, false);
        vehicleBrand = trim(prefs.getString(KEY_BRAND, null));
        vehicleModel = trim(prefs.getString(KEY_MODEL, null));
        vehicleYear = Math.max(0, prefs.getInt(KEY_YEAR, 0));
        vehiclePowertrain = trim(prefs.getString(KEY_POWERTRAIN, null));
    }

    static UploadConfig load(Context context) {
        return new UploadConfig(prefs(context));
    }

    boolean hasCredential() {
        return deviceId != null && deviceSecret != null;
    }

    /** A credential plus the brand, model and powertrain that every session body carries. */
    boolean isReady() {
        return hasCredential() && vehicleBrand != null && vehicleModel != null
                && vehiclePowertrain != null;
    }

    /** What is still missing, for the "未配置：…" texts; empty when nothing is. */
    String missing() {
        StringBuilder text = new StringBuilder();
        appendIf(text, deviceId == null, "设备 ID");
        appendIf(text, deviceSecret == null, "设备密钥");
        appendIf(text, vehicleBrand == null, "品牌");
        appendIf(text, vehicleModel == null, "型号");
        appendIf(text, vehiclePowertrain == null, "动力");
        return text.toString();
    }

    /** The gateway as a person reads it: the built-in one, or the host of the one typed in. */
    String endpointLabel() {
        if (AppServiceConfiguration.TELEMETRY_SERVICE_BASE.equals(baseURL)) {
            return "内置网关";
        }
        try {
            URI uri = new URI(baseURL);
            if (uri.getHost() != null) {
                return uri.getPort() > 0 ? uri.getHost() + ":" + uri.getPort() : uri.getHost();
            }
        } catch (Exception ignored) {
            // Not a URI: shown as typed.
        }
        return baseURL;
    }

    /** A credential issued by the server; the vehicle profile is kept. False if the secret could not be stored encrypted. */
    static boolean saveCredential(Context context, String base, String deviceId, String secret) {
        if (trim(deviceId) == null || trim(secret) == null) {
            return false;
        }
        SharedPreferences.Editor e = prefs(context).edit()
                .putString(KEY_BASE_URL, baseOrDefault(base))
                .putString(KEY_DEVICE_ID, trim(deviceId))
                .putBoolean(KEY_SERVER_ISSUED, true);
        boolean saved = encrypt(trim(secret), e) && e.commit();
        // A new secret makes the gateway drop the device's old tokens, so the cached one goes too.
        DeviceToken.invalidate();
        return saved;
    }

    /** Only the vehicle profile; brand, model and powertrain are all required. */
    static boolean saveVehicle(Context context, String brand, String model, int year,
                               String powertrain) {
        if (trim(brand) == null || trim(model) == null || trim(powertrain) == null) {
            return false;
        }
        return putVehicle(prefs(context).edit(), brand, model, year, powertrain).commit();
    }

    /** A credential typed in by hand together with the vehicle profile. */
    static boolean save(Context context, String base, String deviceId, String secret,
                        String brand, String model, int year, String powertrain) {
        if (trim(deviceId) == null || trim(secret) == null || trim(brand) == null
                || trim(model) == null) {
            return false;
        }
        SharedPreferences.Editor e = putVehicle(prefs(context).edit(), brand, model, year, powertrain)
                .putString(KEY_BASE_URL, baseOrDefault(base))
                .putString(KEY_DEVICE_ID, trim(deviceId))
                .putBoolean(KEY_SERVER_ISSUED, false);
        return encrypt(trim(secret), e) && e.commit();
    }

    private static SharedPreferences.Editor putVehicle(SharedPreferences.Editor e, String brand,
                                                       String model, int year, String powertrain) {
        e.putString(KEY_BRAND, trim(brand)).putString(KEY_MODEL, trim(model))
                .putInt(KEY_YEAR, Math.max(0, year));
        return trim(powertrain) == null ? e.remove(KEY_POWERTRAIN) : e.putString(KEY_POWERTRAIN, trim(powertrain));
    }

    private static String baseOrDefault(String base) {
        String b = trim(base);
        return b == null ? AppServiceConfiguration.TELEMETRY_SERVICE_BASE : b;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void appendIf(StringBuilder text, boolean missing, String what) {
        if (missing) {
            text.append(text.length() == 0 ? "" : "、").append(what);
        }
    }

    // --- Keystore crypto (AES/GCM), as AccountStore keeps its token ---

    private static boolean encrypt(String plaintext, SharedPreferences.Editor e) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, AccountStore.secretKey(KEY_ALIAS));
            byte[] ct = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
            e.putString(KEY_SECRET_CIPHER, Base64.encodeToString(ct, Base64.NO_WRAP));
            e.putString(KEY_SECRET_IV, Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP));
            return true;
        } catch (Exception ex) {
            // No Keystore: the secret is not stored in plain text instead.
            return false;
        }
    }

    private static String decrypt(SharedPreferences prefs) {
        String ct = prefs.getString(KEY_SECRET_CIPHER, null);
        String iv = prefs.getString(KEY_SECRET_IV, null);
        if (ct == null || iv == null) return null;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, AccountStore.secretKey(KEY_ALIAS),
                    new GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)));
            return trim(new String(cipher.doFinal(Base64.decode(ct, Base64.NO_WRAP)),
                    StandardCharsets.UTF_8));
        } catch (Exception ex) {
            return null;
        }
    }

    private static String trim(String s) {
        if (s == null) return null;
        s = s.trim();
        return s.length() == 0 ? null : s;
    }
}
