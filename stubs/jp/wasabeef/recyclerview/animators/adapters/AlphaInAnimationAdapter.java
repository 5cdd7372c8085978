// Stand-in for recyclerview-animators' AlphaInAnimationAdapter: the served 1.1.0 lacks setFirstOnly and
// hands every row view type 0; this one wraps the adapter whole and fades rows in as they are bound.
package jp.wasabeef.recyclerview.animators.adapters;

import android.animation.ObjectAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

public class AlphaInAnimationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final RecyclerView.Adapter<RecyclerView.ViewHolder> _adapter;
    private boolean _first_only = true;
    private int _last_position = -1;

    @SuppressWarnings("unchecked")
    public AlphaInAnimationAdapter(RecyclerView.Adapter adapter) {
        _adapter = adapter;
    }

    public void setFirstOnly(boolean firstOnly) {
        _first_only = firstOnly;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return _adapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        _adapter.onBindViewHolder(holder, position);
        if (!_first_only || position > _last_position) {
            // The duration (300 ms) and interpolator (the default) are fixed here, while the real
            // adapter lets both be set.
            ObjectAnimator.ofFloat(holder.itemView, "alpha", 0f, 1f).setDuration(300).start();
            _last_position = position;
        }
    }

    @Override
    public int getItemCount() {
        return _adapter.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        return _adapter.getItemViewType(position);
    }

    @Override
    public long getItemId(int position) {
        return _adapter.getItemId(position);
    }
}
