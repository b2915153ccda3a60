/*
 * Wraps org.json.JSONArray so every failing access throws nil.json.JSONException instead of
 * org.json's, with the original as cause, and nested arrays and objects come back as the nil.json
 * wrappers. Each getter delegates to the wrapped array by index and only rewraps the exception.
 */
package nil.json;

/**
 * android's org.json.JSONArray returning the nil.json types, plus getFloat.
 */
public class JSONArray {
    private final org.json.JSONArray array;

    /**
     * Package-private: the getJSONArray methods of both wrappers use it to wrap an already parsed
     * array without reparsing.
     */
    JSONArray(org.json.JSONArray array) {
        this.array = array;
    }

    public JSONArray(String json) throws JSONException {
        try {
            array = new org.json.JSONArray(json);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public int length() {
        return array.length();
    }

    /**
     * Returns the raw org.json value, so a nested container comes back as an org.json type, not a
     * wrapper.
     */
    public Object get(int index) throws JSONException {
        try {
            return array.get(index);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public int getInt(int index) throws JSONException {
        try {
            return array.getInt(index);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public float getFloat(int index) throws JSONException {
        try {
            // org.json has no getFloat; the double is narrowed, so 0.1 becomes the nearest float
            // and large values lose precision.
            return (float) array.getDouble(index);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public String getString(int index) throws JSONException {
        try {
            return array.getString(index);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public JSONArray getJSONArray(int index) throws JSONException {
        try {
            // Wraps the nested array so callers stay within the nil.json types.
            return new JSONArray(array.getJSONArray(index));
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public JSONObject getJSONObject(int index) throws JSONException {
        try {
            return new JSONObject(array.getJSONObject(index));
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    @Override
    public String toString() {
        // Delegates to org.json, giving compact JSON text.
        return array.toString();
    }
}
