/*
 * STAND-IN for the sr-account service, a plain sign-in stand-in on loopback: register with an
 * activation code it issued (issueActivationCode), login, me, entitlements (every account on the
 * free plan: billing is not rebuilt), change password, logout everywhere, delete, the bound
 * devices (bind checks the device token with the telemetry gateway stand-in), unbind, and the
 * activation ticket the gateway's enrolment takes. Errors use the codes the app's AccountClient
 * knows. Named in README; test class path only.
 */
package com.lantaza.s1.stubs;

import org.json.JSONException;
import org.json.JSONObject;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Accounts, sessions, activation codes and tickets live only in this object's maps and last as
 * long as the instance; a session token works until logout-all, a password change or account
 * deletion removes it, and the expires_in of 3600 in its replies is not enforced here.
 */
public final class AccountServiceStandIn extends HttpStandIn {
    private static final class User {
        String id;
        String email;
        String password;
        String activationCode;
        String createdAt;
        String lastLoginAt;
        final Map<String, JSONObject> devices = new LinkedHashMap<>();
    }

    private final TelemetryGatewayStandIn gateway;
    private final Map<String, User> usersByEmail = new HashMap<>();
    private final Map<String, User> sessions = new HashMap<>();
    private final Set<String> freeCodes = new HashSet<>();
    private final Map<String, String> codeOwners = new HashMap<>();
    private final Set<String> tickets = new HashSet<>();
    private int nextUser = 1;

    public AccountServiceStandIn(TelemetryGatewayStandIn gateway) {
        this.gateway = gateway;
    }

    /** The user id of an account session token, or null. */
    synchronized String userForToken(String token) {
        User user = token == null ? null : sessions.get(token);
        return user == null ? null : user.id;
    }

    /** A fresh code, as printed in the box of a device; each registers one account. */
    public synchronized String issueActivationCode() {
        String hex = token("").toUpperCase();
        String code = "SR-" + hex.substring(0, 4) + "-" + hex.substring(4, 8);
        freeCodes.add(code);
        return code;
    }

    /** The gateway's enrolment spends a ticket once. */
    synchronized boolean spendTicket(String ticket) {
        return tickets.remove(ticket);
    }

