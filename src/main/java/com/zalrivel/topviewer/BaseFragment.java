/*
 * Base fragment that gives subclasses a swipe-to-refresh setup, a way to end a refresh, and a
 * progress overlay over the whole window. attachedProgressView builds the overlay once, adds it to
 * the activity's decor view, and afterwards only makes it visible again. detachedProgressView
 * hides it, and onPause calls it. Both methods also turn the main activity's toolbar clickability
 * off or on and set the _is_updating flag, which is true while an overlay is showing.
 */
package com.zalrivel.topviewer;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class BaseFragment extends Fragment {

    /**
     * Set by attachedProgressView only when the activity is usable; cleared again for a null or
     * finishing activity and on every detach.
     */
    protected boolean _is_updating = false;
    protected SwipeRefreshLayout _refresh_layout;
    /**
     * Created on the first attach and reused after that. It stays in the decor view of the
     * activity it was built with, and later calls only change its visibility.
     */
    RelativeLayout _progressLayout;

    /**
     * The layout may lack swipe_container; then _refresh_layout stays null and refreshComics skips
     * it.
     */
    protected void initRefreshLayout(View rootView, SwipeRefreshLayout.OnRefreshListener refreshListener) {
        _refresh_layout  = (SwipeRefreshLayout)rootView.findViewById(R.id.swipe_container);
        if (_refresh_layout  != null) {
            // Set Color Scheme.
            _refresh_layout.setColorSchemeResources(R.color.toptoon_light_red);
            // Set up the refreshlayout, listener.
            _refresh_layout.setOnRefreshListener(refreshListener);
        }
    }
    /**
     * Ends both the swipe spinner and the main activity's progress, and either one may be absent.
     */
    protected void refreshComics() {
        if (_refresh_layout != null) {
            // Set Refresh off.
            _refresh_layout.setRefreshing(false);
        }

        MainActivity mainActivity = AppController.getInstance().getMainActivity();
        if (mainActivity != null) {
            mainActivity.hideProgress();
        }
    }

    /**
     * id is a layout resource that must contain a TextView with id text_view, which gets text.
     * Once the overlay exists, id and text are ignored and the old overlay is shown again as it
     * was.
     */
    public void attachedProgressView(int id, String text, Activity activity){
        _is_updating = true;
        if (activity == null){
            _is_updating = false;
        }else if(activity.isFinishing()){
            _is_updating = false;
        }else{

            MainActivity main = AppController.getInstance().getMainActivity();
            if (main != null)
                main.setToolbarClicktable(false);


            if(_progressLayout != null){
                _progressLayout.setVisibility(View.VISIBLE);
            }else{
                _progressLayout = new RelativeLayout(activity);
                // The inner layout centers the inflated view, and the outer layout fills the
                // window so the overlay covers all content under it.
                RelativeLayout layout = new RelativeLayout(activity);
                RelativeLayout.LayoutParams progressParams =  new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                RelativeLayout.LayoutParams progressLayoutParams =  new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                layout.setGravity(Gravity.CENTER);
                // Inflated with no parent; its size comes from progressParams when it is added to
                // the inner layout.
                View inflateView = activity.getLayoutInflater().inflate(id, null);
                TextView msg = (TextView)inflateView.findViewById(R.id.text_view);
                msg.setText(text);
                layout.addView(inflateView, progressParams);
                _progressLayout.addView(layout, progressLayoutParams);

                // Overlay the progress view on top of the whole window.
                ViewGroup vg = (ViewGroup)activity.getWindow().getDecorView().getRootView();
                vg.addView(_progressLayout);
            }
        }

    }

    @Override
    public void onPause(){
        super.onPause();
        // Hides the overlay whenever the fragment pauses, so the toolbar becomes clickable again.
        detachedProgressView();
    }
    /**
     * Works even if no overlay was ever built: it still clears _is_updating and re-enables the
     * toolbar.
     */
    public void detachedProgressView(){
        if(_progressLayout != null){
            _progressLayout.setVisibility(View.INVISIBLE);
        }

        _is_updating = false;
        MainActivity main = AppController.getInstance().getMainActivity();
        if (main != null)
            main.setToolbarClicktable(true);

    }

}
