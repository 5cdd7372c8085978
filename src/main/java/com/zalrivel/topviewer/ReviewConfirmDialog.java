/*
 * Asks a yes/no review question and reports the answer to an optional listener set through
 * setReviewDialogListener. Both buttons report and then close, and cancelling through back or
 * outside touch counts as "no". Without a listener the dialog simply closes.
 */
package com.zalrivel.topviewer;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class ReviewConfirmDialog extends DialogFragment implements View.OnClickListener
{

  private Button                    _yes_button;
  private Button                    _no_button;

  private ReviewConfirmDialogListener  _listener;

  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.dialog_review_confirm, container);
    getDialog().setTitle(R.string.title_review_confirm);

    _yes_button  = (Button)view.findViewById(R.id.yes_button);
    _no_button   = (Button)view.findViewById(R.id.no_button);

    _yes_button.setOnClickListener(this);
    _no_button.setOnClickListener(this);

    return view;
  }

  @Override
  public void onClick(View view)
  {
    if (null != _listener && (_no_button.equals(view) || _yes_button.equals(view)))
    {
      // The argument is true for No and false for Yes.
      _listener.onReviewConfirmButtonPressed(_no_button.equals(view));
    }
    // Any click handled here closes the dialog, whether or not a listener was told.
    this.dismiss();
  }

  @Override
  public void onCancel(DialogInterface dialog)
  {
    if (null != _listener)
    {
      // Cancelling is reported exactly like pressing No.
      _listener.onReviewConfirmButtonPressed(true);
    }
    super.onCancel(dialog);
  }

  public interface ReviewConfirmDialogListener
  {
    /**
     * Receives true for the No button and for cancellation, and false only for Yes.
     */
    void onReviewConfirmButtonPressed(boolean no_button);
  }

  public void setReviewDialogListener(ReviewConfirmDialogListener listener)
  {
    _listener = listener;
  }

}
