/*
 * Wraps org.json.JSONObject the same way the nil.json JSONArray wraps arrays: each getter looks
 * the name up in the wrapped object and turns org.json's JSONException into nil.json's, keeping
 * the cause. Nested arrays and objects come back wrapped.
 */
package nil.json;

/**
 * android's org.json.JSONObject returning the nil.json types.
 */
public class JSONObject {
    private final org.json.JSONObject object;

    /**
     * Package-private: the getJSONObject methods of both wrappers use it to wrap an already parsed
     * object.
     */
    JSONObject(org.json.JSONObject object) {
        this.object = object;
    }

    public JSONObject(String json) throws JSONException {
        try {
            object = new org.json.JSONObject(json);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    /**
     * Lets callers test for a key without a try/catch; the getters throw when the key is missing.
     */
    public boolean has(String name) {
        return object.has(name);
    }

    /**
     * Throws for a missing key or a value that cannot be read as an int.
     */
    public int getInt(String name) throws JSONException {
        try {
            return object.getInt(name);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public String getString(String name) throws JSONException {
        try {
            return object.getString(name);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public JSONArray getJSONArray(String name) throws JSONException {
        try {
            return new JSONArray(object.getJSONArray(name));
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public JSONObject getJSONObject(String name) throws JSONException {
        try {
            return new JSONObject(object.getJSONObject(name));
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }
}
