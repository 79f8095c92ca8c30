/*
 * Reads a vehicle identification number by sending the 0902 request through a caller-supplied
 * Sender, turning the adapter's text reply into a checked 17-character string, and pairing it with
 * a masked display form and a keyed HMAC. read() drives the flow: parseVIN splits the reply into
 * lines, strips frame prefixes, collects hex bytes, finds the 49 02 data segment and keeps
 * printable characters, then validated() checks length and alphabet. The HMAC key is 32 random
 * bytes kept as Base64 in private preferences and reused by later reads under a per-instance lock.
 * Each parse failure is thrown as a VinException whose kind tells the cases apart.
 */
package com.lantaza.s1;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reads the VIN via mode 09 PID 02 and derives a masked form and a keyed one-way HMAC. Failures are
 * reported as distinct no-answer / malformed / invalid / unsupported errors rather than an empty VIN.
 */
final class VinReader {
    /**
     * Preference key for the stored Base64 HMAC key; renaming it makes existing installs generate
     * a new key, so earlier hmac values stop matching.
     */
    static final String HMAC_KEY_ACCOUNT = "vin.hmac.key";
    static final String COMMAND = "0902";

    interface Sender {
        String send(String command, long timeoutMs) throws IOException;
    }

    static final class Result {
        final String vin;
        final String masked;
        final String hmac;

        Result(String vin, String masked, String hmac) {
            this.vin = vin;
            this.masked = masked;
            this.hmac = hmac;
        }

        @Override
        public String toString() {
            return "VINResult(masked: " + masked + ", hmac: " + hmac + ")";
        }
    }

    /**
     * NO_RESPONSE covers a null, blank or byte-free reply, MALFORMED a reply without a usable 49
     * 02 segment, INVALID a candidate that fails validated(), and UNSUPPORTED an adapter error
     * line or a 7F negative response.
     */
    static final class VinException extends IOException {
        static final int NO_RESPONSE = 0;
        static final int MALFORMED = 1;
        static final int INVALID = 2;
        static final int UNSUPPORTED = 3;

        final int kind;

        VinException(int kind, String message) {
            super(message);
            this.kind = kind;
        }
    }

    private static final String ALLOWED = "ABCDEFGHJKLMNPRSTUVWXYZ0123456789"; // ISO baseline VIN, no I/O/Q
    private static final String TAG = "SROBD";

    private final Sender sender;
    private final SharedPreferences prefs;
    private final Object keyLock = new Object();

    /**
     * A null context leaves prefs null, and hmacKey then makes a fresh random key on every call,
     * so hmac values from separate reads cannot be compared.
     */
    VinReader(Context context, Sender sender) {
        this.sender = sender;
        this.prefs = context == null ? null
                : context.getApplicationContext().getSharedPreferences("sr-obd", Context.MODE_PRIVATE);
    }

    Result read() throws IOException {
        String vin = parseVIN(sender.send(COMMAND, 1200));
        byte[] key = hmacKey();
        return new Result(vin, masked(vin), hmac(vin, key));
    }

    // ---- HMAC ----

    static String hmac(String vin, byte[] key) {
        // Computes HMAC-SHA256 over the VIN's UTF-8 bytes and writes the 32-byte digest as
        // lowercase hex behind "v1:", 67 characters in all; any exception is rethrown unchecked,
        // so it leaves read() outside its IOException contract.
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            byte[] digest = mac.doFinal(vin.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder("v1:");
            for (byte value : digest) {
                // A negative byte formats as its unsigned value, so -1 prints "ff" and every byte
                // takes exactly two digits.
                builder.append(String.format(Locale.US, "%02x", value));
            }
            return builder.toString();
        } catch (Exception e) {
            throw new IllegalStateException("HMAC 计算失败", e);
        }
    }

