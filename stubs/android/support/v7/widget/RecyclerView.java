package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

/**
 * Stand-in for recyclerview-v7, which the registry does not serve beside support 26.1.0 (only
 * 28.0.0, which fails at run time with it): a ListView driven by a view-holder adapter, with only
 * the members the app calls.
 */
public class RecyclerView extends ListView {

  public static final int NO_POSITION = -1;

  /**
   * A position LinearLayoutManager.scrollToPosition set before there were rows: ListView's first
   * layout drops it (the adapter's data counts as changed), so layoutChildren applies it again.
   */
  int pendingPosition = NO_POSITION;

  public RecyclerView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Ignored in this stub; RecyclerView keeps the flag to skip relayout on adapter changes.
   */
  public void setHasFixedSize(boolean hasFixedSize) {
  }

  public void setLayoutManager(LinearLayoutManager layoutManager) {
    layoutManager.list = this;
  }

  @Override
  protected void layoutChildren() {
    super.layoutChildren();
    if (pendingPosition != NO_POSITION && getChildCount() > 0) {
      setSelection(pendingPosition);
      pendingPosition = NO_POSITION;
      super.layoutChildren();
    }
  }

  @Override
  public Adapter<?> getAdapter() {
    return (Adapter<?>) super.getAdapter();
  }

  /** A ListView adapter that creates a holder per row view and binds it for each position. */
  public abstract static class Adapter<VH extends ViewHolder> extends BaseAdapter {

    public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindViewHolder(VH holder, int position);

    public abstract int getItemCount();

    @Override
    public int getCount() {
      return getItemCount();
    }

    /**
     * Ids are positions in this stub; RecyclerView's Adapter returns NO_ID unless overridden.
     */
    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
      VH holder;
      if (convertView == null) {
        holder = onCreateViewHolder(parent, getItemViewType(position));
        holder.itemView.setTag(holder);
      } else {
        holder = (VH) convertView.getTag();
      }
      holder.position = position;
      onBindViewHolder(holder, position);
      return holder.itemView;
    }
  }

  /** Holds one row view and the position it was last bound to. */
  public abstract static class ViewHolder {

    public final View itemView;

    int position = NO_POSITION;

    public ViewHolder(View itemView) {
      this.itemView = itemView;
    }

    public int getAdapterPosition() {
      return position;
    }
  }
}
