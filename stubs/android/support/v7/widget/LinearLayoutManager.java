package android.support.v7.widget;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for recyclerview-v7's LinearLayoutManager (the registry does not serve recyclerview-v7
 * beside support 26.1.0, only 28.0.0, which fails with it): works on the RecyclerView stand-in it
 * is attached to, with only the members the app calls.
 */
public class LinearLayoutManager {

  /** Set by RecyclerView.setLayoutManager. */
  RecyclerView list;

  public LinearLayoutManager(Context context) {
  }

  /** Position of the first row shown in full, or NO_POSITION. */
  public int findFirstCompletelyVisibleItemPosition() {
    // Throws when not attached in this stub; LinearLayoutManager returns NO_POSITION.
    for (int i = 0; i < list.getChildCount(); i++) {
      View child = list.getChildAt(i);
      if (child.getTop() >= list.getPaddingTop()
          && child.getBottom() <= list.getHeight() - list.getPaddingBottom()) {
        return list.getFirstVisiblePosition() + i;
      }
    }
    return RecyclerView.NO_POSITION;
  }

  /** Shows the row at the position, clamped to the list; also works before the first layout. */
  public void scrollToPosition(int position) {
    position = Math.max(0, Math.min(position, list.getCount() - 1));
    list.setSelection(position);
    list.pendingPosition = list.getChildCount() == 0 ? position : RecyclerView.NO_POSITION;
  }
}
