/*
 * Downloads an image from a URL and decodes it into a Bitmap with memory-saving decode options,
 * returning null when the availability check, the download or the decode yields no image.
 */
package com.veldelor.uri;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.veldelor.utils.URLAvailability;

import java.io.InputStream;
import java.net.URL;

/**
 * 将URL转换成Bitmap
 *
 */
public class ChangeBitmapUtil {

    /**
     * 将URL转换成Bitmap，失败时返回null
     */
	public static Bitmap getBitmap(String url) {
        Bitmap bitmap = null;
        // Nothing is fetched unless URLAvailability.isConnect accepts the URL; otherwise the
        // method returns null at once.
        if (URLAvailability.isConnect(url)) {
            try {
                //取得最大的内存
                int memories=(int)(Runtime.getRuntime().maxMemory()/1024);
                // 打印日志
                Log.d("TAG123","Max memory is " + memories + "KB");
                //设置配置文件
                BitmapFactory.Options opt = new BitmapFactory.Options();
                // RGB_565 takes 2 bytes per pixel against 4 for ARGB_8888, so a 1000x1000 image
                // needs about 2 MB instead of 4 MB, at the cost of the alpha channel.
                opt.inPreferredConfig = Bitmap.Config.RGB_565;// 默认是Bitmap.Config.ARGB_8888
                // 下面两个字段需要组合使用
                opt.inPurgeable = true;
                opt.inInputShareable = true;
                opt.inDither = false;// 不进行图片抖动处理
                opt.inPurgeable = true;//同时设置才会有效
                opt.inTempStorage = new byte[16 * 1024];//设置16k的临时储存
                URL aURL = new URL(url);
                InputStream is = aURL.openStream();
                // decodeStream returns null when the data cannot be decoded, and that null goes
                // straight back to the caller.
                bitmap = BitmapFactory.decodeStream(is, null, opt);
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
                int memories=(int)(Runtime.getRuntime().maxMemory()/1024);
                // 打印日志
                Log.d("TAG123","Max memory is 123 Exception" + memories + "KB");
            }catch(OutOfMemoryError e){
                // OutOfMemoryError is an Error, not an Exception, so it needs its own catch; the
                // bitmap stays null.
                e.printStackTrace();
                int memories=(int)(Runtime.getRuntime().maxMemory()/1024);
                // 打印日志
                Log.d("TAG123","Max memory is 123 OutOfMemoryError" + memories + "KB");
            }
        }
        return bitmap;
    }

}
