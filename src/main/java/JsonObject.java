import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A JSON object kept in a Hashtable. Values are String, Boolean, Long, Double, JsonObject, JsonArray
 * or NullSentinel; a Hashtable or Vector put in is stored as a JsonObject or JsonArray. Every failure
 * is an AppException.
 */
public final class JsonObject {
    private Hashtable map = new Hashtable();

    public JsonObject() {
    }

    /**
     * Parses the first value of the text, which must be an object.
     */
    public JsonObject(String text) throws AppException {
        Object value = parse(text, new int[1]);
        if (!(value instanceof JsonObject)) {
            throw new AppException("JSON object expected");
        }
        this.map = ((JsonObject) value).map;
    }

    public boolean has(String key) {
        return key != null && this.map.containsKey(key);
    }

    public Object get(String key) throws AppException {
        Object value = key == null ? null : this.map.get(key);
        if (value == null) {
            throw new AppException(StringUtil.concat("No value for ", key));
        }
        return value;
    }

    /**
     * The text of any value: numbers and booleans as written, null as "null".
     */
    public String getString(String key) throws AppException {
        return get(key).toString();
    }

    public int getInt(String key) throws AppException {
        return toInt(get(key));
    }

    public JsonArray getArray(String key) throws AppException {
        Object value = get(key);
        if (!(value instanceof JsonArray)) {
            throw new AppException(StringUtil.concat("Not an array: ", key));
        }
        return (JsonArray) value;
    }

    public JsonObject getObject(String key) throws AppException {
        Object value = get(key);
        if (!(value instanceof JsonObject)) {
            throw new AppException(StringUtil.concat("Not an object: ", key));
        }
        return (JsonObject) value;
    }