    /**
     * A stored value is reused only if it decodes to exactly 32 bytes; a missing entry, a decode
     * error or any other length falls through to a new SecureRandom key that overwrites the stored
     * one.
     */
    private byte[] hmacKey() {
        synchronized (keyLock) {
            if (prefs != null) {
                String existing = prefs.getString(HMAC_KEY_ACCOUNT, null);
                if (existing != null) {
                    try {
                        byte[] key = Base64.decode(existing, Base64.NO_WRAP);
                        if (key != null && key.length == 32) {
                            return key;
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "已存的 VIN HMAC 密钥无法解码，重新生成");
                    }
                }
            }
            byte[] key = new byte[32];
            new SecureRandom().nextBytes(key);
            if (prefs != null) {
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background, so a later call in this process finds the same key.
                prefs.edit().putString(HMAC_KEY_ACCOUNT, Base64.encodeToString(key, Base64.NO_WRAP)).apply();
            }
            return key;
        }
    }

    /**
     * Keeps the first three and last four characters and bullets the middle, so output length
     * equals input length: 17 characters become 3 + 10 bullets + 4. Seven or fewer characters
     * become all bullets, and null gives "--".
     */
    static String masked(String vin) {
        if (vin == null) {
            return "--";
        }
        if (vin.length() <= 7) {
            StringBuilder builder = new StringBuilder();
            for (int index = 0; index < vin.length(); index++) {
                builder.append('\u2022');
            }
            return builder.toString();
        }
        StringBuilder builder = new StringBuilder(vin.substring(0, 3));
        for (int index = 0; index < vin.length() - 7; index++) {
            builder.append('\u2022');
        }
        builder.append(vin.substring(vin.length() - 4));
        return builder.toString();
    }

    // ---- Response parsing ----

    static String parseVIN(String response) throws VinException {
        // Lines are handled in order: waiting lines are skipped, error lines abort, and the bytes
        // of every all-hex line are appended. Other lines, such as the echoed "0902" (one
        // four-character token), are skipped because hexBytes returns null.
        if (response == null) {
            throw new VinException(VinException.NO_RESPONSE, "适配器没有应答");
        }
        List<String> rawLines = new ArrayList<>();
        for (String line : response.replace("\r\n", "\n").replace('\r', '\n').split("\n")) {
            String trimmed = line.trim();
            if (!trimmed.isEmpty()) {
                rawLines.add(trimmed);
            }
        }
        if (rawLines.isEmpty()) {
            throw new VinException(VinException.NO_RESPONSE, "适配器没有应答");
        }
        List<Byte> bytes = new ArrayList<>();
        boolean sawData = false;
        for (String rawLine : rawLines) {
            String line = stripFramePrefix(rawLine);
            String upper = line.toUpperCase(Locale.US);
            if (upper.startsWith("SEARCHING") || upper.contains("NO DATA")) {
                continue; // waiting state, never bytes
            }
            // One such marker anywhere in the reply fails the whole parse as UNSUPPORTED, even if
            // other lines carried valid bytes.
            if ("?".equals(upper) || upper.startsWith("ERROR") || upper.startsWith("STOPPED")
                    || upper.contains("UNABLE TO CONNECT") || upper.contains("CAN ERROR") || upper.startsWith("BUS INIT")) {
                throw new VinException(VinException.UNSUPPORTED, "ECU 拒绝或链路未就绪：" + line);
            }
            byte[] row = hexBytes(line);
            if (row == null) {
                continue;
            }
            for (byte value : row) {
                bytes.add(value);
            }
            sawData = true;
        }
        if (!sawData || bytes.isEmpty()) {
            throw new VinException(VinException.NO_RESPONSE, "没有可解析的数据行");
        }
        // Only the first collected byte is tested; a reply such as 7F 09 followed by a code is the
        // ECU's negative response to service 09.
        if ((bytes.get(0) & 0xff) == 0x7f) {
            throw new VinException(VinException.UNSUPPORTED, "ECU 对 0902 返回负响应");
        }
        // For 49 02 01 31 47 ..., start is 3, pointing at 0x31, the first VIN character.
        int start = dataStart(bytes);
        if (start < 0) {
            throw new VinException(VinException.MALFORMED, "认不出 49 02 数据段");
        }
        StringBuilder ascii = new StringBuilder(17);
        for (int index = start; index < bytes.size(); index++) {
            int value = bytes.get(index) & 0xff;
            // A repeated 49 02 header with its sequence byte starts each later line in non-CAN
            // replies and is not part of the VIN.
            if (value == 0x49 && index + 1 < bytes.size() && (bytes.get(index + 1) & 0xff) == 0x02) {
                // Adding 2 plus the loop's own increment skips three bytes: 49, 02 and the
                // sequence byte.
                index += 2;
                continue;
            }
            // Only 0x21 to 0x7E are kept, so spaces, 00 padding and control bytes vanish and the
            // rest are joined.
            if (value > 0x20 && value < 0x7f) {
                ascii.append((char) value);
            }
        }
        if (ascii.length() == 0) {
            throw new VinException(VinException.MALFORMED, "49 02 之后没有可打印字符");
        }
        return validated(ascii.toString());
    }

