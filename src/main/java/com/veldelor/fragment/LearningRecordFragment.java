/*
 * Implements a shake screen. A shake plays a sound and animates two image panels; two seconds
 * later a second sound plays and ShakeAShakeListview opens. Both sounds are loaded from assets on
 * a background thread into a SoundPool, and soundPoolMap holds their sample ids under keys 0 and
 * 1. The shake callback stops the listener, and onResume starts it again. onDestroy closes the
 * asset files and releases the sounds, vibration and listener.
 */
package com.veldelor.fragment;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.veldelor.activity.ShakeAShakeListview;
import com.veldelor.listener.ShakeListener;
import com.veldelor.yiquatutor.R;

import java.io.IOException;
import java.util.HashMap;

/**
 * 摇一摇页面
 */
public class LearningRecordFragment extends Fragment {

	// 震动
	private Vibrator mVibrator;
	// 管理声音 asset文件资源
	private SoundPool sndPool;
	/**
	 * Kept as fields so that onDestroy can close them after the SoundPool has loaded from them.
	 */
	private AssetFileDescriptor assetFileDescriptor;
	private AssetFileDescriptor assetFile;
	/**
	 * Created in onCreateView together with its callback; onResume creates one only if this is
	 * still null, and starts it.
	 */
	private ShakeListener mShakeListener = null;

	@ViewInject(R.id.shakeImgUp)
	private RelativeLayout mImgUp;
	@ViewInject(R.id.shakeImgDown)
	private RelativeLayout mImgDn;
	@ViewInject(R.id.shake_a_shake_back_btn)
	private ImageButton imgBtnShakeAShakeBack;
	// 存储在sndPool的声音
	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, Integer> soundPoolMap = new HashMap<Integer, Integer>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// 设置布局
		View view = inflater.inflate(R.layout.shake_a_shake, null);
		ViewUtils.inject(this, view);

		// 获取服务，即震动的获取，对象
		Application application = getActivity().getApplication();
		mVibrator = (Vibrator) application
				.getSystemService(Context.VIBRATOR_SERVICE);
		// 加载需要震动的声音
		loadSound();

		mShakeListener = new ShakeListener(getActivity());
		mShakeListener.setOnShakeListener(new ShakeListener.OnShakeListener() {
			public void onShake() {
				// 上下的动画，序列动画，持续两秒
				startAnim();
				// 停止摇一摇监听
				mShakeListener.stop();
				try {
					// Until the loader thread has stored key 0, get returns null and unboxing it
					// throws; the catch lets the delayed navigation still be scheduled. A rate of
					// 1.2 plays the shake sound slightly faster.
					sndPool.play(soundPoolMap.get(0), 1, 1, 0, 0, 1.2f);
				} catch (Exception e) {

					e.printStackTrace();
				}
				// 间隔两秒后在跳转到下一个
				new Handler().postDelayed(new Runnable() {

					@SuppressLint("ShowToast")
					public void run() {
						// Two seconds matches the animation length; the activity check skips the
						// second sound and navigation if the fragment has been detached in the
						// meantime.
						try {
							// 声音
							if (getActivity() != null) {

								sndPool.play(soundPoolMap.get(1), 1, 1, 0, 0,
										1.0f);

								// 跳转
								startActivity(new Intent(getActivity(),
										ShakeAShakeListview.class));
								// 停止震动
								mVibrator.cancel();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, 2000);
			}
		});

		return view;
	}

	/**
	 * 加载需要震动的声音
	 */
	private void loadSound() {
		// 需要发出的声音
		sndPool = new SoundPool(2, AudioManager.STREAM_SYSTEM, 5);

		// The pool above allows two simultaneous streams; assets are read off the main thread, and
		// nothing is loaded if the fragment is already detached.
		new Thread() {
			public void run() {
				try {
					if (getActivity() != null) {
						assetFileDescriptor = getActivity().getAssets().openFd(
								"sound/shake_sound_male.mp3");
						assetFile = getActivity().getAssets().openFd(
								"sound/shake_match.mp3");
						// 加载asset声音文件，从0开始编号
						soundPoolMap
								.put(0, sndPool.load(assetFileDescriptor, 1));
						soundPoolMap.put(1, sndPool.load(assetFile, 1));
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * 动画
	 */
	public void startAnim() {
		// In each set, the first translation shifts the panel by half its own height from 0 to
		// 1000 ms. The second, offset by 1000 ms, is given the opposite half height for the next
		// second. The whole animation therefore lasts two seconds, matching the delayed
		// navigation; the upper panel's first shift is upward and the lower panel's is downward.
		AnimationSet animup = new AnimationSet(true);
		TranslateAnimation mytranslateanimup0 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -0.5f);
		mytranslateanimup0.setDuration(1000);
		TranslateAnimation mytranslateanimup1 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		mytranslateanimup1.setDuration(1000);
		mytranslateanimup1.setStartOffset(1000);
		animup.addAnimation(mytranslateanimup0);
		animup.addAnimation(mytranslateanimup1);
		mImgUp.startAnimation(animup);

		AnimationSet animdn = new AnimationSet(true);
		TranslateAnimation mytranslateanimdn0 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		mytranslateanimdn0.setDuration(1000);
		TranslateAnimation mytranslateanimdn1 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -0.5f);
		mytranslateanimdn1.setDuration(1000);
		mytranslateanimdn1.setStartOffset(1000);
		animdn.addAnimation(mytranslateanimdn0);
		animdn.addAnimation(mytranslateanimdn1);
		mImgDn.startAnimation(animdn);
	}

	/**
	 * 设置震动
	 */
	public void startVibrato() {
		// 震动节奏，不重复
		mVibrator.vibrate(new long[] { 500, 200, 500, 200 }, -1);
	}

	/**
	 * onResume Fragment显示的时候重新开启摇一摇监听
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Starts shake detection each time the fragment is shown, since the shake callback stops
		// it.
		if (getActivity() != null) {
			if (mShakeListener == null) {
				mShakeListener = new ShakeListener(getActivity());
			}
			mShakeListener.start();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes the descriptors opened by loadSound before releasing the rest of the shake flow's
		// resources; the SoundPool cannot play after release.
		try {
			// 关闭文件
			assetFileDescriptor.close();
			assetFile.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// 取消震动
		if (mVibrator != null) {
			mVibrator.cancel();
		}
		// 释放声音资源
		sndPool.release();
		if (soundPoolMap != null) {
			soundPoolMap.clear();
		}
		// 停止摇一摇监听
		if (mShakeListener != null) {
			mShakeListener.stop();
		}
	}

	private class ShakeOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			v.getId();
		}
	}
}
