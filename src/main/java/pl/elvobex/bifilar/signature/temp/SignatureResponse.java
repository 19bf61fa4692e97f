/*
 * Serializes a result value, a numeric code and a message into a JSON object string through
 * toString.
 */
package pl.elvobex.bifilar.signature.temp;

import org.json.JSONObject;

/**
 * Odpowiedź JSON usługi /signature: {"code":..,"msg":..,"value":<wynik>}.
 */
public class SignatureResponse {
    private final String result;
    private final int code;
    private final String msg;

    public SignatureResponse(String result, int code, String msg) {
        this.result = result;
        this.code = code;
        this.msg = msg;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        json.put("code", code);
        json.put("msg", msg);
        // A null result or message leaves its key out, since JSONObject.put with a null value
        // removes the key.
        json.put("value", result);
        return json.toString();
    }
}
