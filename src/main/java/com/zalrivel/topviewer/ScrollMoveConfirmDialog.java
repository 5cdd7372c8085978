/*
 * Asks a yes/no question with a "don't show again" checkbox and hides the window title. Pressing
 * Yes or No reports the decision and the checkbox state to the optional listener, then closes.
 * Cancelling reports no and does not pass on the checkbox.
 */
package com.zalrivel.topviewer;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;

public class ScrollMoveConfirmDialog extends DialogFragment implements View.OnClickListener
{
  Button _yes_button;
  Button _no_button;
  CheckBox _dont_show_check;

  /**
   * Optional; when null, the buttons just close the dialog.
   */
  ScrollMoveConfirmListener _listener = null;

  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.dialog_scroll_move_confirm, container);
    getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

    _yes_button = (Button)view.findViewById(R.id.yes_button);
    _no_button = (Button)view.findViewById(R.id.no_button);
    _dont_show_check = (CheckBox)view.findViewById(R.id.dont_show_check);

    _yes_button.setOnClickListener(this);
    _no_button.setOnClickListener(this);

    return view;
  }

  @Override
  public void onClick(View view)
  {
    boolean decide;
    if (_yes_button.equals(view))
    {
      decide = true;
    }
    else if (_no_button.equals(view))
    {
      decide = false;
    }
    else
    {
      // Clicks from any other view are ignored and leave the dialog open.
      return;
    }

    // The checkbox is read only when a button is pressed.
    boolean dont_show = _dont_show_check.isChecked();

    if (null != _listener)
    {
      _listener.onScrollMoveButtonPressed(decide, dont_show);
    }

    this.dismiss();
  }

  public interface ScrollMoveConfirmListener
  {
    void onScrollMoveButtonPressed(boolean decide, boolean dont_show);
  }

  public void setOnScrollMoveDialogListener(ScrollMoveConfirmListener listener)
  {
    _listener = listener;
  }

  @Override
  public void onCancel(DialogInterface dialog)
  {
    if (null != _listener)
    {
      // Cancelling reports no and ignores the checkbox, so "don't show again" is never passed on
      // this way.
      _listener.onScrollMoveButtonPressed(false, false);
    }
    super.onCancel(dialog);
  }
}
