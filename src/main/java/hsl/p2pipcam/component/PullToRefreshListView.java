/*
 * Adds a pull-down header to a ListView, hidden by a negative top padding equal to its measured
 * height. dispatchTouchEvent moves between three states: PULL while the header is dragged less
 * than its height, RELEASE once it is dragged further, and REFRESHING after release. In REFRESHING
 * the header stays fully shown and drags are ignored until the listener's work ends with
 * onRefreshComplete. Every touch and scroll-state change is also passed to the OnRefreshListener.
 */
package hsl.p2pipcam.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import kean.p2pipcam.R;

/**
 * A ListView whose hidden header is pulled down from the top of the list; released past its own
 * height, it stays open and calls onRefresh until onRefreshComplete.
 */
public class PullToRefreshListView extends ListView implements AbsListView.OnScrollListener {
    private static final int PULL = 0, RELEASE = 1, REFRESHING = 2;

    public interface OnRefreshListener {
        void onRefresh();

        void onListViewTouch();

        void onScrollStateChanged(AbsListView view, int scrollState);
    }

    private LinearLayout headView;
    private TextView tipsText, updatedText;
    /**
     * The header's natural height. It is both the hidden offset and the pull distance needed to
     * reach RELEASE.
     */
    private int headHeight;
    /**
     * Where the current gesture started, or -1 when the gesture is not tracked because it began
     * with the list scrolled away from its first row.
     */
    private float startY = -1;
    private int state = PULL;
    private OnRefreshListener refreshListener;

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        headView = new LinearLayout(context);
        headView.setOrientation(LinearLayout.VERTICAL);
        headView.setGravity(Gravity.CENTER);
        tipsText = new TextView(context);
        updatedText = new TextView(context);
        headView.addView(tipsText);
        headView.addView(updatedText);
        tipsText.setText(R.string.pull_to_refresh);
        // Measures with zero specs, which means unspecified, so the header reports its full
        // content height before it has a parent.
        headView.measure(0, 0);
        headHeight = headView.getMeasuredHeight();
        headView.setPadding(0, -headHeight, 0, 0);
        // Not selectable, so the header takes no clicks and never shows as a list item.
        addHeaderView(headView, null, false);
        setOnScrollListener(this);
    }

    public void setonRefreshListener(OnRefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    public void setHeadUpdatedText(String text) {
        updatedText.setText(text);
    }

    /**
     * Returns to PULL and hides the header. The listener must call this when its refresh ends,
     * since REFRESHING ignores all drags until then.
     */
    public void onRefreshComplete() {
        state = PULL;
        tipsText.setText(R.string.pull_to_refresh);
        headView.setPadding(0, -headHeight, 0, 0);
    }

    /**
     * Follows the pull here rather than in onTouchEvent, so that a pull that starts on a clickable
     * row is seen too.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Runs on every event, before the pull logic, whatever the state.
        if (refreshListener != null) {
            refreshListener.onListViewTouch();
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Tracks the gesture only when the first row is at the top, so pulling down in the
                // middle of the list just scrolls.
                startY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (startY >= 0 && state != REFRESHING) {
                    // The cast applies before the division, and the pull is half the finger
                    // travel. For example, 151.5 px of travel becomes 151 and then 75.
                    int pull = (int) (ev.getY() - startY) / 2;
                    // With headHeight 60, a pull of 75 gives RELEASE and a pull of 50 gives PULL.
                    // Moving back up can return from RELEASE to PULL before release.
                    state = pull > headHeight ? RELEASE : PULL;
                    tipsText.setText(state == RELEASE ? R.string.release_to_refresh : R.string.pull_to_refresh);
                    // The header follows the pull: 75 gives top padding 15, and 50 gives -10. An
                    // upward drag makes the pull negative, the max turns it to 0, and the header
                    // stays fully hidden at -60.
                    headView.setPadding(0, Math.max(pull, 0) - headHeight, 0, 0);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Ends tracking, so the next gesture starts fresh from its own ACTION_DOWN.
                startY = -1;
                if (state == RELEASE) {
                    state = REFRESHING;
                    tipsText.setText(R.string.refreshing);
                    // Zero padding keeps the whole header showing for as long as the refresh runs.
                    headView.setPadding(0, 0, 0, 0);
                    if (refreshListener != null) {
                        refreshListener.onRefresh();
                    }
                } else if (state == PULL) {
                    // A release short of the threshold collapses the header. A gesture that ends
                    // while refreshing changes nothing.
                    onRefreshComplete();
                }
                break;
        }
        // Always passes the event on, so the list still scrolls and rows still get their clicks.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (refreshListener != null) {
            refreshListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
