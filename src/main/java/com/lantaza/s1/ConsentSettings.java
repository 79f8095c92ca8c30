package com.lantaza.s1;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The privacy consent record (asked at first launch) and the two independent switches: A3 upload
 * and A5 AI parsing, both off until the user turns them on.
 */
final class ConsentSettings {
    private static final String PREFS = "sr.consent";
    private static final String KEY_UPLOAD = "sr.consent.uploadEnabled";
    private static final String KEY_AI_CRACK = "sr.consent.aiCrackEnabled";
    private static final String KEY_SCOPE = "sr.consent.scope";
    private static final String KEY_VERSION = "sr.consent.version";
    private static final String KEY_AT = "sr.consent.at";

    enum Scope { FULL, LOCAL_ONLY }

    /** One recorded choice on the consent prompt. */
    static final class Record {
        final Scope scope;
        final String version;
        final long atMs;

        Record(Scope scope, String version, long atMs) {
            this.scope = scope;
            this.version = version;
            this.atMs = atMs;
        }
    }

    /** A3. */
    boolean uploadEnabled;
    /** A5. */
    boolean aiCrackEnabled;

    static ConsentSettings load(Context context) {
        SharedPreferences prefs = prefs(context);
        ConsentSettings settings = new ConsentSettings();
        settings.uploadEnabled = prefs.getBoolean(KEY_UPLOAD, false);
        settings.aiCrackEnabled = prefs.getBoolean(KEY_AI_CRACK, false);
        return settings;
    }

    void save(Context context) {
        prefs(context).edit()
                .putBoolean(KEY_UPLOAD, uploadEnabled)
                .putBoolean(KEY_AI_CRACK, aiCrackEnabled)
                .commit();
    }

    /** Records the choice made on the consent prompt, against the policy version shown. */
    static void record(Context context, Scope scope) {
        prefs(context).edit()
                .putString(KEY_SCOPE, scope.name())
                .putString(KEY_VERSION, PrivacyDocument.VERSION)
                .putLong(KEY_AT, System.currentTimeMillis())
                .commit();
    }

    /** Null when no choice is recorded, so the next launch asks again. */
    static Record loadConsentRecord(Context context) {
        SharedPreferences prefs = prefs(context);
        String scope = prefs.getString(KEY_SCOPE, null);
        if (scope == null) {
            return null;
        }
        Scope parsed;
        try {
            parsed = Scope.valueOf(scope);
        } catch (IllegalArgumentException unknown) {
            return null;
        }
        return new Record(parsed, prefs.getString(KEY_VERSION, ""), prefs.getLong(KEY_AT, 0L));
    }

    /** Clears the record and turns A3 and A5 off. */
    static void withdraw(Context context) {
        prefs(context).edit()
                .remove(KEY_SCOPE)
                .remove(KEY_VERSION)
                .remove(KEY_AT)
                .putBoolean(KEY_UPLOAD, false)
                .putBoolean(KEY_AI_CRACK, false)
                .commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
