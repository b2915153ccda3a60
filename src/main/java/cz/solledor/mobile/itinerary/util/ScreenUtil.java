/*
 * Stateless static helpers that convert between dp and px with the display density and read the
 * display size and orientation from the given Context.
 */
package cz.solledor.mobile.itinerary.util;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.view.WindowManager;

public abstract class ScreenUtil {

    public static double dpToPx(Context context, double dp) {
        // density is px per dp, e.g. 1.5 on a 240 dpi screen: 10 dp gives 15 px; the result stays
        // an unrounded double.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static double pxToDp(Context context, double px) {
        // Inverse of dpToPx: 15 px at density 1.5 gives 10 dp.
        return px / context.getResources().getDisplayMetrics().density;
    }

    /**
     * Display size in px.
     */
    public static Point getDisplaySize(Context context) {
        Point size = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
        return size;
    }

    public static boolean isLandScape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
