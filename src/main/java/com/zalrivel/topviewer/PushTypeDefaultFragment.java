/*
 * Renders one push popup item and handles its two buttons. onCreateView takes the item from the
 * fragment arguments the host activity filled in. It sets the title, description and event-button
 * text, then queues a Glide image load. The close button finishes the host activity. The event
 * button calls launchEvent, which starts the package's LaunchActivity with the item's action and
 * URL and then finishes the host.
 */
package com.zalrivel.topviewer;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zalrivel.topviewer.model.PushPopupItem;

public class PushTypeDefaultFragment extends Fragment {
    /**
     * Set only when an activity is attached during onCreateView; launchEvent reads it for the
     * package name and the Intent.
     */
    private Context _mContext;

    private PushPopupItem _item;
    /**
     * Stays null if there was no activity at creation, and then the image load below is skipped.
     */
    private RequestManager _mGlideRequestManager;

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        if(getActivity() != null) {
            Log.d("test", "getActivity set context");
            _mContext = getActivity();
            _mGlideRequestManager = Glide.with(_mContext);
        }
        // The following lines read _item's fields without a null check, so the arguments must
        // carry the item under this key.
        _item = getArguments().getParcelable("PushPopupItem");

        View view = inflater.inflate(R.layout.fragment_push_type_default, container, false);



        Button btn_close = (Button)view.findViewById(R.id.btn_close);
        Button btn_event = (Button)view.findViewById(R.id.btn_event);
        final TextView tv_title = (TextView)view.findViewById(R.id.title);
        final TextView tv_description = (TextView)view.findViewById(R.id.description);
        final ImageView event_img = (ImageView) view.findViewById(R.id.img_event);


        //버튼 명이 따로 없을때
        if(_item.btn_text == null)
        {
            // Without a button label in the item, the generic event string resource is shown.
            btn_event.setText(getString(R.string.side_menu_event));
        }
        else
        {
            btn_event.setText(_item.btn_text);

        }

        // A null title or message leaves whatever text the layout already defines.
        if(_item.title != null)
        {
            tv_title.setText(_item.title);
        }

        if(_item.message != null)
        {
            tv_description.setText(_item.message);

        }
        //이미지 로드
        event_img.post(new Runnable() {
            @Override
            public void run() {
                if (_mGlideRequestManager != null) {
                    _mGlideRequestManager.load(_item.imageUrl).placeholder(R.drawable.no_image).dontAnimate().diskCacheStrategy(DiskCacheStrategy.SOURCE).centerCrop().into(event_img);
                }
            }
        });

        // 닫기 버튼을 누르면
        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no item, the tap is only logged and the popup stays open.
                if (_item == null) {
                    Log.d("test", "item is null");

                } else {
                    getActivity().finish();

                }
            }


        });

        //이벤트 확인 버튼을 누르면
        btn_event.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_item == null) {
                    Log.d("test", "item is null");
                } else {
                    //noti acton
                    launchEvent(_item.notiAction, _item.notiUrl);
                }
            }
        });

        return view;
    }

    /**
     * Finds LaunchActivity by reflection from the runtime package name. If that class is missing,
     * it prints the stack trace and returns without starting anything or closing the popup. On
     * success it starts the activity and finishes the host, so the popup is gone once the event
     * opens.
     */
    void launchEvent(int notiAction, String notiUrl)
    {
        Intent noti_intent = null;
        if(Build.VERSION_CODES.JELLY_BEAN <= Build.VERSION.SDK_INT){
            //do nothing
        }
        String pkgName = _mContext.getPackageName();
        Class<?> mClass = null;
        try {
            mClass = Class.forName(pkgName+".LaunchActivity");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return;
        }

        noti_intent = new Intent(_mContext, mClass);

        // Action 0 brings the app's task forward with RESET_TASK_IF_NEEDED and NEW_TASK. Any other
        // value, e.g. 3, adds the launcher category and CLEAR_TOP, which drops activities above an
        // existing LaunchActivity.
        if(notiAction==0){
            noti_intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED|
                    Intent.FLAG_ACTIVITY_NEW_TASK);
        }else{
            noti_intent.addCategory(Intent.CATEGORY_LAUNCHER);
            noti_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        // LaunchActivity gets the raw action and URL under these keys and decides what to open.
        noti_intent.putExtra("notification_action", notiAction);
        noti_intent.putExtra("url", notiUrl);

        startActivity(noti_intent);
        getActivity().finish();

    }

}
