/*
 * When footers exist, the caller's adapter is wrapped in one that appends footer rows after the
 * items. Positions below the wrapped count go straight to that adapter; higher positions map to a
 * footer container or to an invisible blank cell. Each footer's FrameLayout measures itself at the
 * grid's inner width, and blank cells copy the height of the child just before them so rows line
 * up. Data observers are registered on the wrapped adapter, so its change notices reach the grid
 * directly.
 */
package com.zalrivel.topviewer.util;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * GridView with full-width footer rows after the items. Footers are added before setAdapter.
 * A footer takes the first cell of its row, drawn across the grid's width; the other cells of
 * that row, and those left over in the items' last row, are blank cells as tall as their left
 * neighbour.
 */
public class GridViewWithHeaderAndFooter extends GridView {

    private static class FooterInfo {
        View container;
        Object data;
        boolean isSelectable;
    }

    /**
     * FooterAdapter reads this list live for its counts and lookups, but setAdapter wraps only if
     * the list is non-empty at that moment.
     */
    private ArrayList<FooterInfo> _footers = new ArrayList<FooterInfo>();

    public GridViewWithHeaderAndFooter(Context context) {
        super(context);
    }

    public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addFooterView(View v, Object data, boolean isSelectable) {
        FooterInfo info = new FooterInfo();
        FrameLayout container = new FrameLayout(getContext()) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Forces the grid's width minus its horizontal padding, EXACTLY, so the footer
                // spans every column even though the grid hands it one column's width.
                int width = GridViewWithHeaderAndFooter.this.getMeasuredWidth() - GridViewWithHeaderAndFooter.this.getPaddingLeft() - GridViewWithHeaderAndFooter.this.getPaddingRight();
                super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
            }
        };
        container.addView(v);
        info.container = container;
        info.data = data;
        info.isSelectable = isSelectable;
        _footers.add(info);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Plain grids, and a null adapter, are passed through unwrapped.
        super.setAdapter(_footers.isEmpty() || adapter == null ? adapter : new FooterAdapter(adapter));
    }

    private int columns() {
        // A column count of zero or less falls back to 1, so the divisions in FooterAdapter never
        // divide by zero.
        return getNumColumns() > 0 ? getNumColumns() : 1;
    }

    private class FooterAdapter extends BaseAdapter {
        private ListAdapter _adapter;

        FooterAdapter(ListAdapter adapter) {
            _adapter = adapter;
        }

        // the items padded to whole rows
        private int itemCells() {
            // For example, 7 items in 3 columns give (7 + 2) / 3 * 3 = 9 cells, so positions 7 and
            // 8 are blanks.
            return (_adapter.getCount() + columns() - 1) / columns() * columns();
        }

        private FooterInfo footerAt(int position) {
            // Only the first cell of each footer row is a footer. With 9 item cells and 3 columns,
            // position 12 gives cell 3, which is footer 1. Positions 10, 11 and 13 give null, as
            // do the blank positions 7 and 8, whose cell is negative.
            int cell = position - itemCells();
            return cell >= 0 && cell % columns() == 0 ? _footers.get(cell / columns()) : null;
        }

        @Override
        public int getCount() {
            // Each footer takes a full row: 7 items, 3 columns and 2 footers give 9 + 6 = 15
            // positions.
            return itemCells() + _footers.size() * columns();
        }

        @Override
        public Object getItem(int position) {
            if (position < _adapter.getCount())
                return _adapter.getItem(position);
            FooterInfo footer = footerAt(position);
            return footer != null ? footer.data : null;
        }

        @Override
        public long getItemId(int position) {
            // Footer and blank positions report -1 as their id.
            return position < _adapter.getCount() ? _adapter.getItemId(position) : -1;
        }

        @Override
        public boolean hasStableIds() {
            return _adapter.hasStableIds();
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes the grid ask isEnabled for each position, since blanks and
            // unselectable footers are disabled.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            if (position < _adapter.getCount())
                return _adapter.isEnabled(position);
            FooterInfo footer = footerAt(position);
            return footer != null && footer.isSelectable;
        }

        @Override
        public int getViewTypeCount() {
            return _adapter.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            if (position < _adapter.getCount())
                return _adapter.getItemViewType(position);
            // Footers get the framework's header-or-footer type and blanks the ignore type.
            // Neither is recycled into item views, and the type count stays that of the wrapped
            // adapter.
            return footerAt(position) != null ? ITEM_VIEW_TYPE_HEADER_OR_FOOTER : IGNORE_ITEM_VIEW_TYPE;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position < _adapter.getCount())
                return _adapter.getView(position, convertView, parent);
            FooterInfo footer = footerAt(position);
            if (footer != null)
                return footer.container;
            // A filler cell takes the height of the grid child just before it (the last item, or
            // the footer of its row). It gets 0 when it is the first child or detached, and it
            // stays invisible so it only occupies space.
            View blank = new View(parent.getContext()) {
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    ViewGroup grid = (ViewGroup) getParent();
                    int index = grid == null ? -1 : grid.indexOfChild(this);
                    int height = index > 0 ? grid.getChildAt(index - 1).getMeasuredHeight() : 0;
                    setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), height);
                }
            };
            blank.setVisibility(INVISIBLE);
            return blank;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // The wrapper itself never notifies; the wrapped adapter's notifyDataSetChanged
            // reaches the grid through these observers.
            _adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            _adapter.unregisterDataSetObserver(observer);
        }
    }
}
