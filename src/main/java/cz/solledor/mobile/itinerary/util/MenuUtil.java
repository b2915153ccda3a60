/*
 * Measures a string's pixel width from the tight glyph bounds that a TextView's Paint reports for
 * it.
 */
package cz.solledor.mobile.itinerary.util;

import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.TextView;

public abstract class MenuUtil {
    public static int getTextWidth(final String text, TextView textView) {
        Rect bounds = new Rect();
        Paint textPaint = textView.getPaint();
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        return bounds.width();
    }

}
