/*
 * Shows a single page image of a comic. The caller sets a ComicImageItem, and the first
 * onCreateView inflates the layout, shows a progress overlay and queues a Volley ImageRequest for
 * the item's URL. The response listeners hide the overlay and, on success, put the bitmap in the
 * ImageView. Taps on the image are passed to the host activity through ComicImageClickListener.
 */
package com.zalrivel.topviewer;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.zalrivel.topviewer.model.ComicImageItem;

public class PublicationPageFragment extends Fragment {

    private View _view;
    private RelativeLayout _progress_layout;
    private ImageView _page_image;

    /**
     * Must be set through setImageData before the first onCreateView, because the image is loaded
     * only when the view is first built.
     */
    private ComicImageItem _image_data;

    final Response.Listener<Bitmap> _image_listener = new Response.Listener<Bitmap>() {

        @Override
        public void onResponse(Bitmap response) {
            // A null bitmap leaves the progress overlay showing and the image unchanged.
            if (null != response) {
                hideProgress();
                _page_image.setImageBitmap(response);
            }
        }
    };

    final Response.ErrorListener _error_listener = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
            hideProgress();
        }
    };

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The view and the image request are created once; later calls return the cached view
        // without loading the image again.
        if(null == _view) {
            _view = inflater.inflate(R.layout.fragment_publication_page,container,false);
            _progress_layout = (RelativeLayout)_view.findViewById(R.id.progress_layout);
            _page_image = (ImageView)_view.findViewById(R.id.publication_page_image);
            _page_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The host activity must implement ComicImageClickListener, or this cast
                    // throws ClassCastException; this fragment calls only onComicImageClicked.
                    ComicImageClickListener listener = (ComicImageClickListener)getActivity();
                    listener.onComicImageClicked();
                }
            });
            updatePageImage();
        }

        return  _view;
    }
    public void setImageData(ComicImageItem item)
    {
        _image_data = item;
    }

    private void updatePageImage()
    {
        if(null != _image_data) {
            showProgress();
            String urlString = _image_data.getImageUrl();

            if (null != urlString) {
                loadImage(urlString);
            }
        }
    }

    protected void showProgress()
    {
        // Switches only between GONE and VISIBLE; an INVISIBLE overlay is left as it is.
        if(View.GONE == _progress_layout.getVisibility())
        {
            _progress_layout.setVisibility(View.VISIBLE);
        }
    }

    protected void hideProgress()
    {
        if(View.VISIBLE == _progress_layout.getVisibility())
        {
            _progress_layout.setVisibility(View.GONE);
        }
    }

    /**
     * Passing 0 for both the maximum width and the maximum height makes Volley decode the image at
     * full size. The request goes on the shared AppController queue and answers through the two
     * listener fields.
     */
    void loadImage( String imgUrl) {
        // low quality option decodes with a smaller bitmap config

        boolean is_quality_low = AppController.getInstance().getSharedPreferences().getBoolean("img_quality", false);
        Bitmap.Config qualit_config = Bitmap.Config.ARGB_8888;
        if (is_quality_low == true) {
            qualit_config = Bitmap.Config.RGB_565;
        }

        // Apply the parameters to ImageRequest
        ImageRequest req = new ImageRequest(imgUrl, _image_listener,
                0, 0, qualit_config, _error_listener);

        // Access the RequestQueue through your singleton class.
        AppController.getInstance().addToRequestQueue(req);
    }

    /**
     * Contract the host activity implements; this fragment declares the left and right clicks but
     * never triggers them.
     */
    public interface ComicImageClickListener
    {
        void onComicImageClicked();
        void onComicImageLeftClicked();
        void onComicImageRightClicked();
    }

}
