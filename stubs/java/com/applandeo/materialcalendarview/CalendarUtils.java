// Stand-in for Material-Calendar-View (com.applandeo.materialcalendarview), written from the app's calls.
package com.applandeo.materialcalendarview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

public final class CalendarUtils {
    private CalendarUtils() {
    }

    /**
     * Draws the text into a bitmap just large enough for it: colorRes is a colour resource, size
     * is in sp, a null typeface means bold default.
     */
    public static Drawable getDrawableText(Context context, String text, Typeface typeface, int colorRes, int size) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(typeface != null ? typeface : Typeface.DEFAULT_BOLD);
        paint.setColor(context.getColor(colorRes));
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size,
                context.getResources().getDisplayMetrics()));
        Paint.FontMetrics metrics = paint.getFontMetrics();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, (int) Math.ceil(paint.measureText(text))),
                Math.max(1, (int) Math.ceil(metrics.descent - metrics.ascent)), Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawText(text, 0, -metrics.ascent, paint);
        return new BitmapDrawable(context.getResources(), bitmap);
    }
}
