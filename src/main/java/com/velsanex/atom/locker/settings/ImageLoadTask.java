/*
 * Loads a background bitmap by path through the provider accessor on a worker thread, then sets it
 * on an image view back on the UI thread. The first execute argument must be the path string.
 */
package com.velsanex.atom.locker.settings;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.velsanex.atom.locker.ProviderSettingAccessor;

import java.lang.ref.WeakReference;

public class ImageLoadTask extends AsyncTask {
		/**
		 * The view is held weakly so that a pending load does not keep the view and its screen
		 * from being collected.
		 */
		private final WeakReference imageViewRef;
		private ProviderSettingAccessor imageSource;
		
		public ImageLoadTask(ImageView imageView, ProviderSettingAccessor imageSource) {
			imageViewRef = new WeakReference(imageView);
			this.imageSource = imageSource;
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			return loadBitmap((String)params[0]);	
		}

		protected Bitmap loadBitmap(String... path) {
			return imageSource == null ? null : imageSource.loadBackground(path[0]);
		}
		
		@Override
		protected void onPostExecute(Object bitmap) {
			showBitmap((Bitmap)bitmap);
		}

		protected void showBitmap(Bitmap bitmap) {
			// The view is left untouched when the task was cancelled, the accessor was null, no
			// bitmap came back, or the view is gone.
			if (isCancelled()) {
				bitmap = null;
			}

			if (imageViewRef != null) {
				ImageView iv = (ImageView)imageViewRef.get();
				if (iv != null && bitmap != null) {
					iv.setImageBitmap(bitmap);
				}
			}
		}
}
