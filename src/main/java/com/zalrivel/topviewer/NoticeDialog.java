/*
 * A dialog fragment that shows a notice image loaded from a BannerItem, with a close button and a
 * "don't show" checkbox. setNotice must be called before the view is created; otherwise no image
 * is requested. The fragment is its own Volley image listener and keeps a spinner visible until a
 * bitmap arrives. Clicks report to the host activity, which must implement NoticeDialogListener,
 * and then the dialog dismisses.
 */
package com.zalrivel.topviewer;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.zalrivel.topviewer.model.BannerItem;

public class NoticeDialog extends DialogFragment implements ImageLoader.ImageListener {
    
    private CheckBox _dont_show_check;
    private ImageView _image;
    private ProgressBar _spinner;
    private Button _close_button;
    private BannerItem _notice;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view =  inflater.inflate(R.layout.dialog_notice, container);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        
        _image = (ImageView) view.findViewById(R.id.notice_image);
        _close_button = (Button) view.findViewById(R.id.notice_close_button);
        _dont_show_check = (CheckBox) view.findViewById(R.id.notice_check);
        _spinner = (ProgressBar) view.findViewById(R.id.notice_spinner);

        _image.setOnClickListener(clickListener);
        _close_button.setOnClickListener(clickListener);
        
        // The image stays invisible behind the spinner until onResponse delivers a bitmap.
        if(_notice != null) {
            _spinner.setVisibility(View.VISIBLE);
            _image.setVisibility(View.INVISIBLE);
            ImageLoader imageLoader = AppController.getInstance().getImageLoader();
            imageLoader.get(_notice.getImage_path(), this);
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        if(getDialog() != null) {
            getDialog().getWindow().setWindowAnimations(R.style.ToptoonNoticeAnimations);
        }

    }

    public interface NoticeDialogListener {
        void onNoticeAction(BannerItem item);
        void onNoticeClose(BannerItem item, boolean dontShow);
    }
    
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
           
            // The cast fails with ClassCastException if the host activity does not implement
            // NoticeDialogListener. Both branches dismiss after reporting.
            NoticeDialogListener listener = (NoticeDialogListener) getActivity();
            if(_image.equals(v)) {
                listener.onNoticeAction(_notice);
            } else if(_close_button.equals(v)) {
                listener.onNoticeClose(_notice, _dont_show_check.isChecked());
            }
            dismiss();
        }
    };
    
    public void setNotice(BannerItem notice) {
        _notice = notice;
    }
    
    @Override
    public void onErrorResponse(VolleyError err) {
        // On failure only the spinner is hidden, and the image stays invisible.
        _spinner.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
        // Volley may call this immediately with a null bitmap when the image is not cached; only a
        // real bitmap replaces the spinner.
        if(response.getBitmap() != null) {
            _spinner.setVisibility(View.INVISIBLE);
            _image.setVisibility(View.VISIBLE);
            _image.setImageBitmap(response.getBitmap());
        }
    }
}
