/*
 * Displays one banner item's image, title, description and highlight tags in a fragment, and
 * passes taps on the image to BannerManager so it can run the item's action. setBannerItem only
 * stores the item. onCreateView inflates the layout, binds the views in initCtrl and then calls
 * updateBanner, which fills the views only if an item is already set. updateBanner uses the view
 * fields and getActivity, so it can only run after onCreateView.
 */
package com.zalrivel.topviewer;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zalrivel.topviewer.model.BannerItem;
import com.zalrivel.topviewer.util.BannerManager;
import com.zalrivel.topviewer.util.BottomCropImageView;

/**
 * Shows one banner item; the item must be set through setBannerItem before the view is created, or
 * updateBanner must be called again after setting it.
 */
public class BannerFragment extends Fragment   {

    /**
     * Bound once in initCtrl; they stay null until onCreateView has run.
     */
    private TextView _title, _desc, _tag_pd, _tag_new, _tag_popular, _tag_free;
    private BottomCropImageView _banner_img;
    /**
     * Shared by updateBanner and the image click listener; while it is null nothing is drawn and a
     * tap passes null to bannerActionProc.
     */
    private BannerItem _banner_item;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_banner, container, false);
        initCtrl(rootView);
        updateBanner();
        return rootView;
    }

    private void initCtrl(View view){
        _banner_img = (BottomCropImageView)view.findViewById(R.id.banner_image);
        _title = (TextView)view.findViewById(R.id.title);
        _desc = (TextView)view.findViewById(R.id.desc);
        _tag_pd = (TextView)view.findViewById(R.id.tag_home_pd);
        _tag_new = (TextView)view.findViewById(R.id.tag_home_new);
        _tag_popular = (TextView)view.findViewById(R.id.tag_home_popular);
        _tag_free = (TextView) view.findViewById(R.id.tag_home_free);
        _banner_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads _banner_item at click time, so a later setBannerItem changes what a tap
                // opens.
                BannerManager.sharedInstance().bannerActionProc(AppController.getInstance().getCurrentBaseActivity(), _banner_item);
            }
        });

    }// initCtrl
    /**
     * Returns without touching any view when no item is set. It only ever makes tags visible and
     * never hides one, so the tags left visible are the ones set by the layout and by earlier
     * calls.
     */
    public void updateBanner(){
        if(_banner_item != null) {
            String url = _banner_item.getImage_path();
            // The image comes from the item's image_path through Glide. The no_img drawable shows
            // until it loads, there is no fade-in, and the downloaded source is kept in the disk
            // cache.
            Glide.with(this).load(url).
                    dontAnimate().
                    diskCacheStrategy(DiskCacheStrategy.SOURCE).
                    placeholder(R.drawable.no_img).

                    into(_banner_img);
            _title.setText(_banner_item.getName());
            // The item holds a color resource id, not a color value, so it is resolved against the
            // activity; the title and description always share this color.
            _title.setTextColor(ContextCompat.getColor(getActivity(), _banner_item.getColor_res_id()));
            _desc.setText(_banner_item.getDescription());
            _desc.setTextColor(ContextCompat.getColor(getActivity(), _banner_item.getColor_res_id()));
            // Set tags alternate red and black in the fixed order recommended, new, free, popular,
            // starting with red. For an item that is new, free and popular: new is red and the
            // flag flips to false, free is black and it flips back, popular is red.
            boolean _is_red_color = true;
            if(_banner_item.isRecommended()) {
                setTagStyle(_tag_pd, _is_red_color);
                _is_red_color = !_is_red_color;
            }
            if(_banner_item.isFresh()) {
                setTagStyle(_tag_new, _is_red_color);
                _is_red_color = !_is_red_color;
            }
            if(_banner_item.isFree()) {
                setTagStyle(_tag_free, _is_red_color);
                _is_red_color = !_is_red_color;
            }
            // The last tag in the order, so the flag is not flipped afterwards.
            if(_banner_item.isPopular()){
                setTagStyle(_tag_popular, _is_red_color);
            }


        }
    }// updateBanner

    /**
     * Makes the tag visible and gives it the red or black square background chosen by the flag.
     */
    private void  setTagStyle(TextView textView, boolean is_red_color){
        textView.setVisibility(View.VISIBLE);
        if(is_red_color)
            textView.setBackground(getActivity().getResources().getDrawable(R.drawable.red_fill_rect_bg_not_radius));
        else
            textView.setBackground(getActivity().getResources().getDrawable(R.drawable.black_fill_rect_bg_not_radius));
    }
    /**
     * Only stores the item; the views change only when updateBanner runs next.
     */
    public void setBannerItem(BannerItem item){
        _banner_item = item;
    }
    public BannerItem getBannerItem(){
        return _banner_item;
    }

}
