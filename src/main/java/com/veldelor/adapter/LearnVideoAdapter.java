/*
 * Lists videos with name, creation date, thumbnail and a watch button, and routes the button to
 * whichever owner built the adapter. The first constructor keeps a LearnVideoActivity and leaves
 * context and studyVideo null. The second keeps an Activity plus a StudyVideoFragment and leaves
 * activity null. getView and the click handler both test activity for null to choose the inflation
 * context and the downLoadVideo target. Rows are reused through a LearnVideoList holder in the
 * tag.
 */
package com.veldelor.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.veldelor.activity.LearnVideoActivity;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.bean.VideoInfoBean;
import com.veldelor.fragment.StudyVideoFragment;
import com.veldelor.xutils.BitmapHelp;
import com.veldelor.yiquatutor.R;

import java.util.List;

public class LearnVideoAdapter extends BaseAdapter {

    private List<VideoInfoBean> videoInfoBeans;
    private Activity context;
    private BitmapUtils bitmapUtils;
    /**
     * Non-null only after the first constructor. Its null check is what switches between the two
     * modes.
     */
    private LearnVideoActivity activity;
    private UserInfoApplication application;
    private StudyVideoFragment studyVideo;


    public LearnVideoAdapter(LearnVideoActivity activity, List<VideoInfoBean> videoInfoBeans) {
        this.activity = activity;
        this.application = (UserInfoApplication) activity.getApplicationContext();
        this.videoInfoBeans = videoInfoBeans;
        this.bitmapUtils = BitmapHelp.getBitmapUtils(activity);
    }

    /**
     * Leaves activity null, so every later check takes the context/studyVideo path.
     */
    public LearnVideoAdapter(Activity context, StudyVideoFragment studyVideo, List<VideoInfoBean> videoInfoBeans) {
        this.studyVideo = studyVideo;
        this.context = context;
        this.application = (UserInfoApplication) context.getApplicationContext();
        this.videoInfoBeans = videoInfoBeans;
        this.bitmapUtils = BitmapHelp.getBitmapUtils(context);
    }

    @Override
    public int getCount() {

        return videoInfoBeans.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int point, View convertView, ViewGroup parent) {

        LearnVideoList list = null;

        if (convertView == null) {
            list = new LearnVideoList();
            // Uses whichever of the two owners was given, because the other one is null.
            if (activity == null) {
                convertView = LinearLayout.inflate(context, R.layout.learning_video_item, null);
            } else {
                convertView = LinearLayout.inflate(activity, R.layout.learning_video_item, null);
            }
            list.tvVideoName = (TextView) convertView.findViewById(R.id.video_name_tv);
            list.tvVideoCreateDate = (TextView) convertView.findViewById(R.id.video_details_tv);
            // Kept as a plain View, since BitmapUtils.display takes any View.
            list.ibVideoIcon = convertView.findViewById(R.id.video_lcon_ib);
            list.btnLookVideo = (Button) convertView.findViewById(R.id.look_video);
            convertView.setTag(list);
        } else {
            list = (LearnVideoList) convertView.getTag();
        }

        list.tvVideoName.setText(videoInfoBeans.get(point).getVideoName());
        list.tvVideoCreateDate.setText(videoInfoBeans.get(point).getVideoCreateDate());
        // Runs on every bind, including recycled rows, so the thumbnail follows the current
        // position.
        bitmapUtils.display(list.ibVideoIcon, videoInfoBeans.get(point).getVideoImgUrl());
        // A new listener replaces the old one on each bind, so a recycled button captures the
        // current point.
        list.btnLookVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity == null) {
                    // The fragment path passes the stored context, while the activity path passes
                    // the activity itself. In both cases the URL is read at click time.
                    studyVideo.downLoadVideo(context, videoInfoBeans.get(point).getVideoUrl());
                } else {
                    activity.downLoadVideo(activity, videoInfoBeans.get(point).getVideoUrl());
                }
            }
        });


        return convertView;
    }

    /**
     * Holds one row's views between binds. It is stored in the row's tag and read back when the
     * row is recycled.
     */
    class LearnVideoList {
        TextView tvVideoName;
        TextView tvVideoCreateDate;
        View ibVideoIcon;
        Button btnLookVideo;
    }

}
