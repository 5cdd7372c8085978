/*
 * Supplies drawer menu rows from DrawerItem objects, inflating the layout id passed in and caching
 * its three widgets in a holder kept in the row's tag. Each row shows an icon, a title tinted by a
 * color resource, and an optional count badge. getItemFromType lets callers find a menu entry by
 * its type value.
 */
package com.zalrivel.topviewer.adapter;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrivel.topviewer.Globals;
import com.zalrivel.topviewer.R;
import com.zalrivel.topviewer.model.DrawerItem;

import java.util.ArrayList;

public class DrawerListAdapter extends BaseAdapter {
    private Activity _activity;
    private int _res_id;
    private ArrayList<DrawerItem> _items = new ArrayList<DrawerItem>();

    public DrawerListAdapter(Activity activity, int res_id, ArrayList<DrawerItem> items){
        _activity = activity;
        _res_id = res_id;
        // The caller's list is kept by reference, not copied, so changes to it show in the drawer
        // after the next notify; a null list leaves the initial empty list.
        if(null != items){
        	_items = items;
           }
       }

    /**
     * Linear scan returning the first entry whose menu type matches, or null when none does; with
     * duplicate types the earlier entry wins.
     */
    public DrawerItem getItemFromType(int type){
    	DrawerItem item = null;
    	for(DrawerItem draweritem : _items){
    		int item_type = draweritem.getMenu_type();
    		if(type == item_type){
    			item = draweritem;
    			break;
    		}
    	}
    	return item;
    }
    
    @Override
       public int getCount(){
           return _items.size();
       }

    @Override
        	public Object getItem(int position){
        		return _items.get(position);
        	}

    @Override
       public long getItemId(int position){
           // The position serves as the row id.
           return position;
       }

       @Override
      public View getView(int position, View convertView, ViewGroup parent) {
           View rowView = convertView;

        DrawerItemContainer container;

          // Only new rows are inflated and have their widget lookups cached; recycled rows reuse
          // the holder in their tag.
          if(rowView == null){
              try {
                  LayoutInflater inflater = _activity.getLayoutInflater();
                  rowView = inflater.inflate(_res_id, null, true);
              } catch (Exception e) {
                 Log.d("SW", e.getLocalizedMessage());
                  // An inflation failure is logged and null is returned instead of a row.
                  return null;
              }

             container = new DrawerItemContainer();
              container.title_img = (ImageView) rowView.findViewById(R.id.img_title);
              container.title = (TextView) rowView.findViewById(R.id.text_title);
              container.tag_count = (TextView) rowView.findViewById(R.id.tag_count);

              rowView.setTag(container);
          } else {
              container = (DrawerItemContainer) rowView.getTag();
          }

        DrawerItem item = _items.get(position);

        container.title_img.setImageResource(item.getTitle_img_id());
        container.title.setText(item.getTitle());

        // getTitle_color_id holds a color resource id, which ContextCompat resolves to an actual
        // color value.
        container.title.setTextColor(ContextCompat.getColor(_activity, item.getTitle_color_id()));

        // The badge appears only when the item uses a count and that count exceeds
        // Globals.DATA_COUNT_NONE; every other case hides it, which also clears a recycled row's
        // badge.
        if(item.isTag_cnt_used()){
              if(Globals.DATA_COUNT_NONE < item.getTag_cnt()){
            	  container.tag_count.setVisibility(View.VISIBLE);
            	  container.tag_count.setText(item.getTag_cnt() + "");
              } else {
            	  container.tag_count.setVisibility(View.GONE);
              }
    	  } else {
    		  container.tag_count.setVisibility(View.GONE);
    	  }

          return rowView;
      }

      private class DrawerItemContainer {
          ImageView title_img;
          TextView title;
          TextView tag_count;
      }
}
