package com.lantaza.s1;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds the JSON request body for an AI chat turn: the recent messages plus a
 * vehicle context (brand, model, powertrain, readings, applied actions).
 */
final class AiChatBody {

    /**
     * Static helpers only; no instances.
     */
    private AiChatBody() {
    }

    /** Powertrain values accepted in the context. */
    private static final Set<String> ALLOWED_POWERTRAINS =
            new HashSet<>(Arrays.asList("gasoline", "hybrid", "electric"));

    /** Maximum number of trailing messages sent. */
    static final int MAX_MESSAGES = 30;

    /** First kept message index after the clamp; 0 when no trimming is needed. */
    static int firstKept(int count) {
        // Example: count 45 gives 15, keeping indices 15..44. The clamp runs before empty entries
        // are skipped, so fewer than 30 messages may be written.
        return count <= MAX_MESSAGES ? 0 : count - MAX_MESSAGES;
    }

    /**
     * roles[i] pairs with texts[i]; entries with an empty role or text are skipped.
     * is_synthetic is always false.
     */
    static String build(String[] roles, String[] texts,
                        Map<String, String> readings,
                        String brand, String model,
                        String powertrain, String sessionId) {
        return build(roles, texts, readings, brand, model, powertrain, sessionId, null);
    }

    /**
     * actionsJson is a JSON array of applied actions; null, empty or "[]" omits the
     * actions field entirely.
     */
    static String build(String[] roles, String[] texts,
                        Map<String, String> readings,
                        String brand, String model,
                        String powertrain, String sessionId,
                        String actionsJson) {
        // The roles array drives the loop. Missing texts entries, or a texts array shorter than
        // roles, count as empty text and are skipped.
        int count = roles == null ? 0 : roles.length;
        StringBuilder sb = new StringBuilder(256);
        sb.append("{\"messages\":[");
        int written = 0;
        for (int i = firstKept(count); i < count; i++) {
            String role = roles[i];
            String text = (texts == null || i >= texts.length) ? null : texts[i];
            if (role == null || role.isEmpty() || text == null || text.isEmpty()) {
                continue;
            }
            // The comma is written only before a second entry, so skipped entries leave no stray
            // separators.
            if (written > 0) {
                sb.append(',');
            }
            sb.append("{\"role\":").append(LiveTelemetryBatch.quote(role))
                    .append(",\"text\":").append(LiveTelemetryBatch.quote(text)).append('}');
            written++;
        }
        sb.append("],\"context\":{");

        List<String> fields = new ArrayList<>();
        if (brand != null && !brand.isEmpty()) {
            fields.add("\"brand\":" + LiveTelemetryBatch.quote(brand));
        }
        if (model != null && !model.isEmpty()) {
            fields.add("\"model\":" + LiveTelemetryBatch.quote(model));
        }
        // An unrecognised powertrain is omitted rather than sent. The match is case-sensitive.
        if (powertrain != null && ALLOWED_POWERTRAINS.contains(powertrain)) {
            fields.add("\"powertrain\":" + LiveTelemetryBatch.quote(powertrain));
        }
        fields.add("\"is_synthetic\":false");
        // readings is always present and is {} when the map is null.
        fields.add("\"readings\":" + readingsJson(readings));
        if (readings != null) {
            // valid_channel_count is omitted entirely when readings is null.
            fields.add("\"valid_channel_count\":" + validCount(readings));
        }
        // actionsJson is inserted verbatim, so it must already be a valid JSON array.
        if (actionsJson != null && !actionsJson.isEmpty() && !"[]".equals(actionsJson)) {
            fields.add("\"actions\":" + actionsJson);
        }
        for (int i = 0; i < fields.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(fields.get(i));
        }
        sb.append('}');
        // session_id sits at the top level, beside context, and is omitted when empty.
        if (sessionId != null && !sessionId.isEmpty()) {
            sb.append(",\"session_id\":").append(LiveTelemetryBatch.quote(sessionId));
        }
        return sb.append('}').toString();
    }

    /**
     * Null-tolerant map to JSON object string; entries with a null key or value are skipped.
     */
    private static String readingsJson(Map<String, String> readings) {
        StringBuilder sb = new StringBuilder("{");
        boolean first = true;
        if (readings != null) {
            for (Map.Entry<String, String> entry : readings.entrySet()) {
                String name = entry.getKey();
                String value = entry.getValue();
                if (name == null || value == null) {
                    continue;
                }
                if (!first) {
                    sb.append(',');
                }
                sb.append(LiveTelemetryBatch.quote(name)).append(':')
                        .append(LiveTelemetryBatch.quote(value));
                first = false;
            }
        }
        return sb.append('}').toString();
    }

    /**
     * Number of entries with a non-null key and value, matching those written by readingsJson.
     */
    private static int validCount(Map<String, String> readings) {
        int valid = 0;
        for (Map.Entry<String, String> entry : readings.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
                valid++;
            }
        }
        return valid;
    }
}
