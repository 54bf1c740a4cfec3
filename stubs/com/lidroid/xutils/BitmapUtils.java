// Stands in for xUtils 2 (com.lidroid.xutils.BitmapUtils): loads a picture from a URL off the UI thread and shows it.
package com.lidroid.xutils;

import java.io.InputStream;
import java.net.URL;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

public class BitmapUtils {

	private final Context context;

	public BitmapUtils(Context context) {
		this.context = context.getApplicationContext();
	}

	public <T extends View> void display(final T container, final String uri) {
		if (uri == null || uri.length() == 0) {
			return;
		}
		// Each call starts a new thread and caches nothing, unlike xUtils BitmapUtils, which keeps
		// loaded bitmaps in memory and disk caches.
		new Thread() {
			@Override
			public void run() {
				try {
					InputStream in = new URL(uri).openStream();
					final Bitmap bitmap = BitmapFactory.decodeStream(in);
					in.close();
					if (bitmap == null) {
						return;
					}
					container.post(new Runnable() {
						@Override
						public void run() {
							if (container instanceof ImageView) {
								((ImageView) container).setImageBitmap(bitmap);
							} else {
								container.setBackground(new BitmapDrawable(context.getResources(), bitmap));
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
}
