/*
 * Draws each coin-charge row: a radio button, real and paid prices, discount, coin amount and an
 * optional popular icon. Row views are recycled, with their child views cached in a
 * ChargeItemContainer stored as the row's tag, so every bind must reset each field it can change.
 */
package com.zalrivel.topviewer.adapter;

import android.app.Activity;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.zalrivel.topviewer.AppController;
import com.zalrivel.topviewer.R;
import com.zalrivel.topviewer.model.CoinChargeItem;

import java.util.Vector;

public class CoinChargeAdapter extends BaseChargeAdapter {

    /**
     * Fetched from AppController when the adapter is created and reused for every icon request.
     */
    private ImageLoader _image_loader = AppController.getInstance().getImageLoader();

    /**
     * While null, no row shows the icon, whatever its IsPopular flag.
     */
    private String _fav_icon_url = null;

    private static class ChargeItemContainer {
        public RadioButton selected_button = null;
        public NetworkImageView money_icon = null;
        public TextView real_money = null;
        public TextView pay_money = null;
        public TextView discount_percent = null;
        public TextView coin = null;
    }

    public CoinChargeAdapter(Activity activity, Vector<CoinChargeItem> items) {
        super(activity, R.layout.list_item_charge, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        ChargeItemContainer container;
        // Inflated with no parent; if inflation throws, the row is returned as null.
        if (rowView == null) {
            try {
                LayoutInflater inflater = _activity.getLayoutInflater();
                rowView = inflater.inflate(R.layout.list_item_charge, null, true);
            } catch (Exception e) {
                System.out.println(e.getLocalizedMessage());
                return null;
            }

            container = new ChargeItemContainer();
            container.selected_button = (RadioButton) rowView.findViewById(R.id.selected);
            container.money_icon = (NetworkImageView) rowView.findViewById(R.id.money_icon);
            container.real_money = (TextView) rowView.findViewById(R.id.real_money);
            container.pay_money = (TextView) rowView.findViewById(R.id.pay_money);
            container.discount_percent = (TextView) rowView.findViewById(R.id.discount_percent);
            container.coin = (TextView) rowView.findViewById(R.id.coin);
            rowView.setTag(container);
        } else {
            container = (ChargeItemContainer) rowView.getTag();
        }

        // The radio button carries its row position in its tag.
        container.selected_button.setTag(position);

        CoinChargeItem item = _items.get(position);

        container.real_money.setText(item.getRealMoneyString());
        container.pay_money.setText(item.getPayMoneyString());
        container.discount_percent.setText(item.getDiscountPercentString());
        container.coin.setText(item.getBenefitCoinString());

        // A non-zero discount strikes through the real price; the flag is cleared otherwise
        // because a recycled view may still carry it from a discounted row.
        if (0 != item.getDiscountPercent()) {
            container.real_money.setPaintFlags(container.real_money.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            container.real_money.setPaintFlags(container.real_money.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
        }

        // INVISIBLE, not GONE, keeps the icon's space so the row layout does not shift.
        if (null != _fav_icon_url && item.IsPopular) {
            container.money_icon.setVisibility(View.VISIBLE);
            container.money_icon.setImageUrl(_fav_icon_url, _image_loader);
        } else {
            container.money_icon.setVisibility(View.INVISIBLE);
        }

        // Set on every bind because a recycled view keeps the checked state of the row it last
        // showed.
        container.selected_button.setChecked(position == _selected_position);
        container.selected_button.invalidate();

        return rowView;
    }

    public void setFavIconUrl(String url) {
        _fav_icon_url = url;
    }
}
