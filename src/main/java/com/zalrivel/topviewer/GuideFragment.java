/*
 * Fragment that shows one guide image. setImageResourceId stores a drawable id, which onCreateView
 * applies to the inflated ResizableImageView. An id set after the view exists appears only at the
 * next onCreateView. clearImage removes the displayed bitmap.
 */
package com.zalrivel.topviewer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalrivel.topviewer.util.ResizableImageView;

public class GuideFragment extends Fragment {
	private ResizableImageView _guide_image;
	
	private int _guide_res_id;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_guide, container, false);
		
		_guide_image = (ResizableImageView) rootView.findViewById(R.id.guide_image);
		
		// An id of 0, the field's default, means none was set, so the view is left empty.
		if(_guide_image != null && _guide_res_id != 0){
			_guide_image.setImageResource(_guide_res_id);
		}

		return rootView;							
	}
	
	public void setImageResourceId(int res_id){
		_guide_res_id = res_id;
	}
	
	public void clearImage(){
		if(_guide_image != null)
			_guide_image.setImageBitmap(null);
	}
}
