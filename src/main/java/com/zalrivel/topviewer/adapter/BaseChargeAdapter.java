/*
 * Holds a list of coin-charge items and one selected position for list adapters that draw the rows
 * themselves; subclasses read _items and _selected_position in getView, and the checked item is
 * found by position.
 */
package com.zalrivel.topviewer.adapter;

import android.app.Activity;
import android.widget.ArrayAdapter;

import com.zalrivel.topviewer.model.CoinChargeItem;

import java.util.Vector;

public class BaseChargeAdapter extends ArrayAdapter<CoinChargeItem> {

    protected Vector<CoinChargeItem> _items = new Vector<CoinChargeItem>();
    protected Activity _activity = null;
    /**
     * -1 means nothing is selected, and GetCheckedItem then returns null.
     */
    protected int _selected_position = -1;

    public BaseChargeAdapter(Activity activity, int resource, Vector<CoinChargeItem> items) {
        super(activity, resource, items);

        _activity = activity;
        // The items are copied into this Vector; getCount and getItem read the copy, not the list
        // given to the superclass.
        if (items != null) {
            _items.addAll(items);
        }
    }

    @Override
    public int getCount() {
        return _items.size();
    }

    @Override
    public CoinChargeItem getItem(int location) {
        return _items.get(location);
    }

    @Override
    public long getItemId(int location) {
        return location;
    }

    /**
     * Returns the first item whose ItemCode equals sku ignoring case, or null.
     */
    public CoinChargeItem findItem(String sku) {
        for (CoinChargeItem item : _items) {
            if (item.ItemCode.equalsIgnoreCase(sku)) {
                return item;
            }
        }

        return null;
    }

    public CoinChargeItem findItemByIndex(int itemIndex) {
        for (CoinChargeItem item : _items) {
            if (item.getIndex() == itemIndex) {
                return item;
            }
        }

        return null;
    }

    /**
     * Replaces the contents, and items must be non-null. The selection moves to the first
     * IsDefault item's index; with none marked default the old position stays, and GetCheckedItem
     * returns null if it is now out of range.
     */
    public void AddItems(Vector<CoinChargeItem> items) {
        _items.clear();
        _items.addAll(items);

        for (CoinChargeItem item : items) {
            if (item.IsDefault) {
                _selected_position = items.indexOf(item);
                break;
            }
        }

        notifyDataSetChanged();
    }

    public Vector<CoinChargeItem> GetItems() {
        return _items;
    }

    public CoinChargeItem GetCheckedItem() {
        if (_selected_position >= 0 && _items.size() > _selected_position) {
            return _items.get(_selected_position);
        }
        return null;
    }

    /**
     * Positions outside 0 to size-1 are ignored and the selection is left unchanged.
     */
    public void SetCheckedItem(int position) {
        if (position >= 0 && _items.size() > position) {
            _selected_position = position;
            notifyDataSetChanged();
        }
    }
}
