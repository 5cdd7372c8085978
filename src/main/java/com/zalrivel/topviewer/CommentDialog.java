/*
 * Collects a text comment and sends it to the server, either as general feedback or, once
 * setEpisodeRegistData has supplied a comic key and episode index, as a comment on that episode.
 * onCreateView builds the view and swaps the title and hint when a comic key is set. onClick
 * checks the length and starts a background task that sends the request. The shared _listener then
 * shows the server's message and closes the dialog, or turns the OK button back on.
 * setEpisodeRegistData has to be called before the view is created for the episode title to show,
 * and before OK is pressed for the episode request to be used.
 */
package com.zalrivel.topviewer;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalrivel.topviewer.util.ToptoonRequestManager;
import com.zalrivel.topviewer.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentDialog extends DialogFragment implements View.OnClickListener {

    private TextView        _titleView;
    private ImageButton     _close_button;
    private Button          _ok_button;

    private EditText        _comment_field;
    private String          _comment;

    private String          _comic_id;

    private int             _episode_idx = 0;

    /**
     * Non-empty comments shorter than this are rejected in onClick: a 9-character comment gets the
     * short-comment message, while a 10-character one is sent.
     */
    private static int      MINIMUM_COMMENT_LENGTH = 10;


    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_comment, container);

        // Window features have to be requested before content is added to the dialog's window,
        // which is why this call sits in onCreateView.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Resizes the dialog when the soft keyboard opens, so the comment field and buttons stay
        // on screen.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        _titleView = (TextView) view.findViewById(R.id.dialog_title);

        _close_button = (ImageButton) view.findViewById(R.id.close_button);
        _ok_button = (Button) view.findViewById(R.id.ok_button);
        _comment_field = (EditText) view.findViewById(R.id.comment);

        _close_button.setOnClickListener(this);
        _ok_button.setOnClickListener(this);

        // With no comic key (general feedback), the layout's own title and hint are left in place.
        if (null != _comic_id) {
            _titleView.setText(getString(R.string.episode_commendt));
            _comment_field.setHint(getString(R.string.msg_episode_center_comment_hint));

        }

        return view;
    }

    /**
     * Any click that is not on OK dismisses the dialog; in this layout that is the close button.
     */
    public void onClick(View v) {
        if (_ok_button.equals(v)) {
            String input_comment = _comment_field.getText().toString();

            // Empty input and too-short input get separate messages, and nothing is sent for
            // either.
            if (Globals.STRING_LENGTH_EMPTY == input_comment.length()) {
                Utils.ShowMessageDialog(getActivity(), R.string.msg_empty_comment);
            }
            else if (MINIMUM_COMMENT_LENGTH > input_comment.length()) {
                Utils.ShowMessageDialog(getActivity(), R.string.msg_short_comment);
            }
            else {
                // OK stays disabled while the request runs, so repeated taps cannot send the
                // comment twice. The listener enables it again on null data or a JSONException.
                _ok_button.setEnabled(false);
                _ok_button.setClickable(false);

                // Stored in a field so the background task can read it.
                _comment = _comment_field.getText().toString();
                new FeedbackRegistrationTask().execute();
            }
        }
        else {
            this.dismiss();
        }
    }

    public void setEpisodeRegistData(String comicKey, int episodeIdx) {
        _comic_id = comicKey;
        _episode_idx = episodeIdx;
    }

    private class FeedbackRegistrationTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // The request kind is chosen here, on the background thread, from _comic_id. A null
            // key sends general feedback with the fixed value 1; otherwise the episode request is
            // sent with the key and index. Replies arrive through _listener, not through
            // onPostExecute.
            ToptoonRequestManager server = new ToptoonRequestManager();
            if (null == _comic_id) {
                server.RequestFeedback(_listener, 1, _comment);
            }
            else {
                server.RequestEpisodeFeedback(_listener, _comic_id, _episode_idx, _comment);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {

        }
    }

    /**
     * Shared handler for both request kinds. On success it passes the data to the app-wide message
     * handler, shows the server's message if there is one, and dismisses the dialog. A
     * JSONException while reading the message enables OK again instead.
     */
    private ToptoonRequestManager.ToptoonRequestListener _listener = new ToptoonRequestManager.ToptoonRequestListener() {
        @Override
        public void onFinishRequest(ToptoonRequestManager requestManager, int requestType, JSONObject data) {
            if (data != null) {
                // Only request types 219 and 232 are handled. Null data, a failed request, turns
                // the OK button back on so the user can send again.
                if(219 == requestType) {
                    try {
                        Utils.GlobalMessageProc(AppController.getInstance().getCurrentBaseActivity(), data);
                        if(219 != requestType) {
                            _ok_button.setEnabled(true);
                            _ok_button.setClickable(true);
                        }
                        else {
                            // Replies of type 219 carry their text under "msg".
                            if(data.has("msg")) {
                                String msg = data.getString("msg");
                                Utils.ShowMessageDialog(getActivity(), msg);
                            }
                            dismiss();
                        }
                    } catch (JSONException e) {
                        System.out.println(e.getLocalizedMessage());
                        _ok_button.setEnabled(true);
                        _ok_button.setClickable(true);

                    }
                }
                else if (232 == requestType) {
                    try {
                        Utils.GlobalMessageProc(AppController.getInstance().getCurrentBaseActivity(), data);
                        if(232 != requestType) {
                            _ok_button.setEnabled(true);
                            _ok_button.setClickable(true);
                        }
                        else {
                            // Type 232 replies use "message"; isNull also skips a JSON null value,
                            // not only a missing key.
                            if(!data.isNull("message")) {
                                String msg = data.getString("message");
                                Utils.ShowMessageDialog(getActivity(), msg);
                            }
                            // The dialog closes whether or not a message was shown.
                            dismiss();
                        }
                    } catch (JSONException e) {
                        System.out.println(e.getLocalizedMessage());
                        _ok_button.setEnabled(true);
                        _ok_button.setClickable(true);

                    }
                }
            }
            else {
                _ok_button.setEnabled(true);
                _ok_button.setClickable(true);
            }
        }
    };
}
