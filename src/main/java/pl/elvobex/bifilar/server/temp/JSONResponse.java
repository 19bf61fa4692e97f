/*
 * Builds response text by plain string concatenation. The first overload writes fixed code, msg,
 * value and ports fields with each value wrapped in single quotes. The second writes every map
 * entry as a double-quoted key and value pair. Values are appended exactly as given.
 */
package pl.elvobex.bifilar.server.temp;

import java.util.Map;

public class JSONResponse {

    public static String getJSON(int code, String msg, String[] ports, String response_val){
        StringBuilder json = new StringBuilder();
        json.append("{");
        json.append("'code' : '").append(code).append("',");
        json.append("'msg' : '").append(msg).append("',");
        json.append("'value' : '").append(response_val).append("',");
        json.append("'ports' : ");
        if(ports != null){
            if(ports.length > 0){
                json.append("[");
                int i = 0;
                // The loop stops one element early so the last port is written without a trailing
                // comma. For example, ports {"a","b"} gives ['a','b'].
                for(; i < ports.length - 1; i++){

                    json.append("'").append(ports[i]).append("',");
                }
                json.append("'").append(ports[i]).append("'");
                json.append("]");
            } else {
                json.append("[]");
            }
        } else {
            // A null array is written the same way as an empty array.
            json.append("[]");
        }

        json.append("}");

        return json.toString();
    }

    public static String getJSON(Map<String, String> params){
        StringBuffer json = new StringBuffer();

        json.append("{");

        params.forEach((k, v) -> {
            json.append("\"").append(k).append("\" : \"").append(v).append("\",");
        });

        // Removes the comma left after the last entry. An empty map leaves only "{", which is
        // length 1 and is kept, so the result is {}.
        if(json.length() > 1)
            json.deleteCharAt(json.length() - 1);

        json.append("}");

        return json.toString();
    }
}
