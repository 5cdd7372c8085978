/*
 * Shows an episode's current rating and lets the user pick a new one in half-star steps between 3
 * and 5 stars, then sends that choice doubled to the server. The caller must call setIndex,
 * setName and setRatingValue before the view is created, because onCreateView copies those fields
 * into the controls once. The set button records request type 211 and passes this dialog to the
 * request manager as listener. onFinishRequest then shows a failure toast, the server's message,
 * or a success alert whose close button also dismisses this dialog.
 */
package com.zalrivel.topviewer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrivel.topviewer.util.ToptoonRequestManager;
import com.zalrivel.topviewer.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class RatingDialog extends DialogFragment implements View.OnClickListener, ToptoonRequestManager.ToptoonRequestListener
{
  private RatingBar       _current_rating;
  private RatingBar       _set_rating;
  private TextView        _comic_name_field;
  private TextView        _episode_name_field;
  private TextView        _current_label_field;
  private TextView        _set_label_field;
  private Button          _rating_set_button;
  private Button          _rating_up_button;
  private Button          _rating_down_button;

  /**
   * One request manager per dialog instance; every rating request goes through it with this dialog
   * as listener.
   */
  private ToptoonRequestManager   _server = new ToptoonRequestManager();
  
  /**
   * Kind of request last sent; onFinishRequest checks this field rather than its requestType
   * argument, and only 211 (set by the set button) gets handled.
   */
  private int             _request_type;
  
  private int             _comic_index;
  private int             _episode_index;
  private String          _comic_name;
  private String          _episode_name;
  /**
   * Shown unchanged on the read-only bar and its label, unlike the picker label, which shows
   * double the stars.
   */
  private float           _episode_rating;

  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.rating_view, container);
    getDialog().setTitle(R.string.action_rating);
    // Controls must be looked up before updateControls writes to them. The change listener is also
    // installed first, so a change made by updateControls reaches the picker label.
    initRatingControls(view);
    updateControls();
    return view;
  }

  @SuppressWarnings("ConstantConditions")
  private void initRatingControls(View view)
  {
    _comic_name_field     = (TextView)view.findViewById(R.id.comic_name);
    _episode_name_field   = (TextView)view.findViewById(R.id.episode_name);
    _current_label_field  = (TextView)view.findViewById(R.id.rating_current_label);
    _set_label_field      = (TextView)view.findViewById(R.id.rating_set_label);

    _current_rating = (RatingBar)view.findViewById(R.id.rating_current);
    _set_rating     = (RatingBar)view.findViewById(R.id.rating_set);

    _rating_set_button  = (Button)view.findViewById(R.id.rating_set_button);
    _rating_down_button  = (Button)view.findViewById(R.id.rating_down_button);
    _rating_up_button  = (Button)view.findViewById(R.id.rating_up_button);

    _set_rating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
      @Override
      public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser)
      {
        if (null != _set_label_field)
        {
          // The label shows twice the star count, for example 3.5 stars shows "7.0".
          String rating_val = Float.toString(rating * 2.0f);
          _set_label_field.setText(rating_val);
        }
      }
    });

    _rating_set_button.setOnClickListener(this);
    _rating_down_button.setOnClickListener(this);
    _rating_up_button.setOnClickListener(this);
  }

  private void updateControls()
  {
    _comic_name_field.setText(_comic_name);
    _episode_name_field.setText(_episode_name);

    _current_rating.setRating(_episode_rating);
    _current_label_field.setText(Float.toString(_episode_rating));

    // The picker always starts at the top value of 5 stars, so updateRatingButtons disables the up
    // button straight away.
    _set_rating.setRating(5.0f);

    updateRatingButtons();
  }

  /**
   * Re-enables both step buttons, then disables down at exactly 3 stars and up at exactly 5 stars.
   * Exact float comparison holds because sums of 0.5 steps are exactly representable.
   */
  private void updateRatingButtons()
  {
    _rating_down_button.setEnabled(true);
    _rating_up_button.setEnabled(true);

    float cur_val = _set_rating.getRating();
    if (3.0f == cur_val)
    {
      _rating_down_button.setEnabled(false);
    }
    else if (5.0f == cur_val)
    {
      _rating_up_button.setEnabled(false);
    }
  }



  @Override
  public void onClick(View v)
  {
    if (_rating_up_button.equals(v))
    {
      // From 4.5, the step gives 5.0, which is accepted. From 5.0 it would give 5.5, so the rating
      // is left as is. The buttons are refreshed either way.
      float need_val = _set_rating.getRating() + 0.5f;
      if (5.0f >= need_val)
      {
        _set_rating.setRating(need_val);
      }
      updateRatingButtons();
    }
    else if (_rating_down_button.equals(v))
    {
      // From 3.5, the step gives 3.0, which is accepted and then disables the down button. Below 3
      // the value is left unchanged.
      float need_val = _set_rating.getRating() - 0.5f;
      if (3.0f <= need_val)
      {
        _set_rating.setRating(need_val);
      }
      updateRatingButtons();
    }
    else if (_rating_set_button.equals(v))
    {
      // The type is stored before sending so the reply is recognised. The sent value is doubled,
      // for example 4.5 stars sends 9.0.
      _request_type = 211;
      float rating = _set_rating.getRating() * 2.0f;
      _server.RequestEpisodeRating(this, _comic_index, _episode_index, rating);
    }
  }

  /**
   * Read only by updateControls when the view is built, so it must be set before the dialog is
   * shown.
   */
  public void setIndex(int comic_index, int episode_index)
  {
    _comic_index    = comic_index;
    _episode_index  = episode_index;
  }

  public void setName(String comic_name, String episode_name)
  {
    _comic_name     = comic_name;
    _episode_name   = episode_name;
  }

  public void setRatingValue(float rating)
  {
    _episode_rating = rating;
  }

  @SuppressWarnings("ConstantConditions")
  @Override
  public void onFinishRequest(ToptoonRequestManager requestManager, int requestType, JSONObject json)
  {
    // A null response only shows a short toast through the application instance; the dialog stays
    // open.
    if (null == json)
    {
      Toast.makeText(AppController.getInstance(), "receive data fail.", Toast.LENGTH_SHORT).show();
    }
    else
    {
      try
      {
        // Global message handling runs for every non-null response, before the type check.
        Utils.GlobalMessageProc(AppController.getInstance().getCurrentBaseActivity(), json);
        if (211 == _request_type)
        {
          // A false result shows the server's "message". A missing key throws and lands in the
          // catch below.
          if (!json.getBoolean("result"))
          {
            Utils.ShowMessageDialog(getActivity(), json.getString("message"));
          }
          else
          {
            // The success alert is only built while an activity is attached and not finishing;
            // otherwise nothing is shown and this dialog stays. It cannot be cancelled, so only
            // Close ends it, dismissing both the alert and this rating dialog.
            if (null != getActivity() && !getActivity().isFinishing()) {
              AlertDialog.Builder successDlg = new AlertDialog.Builder(getActivity());
              successDlg.setTitle(R.string.app_name);
              successDlg.setCancelable(false);
              successDlg.setMessage(R.string.msg_rating_success);
              successDlg.setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                  dialog.dismiss();
                  RatingDialog.this.dismiss();
                }
              });
              successDlg.show();
            }
          }
        }
      }
      catch (JSONException e)
      {
        // Parse failures are printed and replaced by a generic invalid-response message.
        System.out.println(e.getLocalizedMessage());
        Utils.ShowMessageDialog(getActivity(), R.string.msg_invalid_server_response);
      }
    }
  }
}
