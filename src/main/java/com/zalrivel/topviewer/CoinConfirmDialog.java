/*
 * Dialog asking the user to confirm spending coins on an episode. It shows the episode's Coin
 * cost. On OK it may save a "don't show again" choice with a timestamp, then tells the listener
 * and dismisses. The episode and listener are set through setters before the view is created; the
 * item is passed back unchanged.
 */
package com.zalrivel.topviewer;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zalrivel.topviewer.model.EpisodeItem;

public class CoinConfirmDialog extends DialogFragment implements View.OnClickListener {

    private TextView _require_coin;
    private Button _ok_button;
    private CheckBox _dont_show_check;

    private EpisodeItem _target_item;

    /**
     * Called once per OK tap with the item given to setEpisodeItem, which may be null.
     */
    public interface CoinConfirmDialogListener {
        public void onFinishConfirm(EpisodeItem target_item);
    }

    private CoinConfirmDialogListener _listener;


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_coin_confirm, container);

        // requestFeature must come before the window gets content, so it runs here, before the
        // dialog is shown.
        this.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        _require_coin = (TextView)view.findViewById(R.id.require_coin);
        _ok_button = (Button)view.findViewById(R.id.confirm_button);
        _dont_show_check = (CheckBox)view.findViewById(R.id.dont_show_check);

        _ok_button.requestFocus();
        _ok_button.setOnClickListener(this);

        // Without an item the coin text keeps the layout's default.
        if( null != _target_item) {
            _require_coin.setText(Integer.toString(_target_item.Coin));
        }
        return view;
    }

    public void setEpisodeItem(EpisodeItem item) {
        this._target_item = item;
    }

    @Override
    public void onClick(View view) {

        // Only a checked box writes preferences, and coin_confirm_hide is then always true; an
        // unchecked box leaves any earlier saved values as they were.
        if (_dont_show_check.isChecked()) {
            // Save shared preference...
            long current_seconds = System.currentTimeMillis() / 1000;
            SharedPreferences sp = AppController.getInstance().getSharedPreferences();
            SharedPreferences.Editor edit = sp.edit();

            edit.putBoolean("coin_confirm_hide", _dont_show_check.isChecked());
            edit.putLong("coin_confirm_hide_seconds", current_seconds);
            edit.commit();
            _ok_button.requestFocus();
        }
        // With no listener set, OK only dismisses.
        if(null != _listener)
            _listener.onFinishConfirm(_target_item);
        dismiss();
    }

    public void setConfirmListener(CoinConfirmDialogListener listener) {
        this._listener = listener;
    }
}
