/*
 * Shows the two confirmation dialogs that offer to move the user to the coin charge screen: one
 * for a lack of coins and one for a daily limit, differing only in their message. init must supply
 * the activity first, and until then, or once that activity is finishing, neither method shows
 * anything. The move button calls showChargeActivity with the caller's BillingListener, while
 * close or cancelling only dismisses the dialog.
 */
package com.zalrivel.topviewer.util;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.zalrivel.topviewer.AppController;
import com.zalrivel.topviewer.BaseActivity;
import com.zalrivel.topviewer.R;

public class CoinManageHelper {
    private boolean _is_auto_move = false;
    private BaseActivity _activity;

    public void init(BaseActivity activity) {
        _activity = activity;
    }

    public void setAutoMove(boolean is_enable) {
        _is_auto_move = is_enable;
    }

    /**
     * The listener is passed straight to showChargeActivity and is never called here.
     */
    public void showChargeConfirmProc( final AppController.BillingListener listener ) {
        // The dialog is skipped for a finishing activity so it is not attached to a window that is
        // going away.
        if (_activity != null && !_activity.isFinishing()) {
            AlertDialog.Builder confirmDlg = new AlertDialog.Builder(_activity);
            confirmDlg.setCancelable(true);
            confirmDlg.setTitle(R.string.app_name);
            confirmDlg.setMessage(R.string.msg_no_coin_confirm);
            confirmDlg.setPositiveButton(R.string.move, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    _activity.showChargeActivity( listener );
                }
            });

            confirmDlg.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            confirmDlg.show();
        }
    }

    /**
     * Same flow as showChargeConfirmProc, but with the msg_limit_day message.
     */
    public void showUnliimitedChargeConfirmProc( final AppController.BillingListener listener ) {
        if (_activity != null && !_activity.isFinishing()) {
            AlertDialog.Builder confirmDlg = new AlertDialog.Builder(_activity);
            confirmDlg.setCancelable(true);
            confirmDlg.setTitle(R.string.app_name);
            confirmDlg.setMessage(R.string.msg_limit_day);
            confirmDlg.setPositiveButton(R.string.move, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    _activity.showChargeActivity( listener );
                }
            });

            confirmDlg.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            confirmDlg.show();
        }
    }
}
