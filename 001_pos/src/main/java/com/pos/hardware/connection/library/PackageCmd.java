package com.pos.hardware.connection.library;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the JSON commands that ECRService sends to the engine, and decodes the hex data of its
 * replies.
 */
public class PackageCmd {

    private static final String TAG = "PackageCmd";
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Every key of the Bundle goes into "params" with its value; a null Bundle gives empty params.
     */
    public static String packConnect(Bundle parameters) {
        Map<String, Object> params = new HashMap<>();
        if (parameters != null) {
            for (String key : parameters.keySet()) {
                // Values are taken as Bundle.get returns them, so their JSON form is whatever
                // JSONObject makes of each type.
                params.put(key, parameters.get(key));
            }
        }
        return pack("connect", "params", new JSONObject(params));
    }

    public static String packDisConnect() {
        return pack("disconnect", null, null);
    }

    /**
     * The bytes travel as hex text, two digits a byte.
     */
    public static String packSend(byte[] data) {
        // A null array throws; an empty one sends "data" as an empty string.
        StringBuilder hex = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // The mask drops the sign bits of the shift: 0xA0 is -96, -96 >> 4 is -6, & 0x0F gives
            // 10, so "A0".
            hex.append(HEX_DIGITS[(b >> 4) & 0x0F]).append(HEX_DIGITS[b & 0x0F]);
        }
        return pack("send", "data", hex.toString());
    }

    public static String packStop() {
        return pack("stop", null, null);
    }

    /**
     * Turns hex text, in upper or lower case digits, back into bytes.
     */
    public static byte[] hexString2Bytes(String hex) {
        // Two characters make a byte; a trailing odd character is ignored.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            // For "a0": high 10, low 0, (10 << 4) | 0 = 160, stored as (byte) -96.
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }

    private static String pack(String action, String key, Object value) {
        try {
            JSONObject command = new JSONObject().put("action", action);
            // With no key the command holds only the action, as {"action":"stop"}.
            if (key != null) {
                command.put(key, value);
            }
            return command.toString();
        } catch (JSONException e) {
            // Rethrown unchecked so callers need not handle JSONException.
            throw new IllegalArgumentException(e);
        }
    }
}
