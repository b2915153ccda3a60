/*
 * Opens the balloon's street view once per touch gesture that lands inside the view's bounds.
 */
package cz.solledor.mobile.itinerary.listener;

import android.view.MotionEvent;
import android.view.View;

import cz.solledor.mobile.itinerary.widget.BaloonLayout;

public class ImgStreetViewTouchListener implements View.OnTouchListener {

  public BaloonLayout baloonLayout;
  public long time = 0;

  public ImgStreetViewTouchListener(final BaloonLayout baloonLayout) {
    this.baloonLayout = baloonLayout;
  }

  public final boolean isSingleTap(final MotionEvent event) {
    // Events of one gesture share a down time, so only the first event seen with a new down time
    // counts: a down at 1000 returns true and stores 1000, and the following move and up with down
    // time 1000 return false.
    if (event.getDownTime() - time == 0)
      return false;

    time = event.getDownTime();

    return true;
  }

  @Override
  public boolean onTouch(final View v, final MotionEvent event) {
    if (0 <= event.getX() && event.getX() <= v.getWidth() && 0 <= event.getY()
        && event.getY() <= v.getHeight()) {
      if (isSingleTap(event)) {
        baloonLayout.showStreetView();

        return true;
      }
    }

    return false;
  }

}
