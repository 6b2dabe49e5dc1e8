// Stand-in for the backend's back office: tests read SMS codes and feedback, review users and pictures and record sales over HTTP.
package com.milera.hellorf.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

public final class StubAdmin {

    private StubAdmin() {
    }

    public static String smsCode(String phone) throws IOException {
        return call("admin/sms?mobile=" + encode(phone)).getAsString();
    }

    /**
     * isPass: 1 passed, 2 rejected (the reason is shown on the wait screen), 0 pending.
     */
    public static void setUserPass(int uid, int isPass, String reason) throws IOException {
        call("admin/user/pass?uid=" + uid + "&is_pass=" + isPass + (reason == null ? "" : "&reason=" + encode(reason)));
    }

    /**
     * status: 0 待审核, 1 已通过, 2 未通过.
     */
    public static void setPictureStatus(String pid, int status) throws IOException {
        call("admin/picture/status?pid=" + encode(pid) + "&status=" + status);
    }

    public static void addSale(String pid, double income, long timeSeconds) throws IOException {
        call("admin/sale?pid=" + encode(pid) + "&income=" + income + "&time=" + timeSeconds);
    }

    public static List<String> feedback(int uid) throws IOException {
        return new Gson().fromJson(call("admin/feedback?uid=" + uid), new TypeToken<List<String>>() {
        }.getType());
    }

    /**
     * Makes an account that has only this third-party identity and no passport yet; returns its uid.
     */
    public static int halfBindThird(String thirdId) throws IOException {
        return call("admin/third/half-bind?third_id=" + encode(thirdId)).getAsJsonObject().get("uid").getAsInt();
    }

    private static JsonElement call(String pathAndQuery) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(StubServer.BASE_URL + pathAndQuery).openConnection();
        connection.setRequestMethod("POST");
        try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
            JsonObject reply = JsonParser.parseReader(reader).getAsJsonObject();
            if (!reply.get("result").getAsBoolean()) {
                throw new IOException(reply.get("message").getAsString());
            }
            return reply.get("data");
        } finally {
            connection.disconnect();
        }
    }

    private static String encode(String value) throws IOException {
        return URLEncoder.encode(value, "UTF-8");
    }
}
