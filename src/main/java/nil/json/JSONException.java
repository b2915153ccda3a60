package nil.json;

/**
 * Checked JSON error; wraps android's org.json.JSONException.
 */
public class JSONException extends Exception {

    public JSONException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