    /**
     * A null value removes the key.
     */
    public JsonObject put(String key, Object value) throws AppException {
        if (key == null) {
            throw new AppException("Null key");
        }
        if (value == null) {
            this.map.remove(key);
        } else {
            this.map.put(key, wrap(value));
        }
        return this;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer("{");
        Enumeration keys = this.map.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            if (sb.length() > 1) {
                sb.append(',');
            }
            quote(sb, key);
            sb.append(':');
            write(sb, this.map.get(key));
        }
        return sb.append('}').toString();
    }

    static Object wrap(Object value) {
        if (value instanceof Hashtable) {
            JsonObject obj = new JsonObject();
            Enumeration keys = ((Hashtable) value).keys();
            while (keys.hasMoreElements()) {
                Object key = keys.nextElement();
                obj.map.put(key.toString(), wrap(((Hashtable) value).get(key)));
            }
            return obj;
        }
        if (value instanceof Vector) {
            JsonArray array = new JsonArray();
            for (int i = 0; i < ((Vector) value).size(); i++) {
                array.add(((Vector) value).elementAt(i));
            }
            return array;
        }
        return value == null ? new NullSentinel() : value;
    }

    static int toInt(Object value) throws AppException {
        try {
            if (value instanceof Long || value instanceof Double || value instanceof String) {
                String text = value.toString().trim();
                return text.indexOf('.') >= 0 || text.indexOf('e') >= 0 || text.indexOf('E') >= 0
                        ? (int) Double.parseDouble(text) : Integer.parseInt(text);
            }
        } catch (NumberFormatException e) {
        }
        throw new AppException(StringUtil.concat("Not a number: ", String.valueOf(value)));
    }

    static void write(StringBuffer sb, Object value) {
        if (value instanceof String) {
            quote(sb, (String) value);
        } else {
            sb.append(value);
        }
    }

    static void quote(StringBuffer sb, String text) {
        sb.append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c == '\n') {
                sb.append("\\n");
            } else if (c == '\r') {
                sb.append("\\r");
            } else if (c == '\t') {
                sb.append("\\t");
            } else if (c < ' ') {
                String hex = Integer.toHexString(c);
                sb.append("\\u0000".substring(0, 6 - hex.length())).append(hex);
            } else {
                sb.append(c);
            }
        }
        sb.append('"');
    }

    /**
     * Parses one value starting at pos[0] and leaves pos[0] after it.
     */
    static Object parse(String text, int[] pos) throws AppException {
        if (text == null) {
            throw new AppException("No text");
        }
        char c = next(text, pos);
        if (c == '{') {
            JsonObject obj = new JsonObject();
            if (next(text, pos) == '}') {
                return obj;
            }
            pos[0]--;
            while (true) {
                if (next(text, pos) != '"') {
                    throw new AppException(StringUtil.concat("Key expected at ", String.valueOf(pos[0])));
                }
                String key = parseString(text, pos);
                if (next(text, pos) != ':') {
                    throw new AppException(StringUtil.concat("':' expected at ", String.valueOf(pos[0])));
                }
                obj.map.put(key, parse(text, pos));
                c = next(text, pos);
                if (c == '}') {
                    return obj;
                }
                if (c != ',') {
                    throw new AppException(StringUtil.concat("',' or '}' expected at ", String.valueOf(pos[0])));
                }
            }
        }
        if (c == '[') {
            JsonArray array = new JsonArray();
            if (next(text, pos) == ']') {
                return array;
            }
            pos[0]--;
            while (true) {
                array.items.addElement(parse(text, pos));
                c = next(text, pos);
                if (c == ']') {
                    return array;
                }
                if (c != ',') {
                    throw new AppException(StringUtil.concat("',' or ']' expected at ", String.valueOf(pos[0])));
                }
            }
        }
        if (c == '"') {
            return parseString(text, pos);
        }
        int start = pos[0] - 1;
        while (pos[0] < text.length() && ",:]}/\\\"[{; \t\r\n".indexOf(text.charAt(pos[0])) < 0) {
            pos[0]++;
        }
        String token = text.substring(start, pos[0]);
        if (token.equals("true")) {
            return Boolean.TRUE;
        }
        if (token.equals("false")) {
            return Boolean.FALSE;
        }
        if (token.equals("null")) {
            return new NullSentinel();
        }
        try {
            if (token.indexOf('.') >= 0 || token.indexOf('e') >= 0 || token.indexOf('E') >= 0) {
                return Double.valueOf(token);
            }
            return new Long(Long.parseLong(token));
        } catch (NumberFormatException e) {
            throw new AppException(StringUtil.concat("Bad value at ", String.valueOf(start)));
        }
    }

    /**
     * The next character that is not white space; an AppException at the end of the text.
     */
    private static char next(String text, int[] pos) throws AppException {
        while (pos[0] < text.length()) {
            char c = text.charAt(pos[0]++);
            if (c > ' ') {
                return c;
            }
        }
        throw new AppException("Unexpected end of JSON text");
    }

    private static String parseString(String text, int[] pos) throws AppException {
        StringBuffer sb = new StringBuffer();
        while (pos[0] < text.length()) {
            char c = text.charAt(pos[0]++);
            if (c == '"') {
                return sb.toString();
            }
            if (c == '\\' && pos[0] < text.length()) {
                c = text.charAt(pos[0]++);
                if (c == 'n') {
                    c = '\n';
                } else if (c == 'r') {
                    c = '\r';
                } else if (c == 't') {
                    c = '\t';
                } else if (c == 'b') {
                    c = '\b';
                } else if (c == 'f') {
                    c = '\f';
                } else if (c == 'u' && pos[0] + 4 <= text.length()) {
                    try {
                        c = (char) Integer.parseInt(text.substring(pos[0], pos[0] + 4), 16);
                    } catch (NumberFormatException e) {
                        throw new AppException(StringUtil.concat("Bad escape at ", String.valueOf(pos[0])));
                    }
                    pos[0] += 4;
                }
            }
            sb.append(c);
        }
        throw new AppException("Unterminated string");
    }
}
