/*
 * Holds a JSON array as a Vector of values and relies on JsonObject's static helpers for parsing,
 * wrapping and writing, so both types share one value model. The text constructor parses from
 * position 0 and takes over the parsed array's Vector; text after the first value is not checked.
 */
import java.util.Vector;

/**
 * A JSON array; its values, as JsonObject keeps them, are in the public items Vector.
 */
public final class JsonArray {
    public Vector items = new Vector();

    public JsonArray() {
    }

    /**
     * Parses the first value of the text, which must be an array.
     */
    public JsonArray(String text) throws AppException {
        Object value = JsonObject.parse(text, new int[1]);
        if (!(value instanceof JsonArray)) {
            throw new AppException("JSON array expected");
        }
        this.items = ((JsonArray) value).items;
    }

    public Object get(int index) throws AppException {
        if (index < 0 || index >= this.items.size()) {
            throw new AppException(StringUtil.concat("No element ", String.valueOf(index)));
        }
        return this.items.elementAt(index);
    }

    public JsonObject getObject(int index) throws AppException {
        Object value = get(index);
        if (!(value instanceof JsonObject)) {
            throw new AppException(StringUtil.concat("Not an object: ", String.valueOf(index)));
        }
        return (JsonObject) value;
    }

    public JsonArray add(Object value) {
        // A Hashtable or Vector is converted to a JsonObject or JsonArray and null becomes a
        // NullSentinel, so items never holds a raw null.
        this.items.addElement(JsonObject.wrap(value));
        return this;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer("[");
        for (int i = 0; i < this.items.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            JsonObject.write(sb, this.items.elementAt(i));
        }
        return sb.append(']').toString();
    }
}
