/*
 * Draws a mostly opaque white rounded balloon with a downward pointer behind its children, and
 * fills it with a marker's title, HTML snippet and a Street View button. The text setters bind the
 * child TextViews lazily through initBaloonLayout. onMeasure reserves a 50 px bottom strip, which
 * dispatchDraw uses for the pointer. setLatLng resets the Street View state and starts a worker
 * thread that calls getStreetView; that method runs a StreetViewThread HTTP request and builds a
 * StreetView from the JSON. The result is applied on the UI thread only for the latest position,
 * and showStreetView opens it.
 */
package cz.solledor.mobile.itinerary.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.m4b.maps.model.LatLng;

import cz.solledor.mobile.itinerary.R;
import cz.solledor.mobile.itinerary.activity.StreetViewActivity;
import cz.solledor.mobile.itinerary.model.StreetView;
import cz.solledor.mobile.itinerary.util.AppState;
import cz.solledor.mobile.itinerary.util.RequestData;

import java.io.IOException;

import nil.json.JSONArray;
import nil.json.JSONException;
import nil.json.JSONObject;

import okhttp3.Response;

public class BaloonLayout extends LinearLayout {

    /**
     * Panorama for the current marker; null until a lookup for the latest position succeeds, and
     * showStreetView does nothing while it is null.
     */
    public StreetView streetView;
    /**
     * Position of the latest Street View lookup.
     */
    public LatLng position;
    /**
     * Bound by initBaloonLayout; getStreetView reads its text, so it must be bound before a lookup
     * runs.
     */
    public TextView title;
    public TextView snippet;
    /**
     * Supplies no drawable for any image source found in snippet HTML, so no image is fetched for
     * setSnippet.
     */
    public static Html.ImageGetter imageGetter = new Html.ImageGetter() {
        @Override
        public Drawable getDrawable(String source) {
            return null;
        }
    };

    /**
     * Konstruktor.
     * @param context Kontext aplikace.
     * @param attrs Atributy rozlozeni.
     */
    public BaloonLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Vykresli bublinu.
     * @param canvas Platno.
     */
    @Override
    public void dispatchDraw(Canvas canvas) {
        Paint paint = new Paint();
        paint.setARGB(0, 0, 0, 0);

        RectF rec = new RectF();
        rec.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
        canvas.drawRoundRect(rec, 5, 5, paint);

        RectF rec2 = new RectF();
        // The body leaves the bottom 50 px for the pointer, matching the 50 px that onMeasure adds
        // to the height.
        rec2.set(0, 0, getMeasuredWidth(), getMeasuredHeight() - 50);

        // Near-opaque white (alpha 230 of 255); the pointer path below reuses this paint.
        paint.setARGB(230, 255, 255, 255);
        canvas.drawRoundRect(rec2, 10, 10, paint);

        Path path = new Path();
        // Triangle with its base on the body's bottom edge from 5/8 to 3/4 of the width and its
        // tip at the horizontal centre of the bottom. For width 400 and height 250 the points are
        // (250,200), (200,250) and (300,200); integer division rounds each fraction down before
        // multiplying.
        path.moveTo(getMeasuredWidth() / 8 * 5, getMeasuredHeight() - 50);
        path.lineTo(getMeasuredWidth() / 2, getMeasuredHeight());
        path.lineTo(getMeasuredWidth() / 4 * 3, getMeasuredHeight() - 50);
        canvas.drawPath(path, paint);

        // Children are drawn last, so the text and button sit on top of the balloon.
        super.dispatchDraw(canvas);
    }

