/*
 * Shared helpers for the HTTP handlers: response constants, decoding form-style bodies, reading
 * whole request streams, JSON conversion through Jackson and org.json, and parsing certificate
 * validity dates and CRL entries from request strings. Every method is static and creates its own
 * formatter or mapper, so no state is shared between calls or threads.
 */
package pl.elvobex.bifilar.server.handlers;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.undertow.util.HttpString;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.elvobex.bifilar.ca.caGen.model.CRLEntry;
import pl.elvobex.bifilar.misc.Tuple;

public class HandlerUtils {

    public static final String MIME_TEXT_PLAIN = "text/plain";
    public static final String MIME_JSON = "application/json";
    public static final HttpString AC_HEADER = HttpString.tryFromString("Access-Control-Allow-Origin");

    /**
     * Splits on '&' first and URL-decodes each piece afterwards, so an encoded '&' stays inside
     * its value; the name ends at the first '=' after decoding. Example: "a=1&b=x%3Dy" gives a="1"
     * and b="x=y". Pieces without '=' are dropped, a repeated name keeps its last value, and '+'
     * decodes to a space.
     */
    public static Map<String, String> parseRequestData(byte[] bytes) {
        Map<String, String> params = new HashMap<>();

        // Bytes are turned into text with the platform default charset before the UTF-8
        // percent-decoding.
        String[] split = new String(bytes).split("&");

        for (String str : split) {
            str = URLDecoder.decode(str, StandardCharsets.UTF_8);
            int index = str.indexOf("=");

            if (index >= 0) {
                String name = str.substring(0, index);
                String value = str.substring(index + 1);

                params.put(name, value);
            }
        }

        return params;
    }

    /**
     * Copies the stream byte by byte until end of stream; the buffer keeps this from hitting the
     * underlying stream for every byte. The stream is left open.
     */
    public static byte[] readDataFromInputStream(InputStream inputStream) throws IOException {
        BufferedInputStream bis = new BufferedInputStream(inputStream);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        for (int result = bis.read(); result != -1; result = bis.read()) {
            buf.write((byte) result);
        }
        return buf.toByteArray();
    }

    /**
     * Returns true when the parameter is unusable, meaning null, empty or whitespace only.
     */
    public static boolean checkParam(String param) {
        return param == null || param.isBlank();
    }

    public static String objectToJsonString(Object o) throws JsonProcessingException {
        ObjectMapper mapper = new ObjectMapper();
        return mapper.writeValueAsString(o);
    }

    /**
     * Expects a JSON array of objects with "serial_hex", "date" in "yyyy-MM-dd HH:mm:ss" and an
     * integer "reason". For example, serial_hex "1A" becomes serial 26. An element that is not an
     * object throws ClassCastException, and a missing key throws org.json's JSONException.
     */
    public static List<CRLEntry> parseCrlEntries(String crlEntries) throws ParseException {
        List<CRLEntry> parsedEntries = new ArrayList<>();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        JSONArray array = new JSONArray(crlEntries);
        for (Object o : array) {
            JSONObject json = (JSONObject) o;
            BigInteger serial = new BigInteger(json.getString("serial_hex"), 16);
            Date revocationDate = sdf.parse(json.getString("date"));
            int reason = json.getInt("reason");

            parsedEntries.add(new CRLEntry(serial, revocationDate, reason));
        }

        return parsedEntries;
    }

    /**
     * Both dates parse to midnight in the default time zone. SimpleDateFormat is lenient by
     * default, so an out-of-range field such as month 13 rolls into the next year instead of
     * failing. Any parse error, including null input, is rethrown as a RuntimeException naming
     * which bound was wrong.
     */
    public static Tuple<Date, Date> parseDates(String notBeforeStr, String notAfterStr) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        Date notBefore;
        try {
            notBefore = sdf.parse(notBeforeStr);
        } catch (Throwable e) {
            throw new RuntimeException("Niepoprawna data początku ważności certyfikatu. Oczekiwany format: YYYY-MM-DD; " + e.getMessage());
        }

        Date notAfter;
        try {
            notAfter = sdf.parse(notAfterStr);
        } catch (Throwable e) {
            throw new RuntimeException("Niepoprawna data końca ważności certyfikatu. Oczekiwany format: YYYY-MM-DD; " + e.getMessage());
        }

        // Equality is tested before ordering so each case gets its own message.
        if (notBefore.compareTo(notAfter) == 0) {
            throw new RuntimeException("Daty początku i końca ważności certyfikatu muszą się różnić!");
        }

        if (notAfter.before(notBefore)) {
            throw new RuntimeException("Koniec ważności certyfikatu musi wskazywać na datę późniejszą niż początek!");
        }

        return new Tuple<>(notBefore, notAfter);
    }

    /**
     * Reads the string into a Jackson tree; invalid JSON throws an IOException subtype.
     */
    public static JsonNode parseJsonStringToObject(String string) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        JsonFactory factory = mapper.getFactory();
        JsonParser parser = factory.createParser(string);
        return mapper.readTree(parser);
    }
}
