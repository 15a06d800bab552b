package com.ZaldaTo.ui.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import com.ZaldaTo.common.utils.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Caches decoded drawables per URL and loads misses on a pool of at most five worker threads,
 * which end when idle, delivering results through a Handler.
 */
public class AsyncImageLoader {

	private ExecutorService mThreadPoll = null;
	private ConcurrentHashMap<String, SoftReference<Drawable>> mImageCache = new ConcurrentHashMap<String, SoftReference<Drawable>>();

	public AsyncImageLoader() {
		ThreadPoolExecutor pool = new ThreadPoolExecutor(5, 5, 60, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>());
		// Idle workers end, so a discarded loader leaves no threads behind.
		pool.allowCoreThreadTimeOut(true);
		mThreadPoll = pool;
	}

	public Drawable loadDrawable(final String imageUrl,
			final ImageCallback imageCallback) {
		// A cleared soft reference falls through to a fresh load, so a hit returns synchronously
		// and a miss returns null.
		if (mImageCache.containsKey(imageUrl)) {
			SoftReference<Drawable> softReference = mImageCache.get(imageUrl);
			Drawable drawable = softReference.get();
			if (null != drawable) {
				return drawable;
			}
		}
		// Created on the calling thread, so the callback runs on that thread's looper; calls must
		// come from a looper thread such as the UI thread.
		final Handler handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				imageCallback.imageLoaded((Drawable) msg.obj, imageUrl);
			}

		};
		mThreadPoll.execute(new Thread() {
			@Override
			public void run() {
				Drawable drawable = loadImageFromUrl(imageUrl);
				// The map is concurrent, as pool threads write it while the caller reads it; a failed
				// load caches a reference to null, which later counts as a miss.
				mImageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
				Message msg = handler.obtainMessage(0, drawable);
				handler.sendMessage(msg);
			}
		});
		return null;
	}

	/**
	 * 根据url加载图片，以网络请求的方式得到图片，或者从本地读取图片
	 * 
	 * @param url
	 * @return
	 */
	public static Drawable loadImageFromUrl(String url) {
		// Any string starting with "http", including "https", goes to the network; everything else
		// is treated as a file path.
		if (url.startsWith("http")) {
			return getImageFromNetwork(url);
		} else {
			return getImageFromNative(url);
		}
	}

	/**
	 * 通过网络请求返回数据流，并转换成图片
	 * 
	 * @param url
	 * @return
	 */
	private static Drawable getImageFromNetwork(String url) {
		InputStream inputStream = null;
		Bitmap bitmap = null;
		try {
			URL dataUrl = new URL(url);
			inputStream = (InputStream) dataUrl.getContent();
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// Decodes at half width and half height, a quarter of the pixels: 800x600 becomes
			// 400x300.
			opts.inSampleSize = 2;
			bitmap = BitmapFactory.decodeStream(inputStream, null, opts);
			if (null != bitmap) {
				return new BitmapDrawable(bitmap);
			}
		} catch (MalformedURLException e) {
			LogUtils.e(e.toString());
			return null;
		} catch (OutOfMemoryError e) {
			LogUtils.e(e.toString());
			return null;
		} catch (IOException e) {
			LogUtils.e(e.toString());
			return null;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					LogUtils.e(e.toString());
				}
			}
		}
		// Reached when decodeStream returns null for unreadable image data.
		return null;
	}

	/**
	 * 获取缩放后的本地图片
	 * 
	 * @param url
	 * @return
	 */
	private static Drawable getImageFromNative(String url) {
		Bitmap bitmap = null;
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = 2;
			bitmap = BitmapFactory.decodeFile(url, opts);
			if (bitmap == null)
				return null;
		} catch (OutOfMemoryError e) {
			LogUtils.e(e.toString());
			return null;
		}
		return new BitmapDrawable(bitmap);
	}

	public interface ImageCallback {
		void imageLoaded(Drawable imageDrawable, String url);
	}
}