    /**
     * Vrati objekt Street View.
     * @param lat Zemepisna sirka.
     * @param lng Zemepisna delka.
     * @return StreetView.
     * @throws InterruptedException Chyba pri cekani na vlakno.
     * @throws JSONException Chyba pri praci s JSONem.
     */
    public final StreetView getStreetView(double lat, double lng) throws InterruptedException, JSONException {
        // Starts the request thread and blocks until it ends, so this must not run on the UI
        // thread; setLatLng calls it from its own worker. join also makes the thread's response
        // field visible here.
        StreetViewThread streetViewThread = new StreetViewThread(lat, lng);
        streetViewThread.start();
        streetViewThread.join();

        JSONObject response = streetViewThread.getResponse();
        StreetView result = null;

        // A null response, left by a network or parse failure in the thread, yields null.
        // Otherwise the position comes from Location and the heading from the first entry of
        // Links. Any JSONException from these reads propagates to the caller.
        if (response != null) {
            JSONObject location = response.getJSONObject("Location");
            String streetViewLat = location.getString("lat");
            String streetViewLng = location.getString("lng");
            JSONArray links = response.getJSONArray("Links");
            String yawDeg = links.getJSONObject(0).getString("yawDeg");
            // The balloon's current title is stored with the panorama.
            result = new StreetView(streetViewLat, streetViewLng, title.getText().toString(), yawDeg);
        }

        return result;
    }

    /**
     * Vrati titulek balonu.
     * @return Titulek.
     */
    public String getTitle() {
        // Binds the child views on first use; setSnippet and setTitle make the same lazy check.
        if (title == null) {
            initBaloonLayout();
        }

        return title.getText().toString();
    }

    /**
     * Inicializuje balon.
     */
    public final void initBaloonLayout() {
        // Looks the children up inside this layout, so it must run after they exist; otherwise
        // setMaxWidth fails on null.
        title = findViewById(R.id.note_label);
        snippet = findViewById(R.id.note_text);

        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        float density = metrics.density;

        Display display = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Caps both text widths at the display width minus 120 dp in pixels; e.g. 1080 px at
        // density 2 gives 1080 - 240 = 840 px.
        title.setMaxWidth((int)(display.getWidth() - (Float.valueOf("120") * density)));
        snippet.setMaxWidth((int) (display.getWidth() - (Float.valueOf("120") * density)));
    }

