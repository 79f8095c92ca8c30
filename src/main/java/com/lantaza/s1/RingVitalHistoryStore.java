/*
 * Holds the vital history in memory behind synchronized methods and mirrors it into a private
 * preferences file. The constructor decodes what was saved. Each add merges in one record and
 * rewrites the whole encoded list.
 */
package com.lantaza.s1;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class RingVitalHistoryStore {
    private static final String PREFERENCES = "ring_vital_history_v1";
    private static final String KEY_RECORDS = "records";

    private final SharedPreferences preferences;
    private List<RingVitalHistory.Record> records;

    RingVitalHistoryStore(Context context) {
        this.preferences = context.getApplicationContext()
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        this.records = RingVitalHistory.decode(preferences.getString(KEY_RECORDS, ""));
    }

    /**
     * Returns a copy so callers can iterate while add replaces the list.
     */
    synchronized List<RingVitalHistory.Record> all() {
        return new ArrayList<>(records);
    }

    synchronized void add(RingVitalHistory.Record record) {
        if (record == null) {
            return;
        }
        records = RingVitalHistory.merge(records, Collections.singletonList(record));
        // apply writes to disk asynchronously, but records is already updated, so all() sees the
        // record at once.
        preferences.edit()
                .putString(KEY_RECORDS, RingVitalHistory.encode(records))
                .apply();
    }
}
