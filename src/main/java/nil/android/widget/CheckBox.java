/*
 * Android CheckBox with an extra string value that code can attach and read back; it starts null.
 */
package nil.android.widget;

import android.content.Context;

/**
 * CheckBox that carries a string value.
 */
public class CheckBox extends android.widget.CheckBox {
    private String value;

    public CheckBox(Context context) {
        super(context);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
