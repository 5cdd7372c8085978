/*
 * Shows one theme chosen by the position in the "theme_list_pos" intent extra, looked up in
 * AppController. The title, description and a thumbnail loaded through the Volley ImageLoader fill
 * the header, and the theme's child comics fill a two-column grid. Tapping a grid cell opens that
 * comic's episode list through showEpisodeListProc, and the toolbar back button finishes the
 * activity.
 */
package com.zalrivel.topviewer;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.zalrivel.topviewer.adapter.ThemeRecyclerAdapter;
import com.zalrivel.topviewer.model.ComicItem;
import com.zalrivel.topviewer.model.ThemeItem;
import com.zalrivel.topviewer.util.RecyclerItemClickListner;
import com.zalrivel.topviewer.util.RoundedImageView;

public class ThemeListActivity extends BaseActivity {

    private TextView                    _title;
    private TextView                    _desc;
    private RoundedImageView            _thumbnail;

    private RecyclerView                _recycler_view;
    private ThemeRecyclerAdapter        _recycler_adapter;

    /**
     * Taken from AppController when the activity object is constructed, before onCreate runs.
     */
    private ImageLoader                 _imageLoader = AppController.getInstance().getImageLoader();
    private View                        _header_view;

    /**
     * Stays 0 when the intent carries no "theme_list_pos" extra.
     */
    private int                         _sel_pos = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme);

        _sel_pos = getIntent().getIntExtra("theme_list_pos", 0);

        initCtrl();
    }

    private void initCtrl() {

        _title = (TextView)findViewById(R.id.theme_title);
        _desc  = (TextView)findViewById(R.id.theme_desc);

        _recycler_view = (RecyclerView) findViewById(R.id.theme_list);
        _thumbnail = (RoundedImageView)findViewById(R.id.theme_thumbnail);

        ThemeItem item = AppController.getInstance().getSelThemeItems( _sel_pos );
        ImageView toolbarBack = (ImageView) findViewById(R.id.toolbar_back_button);
        // The back listener is set before the null check, so the screen can still be closed when
        // no theme is found.
        toolbarBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // With no theme, the text views and thumbnail stay as in the layout and the recycler gets
        // no adapter.
        if( item == null ) {
            return;
        }

        _title.setText(item.getTitle());
        _desc.setText(item.getDescription());

        _imageLoader.get(item.getUrl_path(), new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // Volley can answer first with isImmediate true and a null bitmap while loading;
                // that case shows the no_image placeholder until the real bitmap arrives.
                if (response != null) {
                    Bitmap recvBitmap = response.getBitmap();
                    if (recvBitmap != null) {
                        _thumbnail.setImageBitmap(recvBitmap);
                    } else {
                        _thumbnail.setImageResource(R.drawable.no_image);
                    }
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                _thumbnail.setImageResource(R.drawable.no_image);
            }
        });

        _recycler_adapter = new ThemeRecyclerAdapter(this, item.getChildItems(), R.layout.grid_item_comic);
        _recycler_adapter.setType(ThemeRecyclerAdapter.TYPE_GRID);
        // Two spans per row, so the comics are laid out two per line.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        _recycler_view.setLayoutManager(layoutManager);
        _recycler_view.addOnItemTouchListener(new RecyclerItemClickListner(this, new RecyclerItemClickListner.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // This item is the grid's comic at the tapped cell and shadows the theme item of
                // the outer method.
                ComicItem item = _recycler_adapter.getItem(position);
                if (item != null) {
                    showEpisodeListProc(0, item.getComic_id());
                }
            }
        }));
        _recycler_view.setAdapter(_recycler_adapter);
    }
}
