/*
 * Draws the event version of the coin-charge row: a struck-through real price, a special price and
 * a coin amount with its unit. With a single item that item is selected from the start and its
 * radio button is hidden, so the user has nothing to pick; with more items the buttons show and
 * the selection works as in the base adapter.
 */
package com.zalrivel.topviewer.adapter;

import android.app.Activity;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zalrivel.topviewer.R;
import com.zalrivel.topviewer.model.CoinChargeItem;

import java.util.Vector;

public class CoinChargeEventAdapter extends BaseChargeAdapter {
    private static class EventChargeItemContainer {
        public RadioButton selected_button = null;
        public TextView sailMoney = null;
        public TextView specialMoney = null;
        public TextView coin = null;

    }

    public CoinChargeEventAdapter(Activity activity, Vector<CoinChargeItem> items) {
        super(activity, R.layout.list_item_charge_event, items);

        // A lone item is preselected because its radio button is hidden and it is the only choice.
        if (1 == _items.size())
            _selected_position = 0;

    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        EventChargeItemContainer container;
        if (rowView == null) {
            try {
                LayoutInflater inflater = _activity.getLayoutInflater();
                rowView = inflater.inflate(R.layout.list_item_charge_event, null, true);
            } catch (Exception e) {
                System.out.println(e.getLocalizedMessage());
                return null;
            }

            container = new EventChargeItemContainer();
            container.selected_button = (RadioButton) rowView.findViewById(R.id.selected);
            container.sailMoney = (TextView)rowView.findViewById(R.id.real_money);
            container.specialMoney = (TextView)rowView.findViewById(R.id.special_money);
            container.coin = (TextView)rowView.findViewById(R.id.coin);
            // Set once at inflation, since every row of this layout shows the real price struck
            // through and nothing clears the flag.
            container.sailMoney.setPaintFlags(container.sailMoney.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            rowView.setTag(container);
        } else {
            container = (EventChargeItemContainer) rowView.getTag();
        }

        container.selected_button.setTag(position);

        CoinChargeItem item = _items.get(position);

        container.sailMoney.setText(item.getRealMoneyString());
        container.specialMoney.setText(item.getPayMoneyString());

        // The unit string is appended to the coin amount, e.g. "100" plus the coin label.
        container.coin.setText(item.getBenefitCoinString() + _activity.getResources().getString(R.string.coin));

        // The radio button is shown only when there is more than one item to choose from.
        if (1 < _items.size())
            container.selected_button.setVisibility(View.VISIBLE);
        else
            container.selected_button.setVisibility(View.INVISIBLE);

        container.selected_button.setChecked(position == _selected_position);
        container.selected_button.invalidate();

        return rowView;
    }
}
