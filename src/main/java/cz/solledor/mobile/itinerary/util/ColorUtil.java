/*
 * Recolors a view's gradient background with the colors that a contract or itinerary status maps
 * to.
 */
package cz.solledor.mobile.itinerary.util;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import cz.solledor.mobile.itinerary.model.Contract;
import cz.solledor.mobile.itinerary.model.Itinerary;

public abstract class ColorUtil {
    public static void changeColorContractStatus(Context context, Contract contract, TextView tv){
        changeGradientColor(context, tv, Contract.getColorByStatus(context, contract.getStatus()));
    }
    public static void changeColorItineraryStatus(Context context, Itinerary itinerary, TextView tv){
        changeGradientColor(context, tv, Itinerary.getColorByStatus(context, itinerary.getStatus()));
    }

    public static void changeGradientColor(Context context, View view, int colors[]){
        // The background must be a GradientDrawable or the cast throws; mutate gives this view its
        // own drawable state, so other views sharing the background keep their colors.
        GradientDrawable bgShape = (GradientDrawable)  view.getBackground();
        bgShape.mutate();
        bgShape.setColors(colors);
    }
}
