/*
 * Filters the channel catalogue by powertrain and describes the result as JSON. keys walks
 * ChannelContract.ALL in catalogue order. json looks each key up again and adds bounds from
 * ChannelMeta, so the array keeps the same order.
 */
package com.lantaza.s1;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 列出通道目录中对指定动力类型可用的通道。标题、单位与小数位来自 ChannelContract.Spec，
 * 低值与高值来自 ChannelMeta。
 */
final class PidChannelPool {

    private PidChannelPool() {}

    /** 目录中对该动力类型可用的通道 key；powertrain 为 null 时返回全部。 */
    static List<String> keys(Powertrain powertrain) {
        List<String> keys = new ArrayList<>();
        for (ChannelContract.Spec spec : ChannelContract.ALL) {
            if (powertrain == null || ChannelContract.availableFor(spec.key, powertrain)) {
                keys.add(spec.key);
            }
        }
        return keys;
    }

    /** 该动力类型可用通道的 JSON 描述数组。 */
    static JSONArray json(Powertrain powertrain) {
        JSONArray array = new JSONArray();
        for (String key : keys(powertrain)) {
            ChannelContract.Spec spec = ChannelContract.byKey(key);
            // A key whose spec lookup fails is skipped rather than emitted partially.
            if (spec == null) continue;
            ChannelMeta.Meta meta = ChannelMeta.of(key);
            JSONObject item = new JSONObject();
            try {
                item.put("key", key);
                item.put("title", spec.label);
                item.put("unit", spec.unit);
                // A channel with no metadata reports 0.0 for both bounds, so consumers see low ==
                // high == 0.
                item.put("low", meta == null ? 0.0 : meta.min);
                item.put("high", meta == null ? 0.0 : meta.max);
                item.put("digits", spec.digits);
            } catch (JSONException ignored) {
                continue;
            }
            array.put(item);
        }
        return array;
    }
}