    /**
     * Nastavi velikost balonu.
     * @param widthMeasureSpec   Sirka.
     * @param heightMeasureSpec  Vyska.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width comes from the normal measurement; only the height is replaced below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        try {
            ImageView button = findViewById(R.id.streetview_btn);
            int btnHeight = button.getDrawable().getIntrinsicHeight();

            int labelHeight = title.getMeasuredHeight();
            int snippetHeight = snippet.getMeasuredHeight() + snippet.getPaddingBottom();

            // Height is the larger of the text height (title plus snippet plus its bottom padding)
            // and the button icon's intrinsic height, plus 50 px for the pointer. E.g. title 40,
            // snippet 60 with padding 10, icon 96: 110 + 50 = 160.
            if (labelHeight + snippetHeight < btnHeight) {
                labelHeight = btnHeight;
            } else {
                labelHeight += snippetHeight;
            }

            setMeasuredDimension(getMeasuredWidth(), labelHeight + 50);
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Nastavi zemepisnou delku a sirku bublinky.
     * @param pos GPS souradnice.
     */
    public void setLatLng(final LatLng pos) {
        // Copied to locals for the worker thread, while pos itself is kept for the staleness
        // check.
        final double lat = pos.latitude;
        final double lng = pos.longitude;

        // The button shows as unavailable first and the previous marker's panorama is dropped.
        // The lookup runs off the UI thread; its panorama is taken on the UI thread only while
        // this is still the latest position, so a failed or outdated lookup leaves that state.
        setStreetview(false);
        streetView = null;
        position = pos;
        new Thread() {
            @Override
            public void run() {
                try {
                    // Blocks this worker while getStreetView runs its own request thread.
                    final StreetView found = getStreetView(lat, lng);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // Compares references, so a newer call with an equal but distinct
                            // LatLng also discards this result.
                            if (found != null && position == pos) {
                                streetView = found;
                                setStreetview(true);
                            }
                        }
                    });
                } catch (InterruptedException e) {
                } catch (JSONException e) {}
            }
        }.start();
    }

    /**
     * Nastavi popis.
     * @param snippet Popis.
     */
    public void setSnippet(String snippet) {
        if (this.snippet == null) {
            initBaloonLayout();
        }

        this.snippet.setText(Html.fromHtml(snippet, imageGetter, null));
    }

    /**
     * Aktivuje aktualni StreetView.
     * @param isOn TRUE v pripade Ze je k dispozici.
     */
    public void setStreetview(boolean isOn) {
        // Clickability and icon change together, so the button looks available only when it can be
        // tapped.
        ImageView streetViewBtn = findViewById(R.id.streetview_btn);

        if (isOn) {
            streetViewBtn.setClickable(true);
            streetViewBtn.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_streetview));
        } else {
            streetViewBtn.setClickable(false);
            streetViewBtn.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_streetview_not));
        }
    }

    /**
     * Nastavi nazev bubliny.
     * @param title Nazev.
     */
    public void setTitle(String title) {
        if (this.title == null) {
            initBaloonLayout();
        }

        // A null or empty title collapses the label to zero height and hides it. Otherwise the
        // height is the text size plus 10 px (42 px text gives 52 px), and a long title is
        // ellipsized in the middle.
        if (title == null || title.equals("")) {
            this.title.setHeight(0);
            this.title.setVisibility(INVISIBLE);
        } else {
            this.title.setHeight((int)(this.title.getTextSize() + 10));
            this.title.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            this.title.setVisibility(VISIBLE);
        }

        this.title.setText(title);
        this.title.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    }

    /**
     * Zobrazi Street View.
     */
    public void showStreetView() {
        if (streetView != null) {
            Uri gmmIntentUri;
            Intent mapIntent;
            
            try {
                // First tries an external handler for the google.streetview URI with the stored
                // position and heading. If that throws, for example when no app handles the
                // scheme, the in-app StreetViewActivity is started with the panorama under the
                // streetview extra.
                gmmIntentUri = Uri.parse("google.streetview:cbll=" + streetView.getLat() + "," + streetView.getLng() + "&cbp=1," + streetView.getHeading() + ",,0,1.0");
                mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                getContext().startActivity(mapIntent);
            } catch (Exception e) {
                // The fallback casts the context, so it requires this view to live in an Activity.
                Activity mapActivity = (Activity)getContext();
                Bundle bundle = new Bundle();
                bundle.putParcelable("streetview", streetView);

                Intent mapViewIntent = new Intent(mapActivity, StreetViewActivity.class);
                mapViewIntent.putExtras(bundle);
                AppState.startActivity(mapActivity, mapViewIntent);
            }
        }
    }

    /**
     * StreetView vlakno.
     */
    public class StreetViewThread extends Thread {
        /**
         * Stays null if the request or JSON parsing fails; getStreetView reads it after join.
         */
        public JSONObject response;
        public double lat;
        public double lng;

        /**
         * Konstruktor.
         * @param lat Zemepisna sirka.
         * @param lng Zemepisna delka.
         */
        public StreetViewThread(double lat, double lng) {
            this.lat = lat;
            this.lng = lng;
        }

        /**
         * Vrati odpoved ze serveru.
         * @return JsonObject.
         */
        public JSONObject getResponse() {
            return response;
        }

        /**
         * Ziska objekt street view.
         */
        @Override
        public void run() {
            try {
                String urlString = "http://maps.google.com/cbk?output=json&cb_client=maps_sv&radius=60&ll=" + lat + "," + lng;
                Response response = RequestData.getInstance().get(urlString);
                // Reads the whole body as text and parses it; IO and JSON errors are only logged,
                // which leaves response null.
                this.response = new JSONObject(response.body().string());
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
