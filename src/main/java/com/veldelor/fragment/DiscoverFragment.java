/*
 * Shows a three-tab discovery screen whose buttons swap the page shown in the
 * discover_fragment_content container. onCreateView inflates the layout, has ViewUtils fill the
 * annotated button fields, then creates the video page and displays it at once. onClick, bound to
 * all three buttons through @OnClick, resets the buttons to the normal look, highlights the
 * pressed one and passes the matching page to changeTabFragment, which replaces the container's
 * contents in a transaction. The information page is built on first use and reused after that; the
 * third button only shows a toast.
 */
package com.veldelor.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.veldelor.yiquatutor.R;

/**
 * 项目名称：YiQu---Tutor
 * 类描述：发现页面  里面包含有 名师视频  咨询  学霸题库
 */
public class DiscoverFragment extends Fragment implements View.OnClickListener{

    /*内部变量*/
    /*布局中的组件*/
    @ViewInject(value=R.id.discover_fragment_tab_video_btn)
    private Button videoBtn;			//名师视频按钮
    @ViewInject(value=R.id.discover_fragment_tab_consulting_btn)
    private Button consultingBtn;		//咨询按钮
    @ViewInject(value=R.id.discover_fragment_tab_question_bank_btn)
    private Button questionBank;		//题库按钮 

    /*Fragment对象*/
    private StudyVideoFragment studyVideo;	//名师视频Fragment
    private InformationFragment information;//资讯Fragment

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.discover_fragment_layout, null);
        // Must run before any button field is used; until then the three button fields are null
        // and resetTabBtn would throw.
        ViewUtils.inject(this,view);
        studyVideo = new StudyVideoFragment();
        // Shows the video page at once, so the content container has a page on first display.
        changeTabFragment(studyVideo);
        return view;
    }

    /**
     * 类描述：重新设置tab按钮设置为正常状态
     * 返回：void
     */
    public void resetTabBtn(){
        // Puts all three buttons back to the normal look so only the one onClick highlights next
        // appears selected.
        videoBtn.setBackgroundResource(R.drawable.me_fragment_tab_btn_bg_0);
        videoBtn.setTextColor(Color.BLACK);
        consultingBtn.setBackgroundResource(R.drawable.me_fragment_tab_btn_bg_0);
        consultingBtn.setTextColor(Color.BLACK);
        questionBank.setBackgroundResource(R.drawable.me_fragment_tab_btn_bg_0);
        questionBank.setTextColor(Color.BLACK);
    }

    /**
     * 类描述：改变Fragment
     * */
    public void changeTabFragment(Fragment fragment){
        // Goes through the hosting activity, so getActivity() must be non-null when this is
        // called.
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // replace removes whatever page the container held, so only one tab page sits there at a
        // time.
        ft.replace(R.id.discover_fragment_content, fragment);
        ft.commit();
    }


    @OnClick({R.id.discover_fragment_tab_video_btn,R.id.discover_fragment_tab_consulting_btn,R.id.discover_fragment_tab_question_bank_btn})
    @Override
    public void onClick(View v) {
        switch(v.getId()){
        case R.id.discover_fragment_tab_video_btn:
            resetTabBtn();
            videoBtn.setBackgroundResource(R.drawable.me_fragment_tab_btn_bg_1);
            videoBtn.setTextColor(Color.WHITE);
            // Reuses the instance made in onCreateView rather than building a new one.
            changeTabFragment(studyVideo);
            break;
        case R.id.discover_fragment_tab_consulting_btn:
            resetTabBtn();
            consultingBtn.setBackgroundResource(R.drawable.me_fragment_tab_btn_bg_1);
            consultingBtn.setTextColor(Color.WHITE);
            // Built only on the first press of this tab; later presses reuse the same instance.
            if(information == null){
                information = new InformationFragment();
            }
            changeTabFragment(information);  
            break;
        case R.id.discover_fragment_tab_question_bank_btn:
            // No reset, highlight or page change here, so the current tab stays shown.
            Toast.makeText(getActivity(), "正在开发中" , Toast.LENGTH_SHORT).show();
            break;
        }

    }
}
