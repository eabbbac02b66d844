/*
 * Turns a held press into repeated clicks: the click listener fires at once on touch down, again
 * after the initial delay, then every interval until the finger lifts or the gesture is cancelled.
 * For example, 400 and 100 give clicks at 0, 400, 500, 600 ms and so on.
 */
package wan.util.showtime;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

public class RepeatTouchListener implements View.OnTouchListener
{
    private int initialDelay;
    private final int interval;
    private final View.OnClickListener clickListener;
    private Handler handler = new Handler();
    private View currentView;

    public RepeatTouchListener(int initialInterval, int normalInterval,
                               View.OnClickListener clickListener)
    {
        if (clickListener == null)
            throw new IllegalArgumentException("null runnable");
        if (initialInterval < 0 || normalInterval < 0)
            throw new IllegalArgumentException("negative interval");

        this.initialDelay = initialInterval;
        this.interval = normalInterval;
        this.clickListener = clickListener;
    }

    public boolean onTouch(View view, MotionEvent event)
    {
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                // Clearing first keeps a second down event from leaving two repeat chains running.
                handler.removeCallbacks(repeatRunnable);
                handler.postDelayed(repeatRunnable, initialDelay);
                currentView = view;
                currentView.setPressed(true);
                clickListener.onClick(view);
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(repeatRunnable);
                currentView.setPressed(false);
                currentView = null;
                return true;
        }

        return false;
    }

    private Runnable repeatRunnable = new Runnable()
    {
        public void run()
        {
            // Rescheduling before the click keeps the repeat going on the handler's thread until
            // removeCallbacks runs on up or cancel.
            handler.postDelayed(repeatRunnable, interval);
            clickListener.onClick(currentView);
        }
    };
}
