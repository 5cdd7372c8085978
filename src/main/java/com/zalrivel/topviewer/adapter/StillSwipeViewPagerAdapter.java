/*
 * Shows a horizontally swiping strip of still thumbnails that appears to loop without end.
 * getCount reports 3000 pages whenever the list size is not exactly 1, and instantiateItem maps
 * each page position back onto the list with a modulo, so the same images repeat. setData swaps
 * the list and image height. Because getItemPosition always answers POSITION_NONE, the pager then
 * rebuilds its live pages with the new values.
 */
package com.zalrivel.topviewer.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zalrivel.topviewer.Globals;
import com.zalrivel.topviewer.R;
import com.zalrivel.topviewer.model.StillImageItem;
import com.zalrivel.topviewer.util.DisplayManager;

import java.util.ArrayList;

public class StillSwipeViewPagerAdapter extends PagerAdapter{


    private Context                 mContext;
    private ArrayList<StillImageItem> data;
    private int                     mHeight = 300;
	/**
	 * Fraction of display width removed from each side when sizing the image request.
	 */
	public static final double      _VIEWPAGER_WIDTH_RATIO = 0.15;  // Ratio of viewpager width


    public StillSwipeViewPagerAdapter(Context context, ArrayList<StillImageItem> data) {
        this.data       = data;
        mContext        = context;
    }

    public void setData(ArrayList<StillImageItem> data, int height) {
        this.data       = data;
        mHeight         = height;
        notifyDataSetChanged();
    }


    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        View myImageLayout  = LayoutInflater.from(mContext).inflate(R.layout.fragment_still_img_content, null);
        final ImageView still_img = (ImageView)myImageLayout.findViewById(R.id.imageView_thumb);

        // Pages that fail this check are still added, but no image is loaded into them.
        if(data != null && Globals.DATA_COUNT_NONE<data.size()) {

            // Wrap the pager position so the images repeat in a loop
            final int      realPos         = position % data.size();
            final StillImageItem item            = data.get(realPos);
            final String   image_url       = item.getThumbnailUrlString();
            final int      d_width         = DisplayManager.getDisplaySize(mContext).width;
            // Subtracts both side margins: on a 1080 px display, 1080*0.15 truncates to 162, times
            // 2 is 324, so i_width is 756.
            final int      i_width         = d_width-((int)(d_width*_VIEWPAGER_WIDTH_RATIO))*2;


            ViewGroup.LayoutParams still_Params = still_img.getLayoutParams();
            still_Params.height                 = mHeight;
            still_img.setLayoutParams(still_Params);

            // Posting queues the Glide load to run after the page has been added to the pager
            // below.
            still_img.post(new Runnable() {
                @Override
                public void run() {
                    Glide.with(mContext).load(image_url).override(i_width, mHeight).diskCacheStrategy(DiskCacheStrategy.SOURCE).placeholder(R.drawable.no_img_long_height).dontAnimate().into(still_img);
                    still_img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
            });
        }

        ((ViewPager) container).addView(myImageLayout);
        return myImageLayout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page key returned by instantiateItem is the view itself.
        return view == ((View) object);
    }

    @Override
    public int getCount() {
        // A single item gives one page and no looping.
        return data.size() != 1 ? 3000 : 1;
    }

    @Override
    public int getItemPosition(Object object) {
        // Makes the pager destroy and recreate every page on notifyDataSetChanged, so setData
        // takes effect on visible pages.
        return POSITION_NONE;
    }
}
