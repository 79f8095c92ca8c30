/*
 * Extracts a sample's identity (metric, vital type, sequence and the session fields source,
 * sdk_family, platform, model and ring_id) from a queued JSON payload and checks a server snapshot
 * against it. fromPayload builds the expected Identity from an outbox record. serverSequence
 * parses the server's latest snapshot into a second Identity and returns its sequence only when
 * both describe the same session and metric. isStaleFor compares a floor identity and an uploaded
 * sequence with a queued payload. Parse and validation failures all surface as IOException, with
 * JSON errors wrapped.
 */
package com.lantaza.s1;

import java.io.IOException;

import org.json.JSONObject;

final class RingMonitoringSequenceRecovery {
    private RingMonitoringSequenceRecovery() {
    }

    /**
     * For kind heart_rate the type field is never read and stays empty. Any other kind must pass
     * RingMonitoringOutbox.isVitalKind and carry a type of blood_oxygen or stress. When the kind
     * is itself blood_oxygen or stress, the type must equal it; for example, kind blood_oxygen
     * with type stress is rejected.
     */
    static Identity fromPayload(String kind, String payload) throws IOException {
        try {
            JSONObject root = new JSONObject(payload);
            String type = "";
            if (!"heart_rate".equals(kind)) {
                if (!RingMonitoringOutbox.isVitalKind(kind))
                    throw new IOException("后台样本类型未知");
                type = required(root, "type");
                String expected = "blood_oxygen".equals(type) ? "blood_oxygen"
                        : "stress".equals(type) ? "stress" : "";
                if (expected.isEmpty())
                    throw new IOException("后台生命体征类型无效");
                if ("blood_oxygen".equals(kind) && !"blood_oxygen".equals(type))
                    throw new IOException("血氧队列样本类型不匹配");
                if ("stress".equals(kind) && !"stress".equals(type))
                    throw new IOException("压力队列样本类型不匹配");
            }
            // A missing sequence defaults to 0 and is rejected. Valid values run from 1 to
            // 4294967295, the unsigned 32-bit range also enforced by the session store.
            long sequence = root.optLong("sequence", 0);
            if (sequence <= 0 || sequence > 0xffff_ffffL)
                throw new IOException("后台样本序列无效");
            // The metric is heart_rate for heart-rate records and the vital type otherwise, so a
            // vital Identity holds its type in both metric and type.
            return new Identity("heart_rate".equals(kind) ? "heart_rate" : type, type,
                    sequence, required(root, "source"), required(root, "sdk_family"),
                    required(root, "platform"), required(root, "model"), required(root, "ring_id"));
        } catch (IOException error) {
            // Validation errors are rethrown unchanged so the generic catch below does not rewrap
            // them. That catch is what turns JSON parse errors into IOException.
            throw error;
        } catch (Exception error) {
            throw new IOException("无法读取后台样本序列", error);
        }
    }

    /**
     * For vital identities the body must hold a nested object keyed by the type, for example a
     * "stress" object, and only that object is read. Heart-rate identities have an empty type and
     * read the top-level object.
     */
    static long serverSequence(Identity expected, String body) throws IOException {
        if (expected == null)
            throw new IOException("后台样本会话不能为空");
        try {
            JSONObject item = new JSONObject(body);
            if (!expected.type.isEmpty())
                item = item.optJSONObject(expected.type);
            if (item == null)
                throw new IOException("仪表未返回对应生命体征快照");
            long sequence = item.optLong("sequence", 0);
            if (sequence <= 0 || sequence > 0xffff_ffffL)
                throw new IOException("仪表未返回可同步的样本序列");
            // Type is required only for vital snapshots. Heart-rate snapshots keep the empty type
            // so that it equals the expected empty type.
            String type = expected.type.isEmpty() ? "" : required(item, "type");
            // The metric is copied from expected, so the session comparison never tests metric
            // against server data.
            Identity actual = new Identity(expected.metric, type, sequence,
                    required(item, "source"), required(item, "sdk_family"),
                    required(item, "platform"), required(item, "model"), required(item, "ring_id"));
            if (!expected.sameSessionAndMetric(actual))
                throw new IOException("仪表快照不属于当前指环会话，未清理待传数据");
            return sequence;
        } catch (IOException error) {
            throw error;
        } catch (Exception error) {
            throw new IOException("无法读取仪表生命体征快照", error);
        }
    }

    /**
     * Returns true only when the payload parses, belongs to the floor's session and metric, and
     * has a sequence at or below uploadedSequence. For example, sequence 41 with uploadedSequence
     * 42 is stale. A null floor, an uploadedSequence of 0 or less, or an unparsable payload gives
     * false rather than an exception.
     */
    static boolean isStaleFor(Identity floor, String kind, String payload, long uploadedSequence) {
        if (floor == null || uploadedSequence <= 0)
            return false;
        try {
            Identity identity = fromPayload(kind, payload);
            return floor.sameSessionAndMetric(identity)
                    && identity.sequence <= uploadedSequence;
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Missing, blank or whitespace-only fields, and a null object, all count as absent and raise
     * an IOException naming the field.
     */
    private static String required(JSONObject object, String field) throws IOException {
        String value = object == null ? "" : object.optString(field, "").trim();
        if (value.isEmpty())
            throw new IOException("样本缺少 " + field);
        return value;
    }

    /**
     * Sequence is left out of sameSessionAndMetric, so samples from one session and metric match
     * whatever their position.
     */
    static final class Identity {
        final String metric;
        final String type;
        final long sequence;
        final String source;
        final String sdkFamily;
        final String platform;
        final String model;
        final String ringId;

        Identity(String metric, String type, long sequence, String source, String sdkFamily,
                 String platform, String model, String ringId) {
            this.metric = metric;
            this.type = type;
            this.sequence = sequence;
            this.source = source;
            this.sdkFamily = sdkFamily;
            this.platform = platform;
            this.model = model;
            this.ringId = ringId;
        }

        boolean sameSessionAndMetric(Identity other) {
            return other != null && metric.equals(other.metric) && type.equals(other.type)
                    && source.equals(other.source) && sdkFamily.equals(other.sdkFamily)
                    && platform.equals(other.platform) && model.equals(other.model)
                    && ringId.equals(other.ringId);
        }
    }
}
