/*
 * Base for the episode tab fragments. It wires an optional swipe-to-refresh container so that a
 * pull asks the live episode screen to reload, and refreshComics stops the spinner. Which screen
 * is asked depends on _episode_list_type: 0 asks the plain episode list and 1 the tabbed one, so
 * setEpisodeListType should run before the first pull. Subclasses override refreshComics to apply
 * their data and call super last.
 */
package com.zalrivel.topviewer;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

public class EpisodeBaseFragment extends Fragment {

    protected SwipeRefreshLayout _refresh_layout;
    protected int _episode_list_type;

    protected void initRefreshLayout(View view) {
        // Layouts without a swipe_container leave _refresh_layout null, and every later use checks
        // for that.
        _refresh_layout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        if (_refresh_layout != null) {
            _refresh_layout.setColorSchemeResources(R.color.toptoon_light_red);
            _refresh_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    if (_episode_list_type == 0) {

                        EpisodeActivity activity = AppController.getInstance().getEpisodeActivity();
                        // If no matching activity is registered, nothing would answer the refresh,
                        // so the spinner is stopped here directly.
                        if (activity == null) {
                            _refresh_layout.setRefreshing(false);
                            return;
                        }
                        activity.RefreshItems();
                    } else if (1 == _episode_list_type) {
                        EpisodeTabMainActivity activity = AppController.getInstance().getEpisodeTabMainActivity();
                        if (activity == null) {
                            _refresh_layout.setRefreshing(false);
                            return;
                        }
                        activity.RefreshItems();
                    }
                }
            });
        }
    }

    public void setEpisodeListType(int episode_list_type) {
        _episode_list_type = episode_list_type;
    }
    /**
     * Ends the spinner once the new data is shown; subclasses reach it through super after filling
     * their views.
     */
    protected void refreshComics(){
        if(_refresh_layout != null) {
            _refresh_layout.setRefreshing(false);
        }
    }

    /**
     * Shows a frameless, cancelable login dialog on the host activity's fragment manager under the
     * tag "LOGIN", with the given listener set on it. The fragment must be attached, because
     * getActivity is dereferenced.
     */
    public void showLogin(BaseActivity.LoginListener listener) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        LoginDialog dlg = new LoginDialog();
        dlg.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.LoginDialog);
        dlg.setLoginListener(listener);
        dlg.setCancelable(true);
        dlg.show(fragmentManager, "LOGIN");
    }
}
