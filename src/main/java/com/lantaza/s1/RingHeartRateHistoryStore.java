/*
 * Holds the heart-rate history in memory and mirrors it into private SharedPreferences as the text
 * RingHeartRateHistory.encode makes. The list is decoded once at construction; each addAll merges,
 * replaces the list and writes it back with apply, which does not wait for the disk write.
 */
package com.lantaza.s1;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/** The heart-rate records kept on the phone (本地共 N 条), in the manner of RingVitalHistoryStore. */
final class RingHeartRateHistoryStore {
    private static final String PREFERENCES = "ring_heart_rate_history_v1";
    private static final String KEY_RECORDS = "records";

    private final SharedPreferences preferences;
    /**
     * Replaced rather than changed in place, and only under the instance lock.
     */
    private List<RingHeartRateHistory.Record> records;

    RingHeartRateHistoryStore(Context context) {
        this.preferences = context.getApplicationContext()
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        this.records = RingHeartRateHistory.decode(preferences.getString(KEY_RECORDS, ""));
    }

    synchronized List<RingHeartRateHistory.Record> all() {
        // A copy, so a caller can iterate while another thread adds.
        return new ArrayList<>(records);
    }

    synchronized void addAll(List<RingHeartRateHistory.Record> incoming) {
        records = RingHeartRateHistory.merge(records, incoming);
        preferences.edit().putString(KEY_RECORDS, RingHeartRateHistory.encode(records)).apply();
    }
}