    /**
     * Returns the index just past the first 49 02 pair and its count byte; three bytes or fewer,
     * or a pair in the last two positions, give -1.
     */
    private static int dataStart(List<Byte> bytes) {
        if (bytes.size() <= 3) {
            return -1;
        }
        for (int index = 0; index + 2 < bytes.size(); index++) {
            if ((bytes.get(index) & 0xff) == 0x49 && (bytes.get(index + 1) & 0xff) == 0x02) {
                return index + 3; // mode + PID + message-count byte
            }
        }
        return -1;
    }

    /** Strip ELM327 ISO-TP frame headers / index prefixes ("0: 49 02 01 ..", "1: 58 ..", "49 02 .."). */
    private static String stripFramePrefix(String line) {
        // The '>' prompt is removed wherever it occurs. Only an all-decimal head is dropped, so
        // "0: 49 02 01" becomes "49 02 01", while a line like "BUS INIT: ..." keeps its text for
        // the error check.
        String trimmed = line.replace(">", "").trim();
        int colon = trimmed.indexOf(':');
        if (colon > 0) {
            String head = trimmed.substring(0, colon);
            boolean numeric = !head.isEmpty();
            for (int index = 0; index < head.length(); index++) {
                if (!Character.isDigit(head.charAt(index))) {
                    numeric = false;
                    break;
                }
            }
            if (numeric) {
                return trimmed.substring(colon + 1).trim();
            }
            return trimmed;
        }
        return trimmed;
    }

    /** Each token must be exactly two hex digits; any other token rejects the whole line. */
    private static byte[] hexBytes(String line) {
        // Splitting on single spaces leaves empty tokens between repeated spaces; these are
        // skipped. Digits are case-insensitive, so "49 0a" gives 0x49, 0x0A, while "0902" or "F"
        // rejects the line.
        String[] tokens = line.split(" ");
        if (tokens.length == 0) {
            return null;
        }
        List<Byte> result = new ArrayList<>();
        for (String token : tokens) {
            if (token.isEmpty()) {
                continue;
            }
            if (token.length() > 2 || token.length() % 2 != 0) {
                return null;
            }
            int value = 0;
            for (int index = 0; index < token.length(); index++) {
                int nibble = Character.digit(token.charAt(index), 16);
                if (nibble < 0) {
                    return null;
                }
                value = value * 16 + nibble;
            }
            result.add((byte) value);
        }
        if (result.isEmpty()) {
            return null;
        }
        byte[] array = new byte[result.size()];
        for (int index = 0; index < result.size(); index++) {
            array[index] = result.get(index);
        }
        return array;
    }

    /**
     * Upper-cases, needs at least 17 characters and keeps only the first 17, dropping extra
     * trailing bytes; I, O or Q among those 17 fail as INVALID, and messages quote at most 40
     * characters.
     */
    static String validated(String candidate) throws VinException {
        String upper = candidate.toUpperCase(Locale.US);
        if (upper.length() < 17) {
            throw new VinException(VinException.INVALID, "候选串不足 17 位：" + excerpt(upper));
        }
        String vin = upper.substring(0, 17);
        for (int index = 0; index < vin.length(); index++) {
            if (ALLOWED.indexOf(vin.charAt(index)) < 0) {
                throw new VinException(VinException.INVALID, "含非法字符：" + excerpt(upper));
            }
        }
        return vin;
    }

    private static String excerpt(String value) {
        return value.length() > 40 ? value.substring(0, 40) : value;
    }
}