    @Override
    protected synchronized Reply handle(Call call) throws Reply, JSONException {
        String route = call.method + " " + call.path.replaceFirst("^/sr-account", "");
        switch (route) {
            case "POST /v1/auth/register": return register(call.json());
            case "POST /v1/auth/login": {
                JSONObject body = call.json();
                User user = usersByEmail.get(body.optString("email").trim().toLowerCase());
                if (user == null || !user.password.equals(body.optString("password"))) {
                    throw Reply.error(401, "credentials_invalid", "邮箱或密码不对");
                }
                return session(user);
            }
            case "POST /v1/devices/activate": {
                String code = call.json().optString("activation_code").trim().toUpperCase();
                if (!freeCodes.contains(code) && !codeOwners.containsKey(code)) {
                    throw Reply.error(404, "activation_invalid", "激活码不存在");
                }
                String ticket = token("tk_");
                tickets.add(ticket);
                return Reply.json(200, new JSONObject().put("ticket", ticket));
            }
            default:
                break;
        }
        User user = sessions.get(call.bearer);
        if (user == null) throw Reply.error(401, "token_invalid", "登录已失效");
        switch (route) {
            case "GET /v1/me":
                return Reply.json(200, new JSONObject().put("user_id", user.id).put("email", user.email)
                        .put("nickname", user.email.split("@")[0]).put("region", "CN")
                        .put("email_verified", false).put("verified_by", "activation_code")
                        .put("activation_code", user.activationCode).put("created_at", user.createdAt)
                        .put("last_login_at", user.lastLoginAt).put("role", "user"));
            case "GET /v1/me/entitlements":
                // Every field of the summary is a fixed value except devices, which counts this
                // user's current bindings.
                return Reply.json(200, new JSONObject().put("summary", new JSONObject()
                        .put("plan", JSONObject.NULL).put("ai_daily_quota", 20).put("signal_tier", "standard")
                        .put("support", false).put("devices", user.devices.size()).put("credit_points", 0)
                        .put("pro_expires_at", JSONObject.NULL)));
            case "POST /v1/auth/change-password": {
                JSONObject body = call.json();
                if (!user.password.equals(body.optString("old_password"))) {
                    throw Reply.error(401, "credentials_invalid", "旧密码不对");
                }
                checkPassword(body.optString("new_password"));
                user.password = body.optString("new_password");
                sessions.values().removeIf(u -> u == user);
                return session(user);
            }
            case "POST /v1/me/logout-all":
                sessions.values().removeIf(u -> u == user);
                return Reply.json(200, new JSONObject());
            case "DELETE /v1/me": {
                JSONObject body = call.json();
                if (!user.password.equals(body.optString("password")) || !"注销".equals(body.optString("confirm"))) {
                    throw Reply.error(401, "credentials_invalid", "密码或确认词不对");
                }
                usersByEmail.remove(user.email);
                sessions.values().removeIf(u -> u == user);
                return Reply.json(200, new JSONObject());
            }
            case "GET /v1/devices":
                return Reply.json(200, array(user.devices.values()));
            case "POST /v1/devices/bind": {
                String deviceId = gateway.deviceForToken(call.json().optString("device_token"));
                if (deviceId == null) throw Reply.error(401, "device_token_invalid", "设备令牌无效");
                for (User other : usersByEmail.values()) {
                    if (other != user && other.devices.containsKey(deviceId)) {
                        throw Reply.error(409, "device_already_bound", "这台设备已绑定到别的账号");
                    }
                }
                JSONObject device = new JSONObject().put("device_id", deviceId).put("serial", deviceId)
                        .put("role", "owner").put("bound_at", Instant.now().toString()).put("synced", true);
                user.devices.put(deviceId, device);
                return Reply.json(200, device);
            }
            default:
                if (call.method.equals("DELETE") && call.path.contains("/v1/devices/")) {
                    String id = call.path.substring(call.path.lastIndexOf('/') + 1);
                    if (user.devices.remove(id) == null) throw Reply.error(404, "binding_not_found", "没有这条绑定");
                    return Reply.json(200, new JSONObject());
                }
                throw Reply.error(404, "not_found", route);
        }
    }

    private Reply register(JSONObject body) throws Reply, JSONException {
        String email = body.optString("email").trim().toLowerCase();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw Reply.error(422, "email_invalid", "邮箱格式不对");
        checkPassword(body.optString("password"));
        if (usersByEmail.containsKey(email)) throw Reply.error(409, "email_taken", "这个邮箱已注册");
        String code = body.optString("activation_code").trim().toUpperCase();
        if (code.isEmpty()) throw Reply.error(403, "activation_required", "注册需要激活码");
        if (codeOwners.containsKey(code)) throw Reply.error(409, "activation_used", "激活码已被使用");
        if (!freeCodes.remove(code)) throw Reply.error(404, "activation_invalid", "激活码不存在");
        User user = new User();
        user.id = "u" + (nextUser++);
        user.email = email;
        user.password = body.optString("password");
        user.activationCode = code;
        user.createdAt = Instant.now().toString();
        codeOwners.put(code, user.id);
        usersByEmail.put(email, user);
        return session(user);
    }

    private static void checkPassword(String password) throws Reply {
        if (password.length() < 8) throw Reply.error(422, "password_too_short", "密码至少 8 位");
    }

    private Reply session(User user) throws JSONException {
        String access = token("at_");
        sessions.put(access, user);
        user.lastLoginAt = Instant.now().toString();
        return Reply.json(200, new JSONObject().put("access_token", access).put("user_id", user.id)
                .put("expires_in", 3600).put("email", user.email).put("email_verified", false)
                .put("activation_code", user.activationCode).put("verified_by", "activation_code"));
    }

    /** Users with their devices, for a check. */
    public synchronized List<String> boundDevices(String email) {
        User user = usersByEmail.get(email);
        return user == null ? new ArrayList<>() : new ArrayList<>(user.devices.keySet());
    }
}
