/*
 * Lets the user write a review text with a star rating and sends both to the server from an
 * AsyncTask. Text must be non-empty and at least 10 characters; No closes without sending. The
 * reply shows any server "msg" and marks "review_finished" in shared preferences on success. It
 * then tells the optional listener the outcome and closes the dialog. Null or unparseable replies
 * show an invalid-response message and leave the dialog open.
 */
package com.zalrivel.topviewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;

import com.zalrivel.topviewer.util.ToptoonRequestManager;
import com.zalrivel.topviewer.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class ReviewWriteDialog extends DialogFragment implements View.OnClickListener
{

  private Button                    _yes_button;
  private Button                    _no_button;
  private EditText                  _content_field;
  private RatingBar                 _rating_bar;

  private ReviewWriteDialogListener _listener;

  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.dialog_review_write, container);
    getDialog().setTitle(R.string.title_review_write);

    _content_field = (EditText)view.findViewById(R.id.content);
    _rating_bar = (RatingBar)view.findViewById(R.id.review_rating);
    _yes_button  = (Button)view.findViewById(R.id.yes_button);
    _no_button   = (Button)view.findViewById(R.id.no_button);

    _yes_button.setOnClickListener(this);
    _no_button.setOnClickListener(this);

    _rating_bar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener()
    {
      @Override
      public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser)
      {
        // Only user changes are checked: dragging to zero snaps back to 1 star, so a review never
        // carries 0. Changes made in code pass through.
        if (fromUser && 0.0f == rating)
        {
          ratingBar.setRating(1.0f);
        }
      }
    });

    // The text field takes focus and the soft keyboard is requested for it as the dialog opens.
    _content_field.requestFocus();
    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.showSoftInput(_content_field, InputMethodManager.SHOW_IMPLICIT);

    return view;
  }

  @Override
  public void onClick(View view)
  {
    if (_yes_button.equals(view))
    {
      String content = _content_field.getText().toString();
      // The empty check comes first so empty text gets its own message. Text of 1 to 9 characters,
      // for example 9, gets the short-comment message instead.
      if (Globals.STRING_LENGTH_EMPTY == content.length())
      {
        Utils.ShowMessageDialog(getActivity(), R.string.msg_empty_comment);
      }
      else if (10 > content.length())
      {
        Utils.ShowMessageDialog(getActivity(), R.string.msg_short_comment);
      }
      else
      {
        // Each valid press starts a new task and its own request.
        new ReviewRegistrationTask().execute();
      }
    }
    else
    {
      // Any other clicked view, which here is the No button, closes without sending.
      this.dismiss();
    }
  }

  /**
   * Reads the rating and text on the UI thread in onPreExecute, then issues the request from
   * doInBackground. The result arrives only through the listener passed to RequestReview.
   */
  private class ReviewRegistrationTask extends AsyncTask<Void, Void, Void>
  {
    private int       _rating;
    private String    _content;

    @Override
    protected void onPreExecute()
    {
      // The rating is rounded to whole stars, for example 3.5 becomes 4 and 3.4 becomes 3.
      _rating = Math.round(_rating_bar.getRating());
      _content = _content_field.getText().toString();
      super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... voids)
    {
      ToptoonRequestManager server = new ToptoonRequestManager();
      server.RequestReview(new ToptoonRequestManager.ToptoonRequestListener()
      {
        @Override
        public void onFinishRequest(ToptoonRequestManager requestManager, int requestType, JSONObject json)
        {
          if (null == json)
          {
            Utils.ShowMessageDialog(AppController.getInstance().getCurrentBaseActivity(), R.string.msg_invalid_server_response);
          }
          else
          {
            try
            {
              Utils.GlobalMessageProc(AppController.getInstance().getCurrentBaseActivity(), json);
              // Only replies of type 218 are acted on; any other type leaves the dialog open with
              // nothing shown.
              if (218 == requestType)
              {
                // The optional "msg" is shown whether or not the review succeeded.
                if (json.has("msg"))
                {
                  String message = json.getString("msg");
                  Utils.ShowMessageDialog(AppController.getInstance().getCurrentBaseActivity(), message);
                }

                // A missing "result" key throws into the catch below, so the listener is not told
                // and the dialog stays open.
                boolean isSuccess = json.getBoolean("result");
                if (isSuccess)
                {
                  SharedPreferences.Editor editor = AppController.getInstance().getSharedPreferences().edit();
                  editor.putBoolean("review_finished", true);
                  editor.commit();
                }

                // The listener hears the outcome on both success and failure, and the dialog then
                // closes in both cases.
                if (null != _listener)
                {
                  _listener.onReviewRegisted(isSuccess);
                }

                ReviewWriteDialog.this.dismiss();
              }
            }
            catch (JSONException e)
            {
              System.out.println(e.getLocalizedMessage());
              Utils.ShowMessageDialog(AppController.getInstance().getCurrentBaseActivity(), R.string.msg_invalid_server_response);
            }
          }
        }
      }, _rating, _content);

      // Returns right away; onPostExecute does nothing, since all handling happens in the request
      // callback.
      return null;
    }

    @Override
    protected void onPostExecute(Void result)
    {

    }
  }


  public interface ReviewWriteDialogListener
  {
    void onReviewRegisted(boolean success);
  }

  public void setReviewWriteDialogListener(ReviewWriteDialogListener listener)
  {
    _listener = listener;
  }

}
