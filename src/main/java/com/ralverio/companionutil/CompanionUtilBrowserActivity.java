package com.ralverio.companionutil;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Shows the sign-in screen with a rotating loading image.
 */
public class CompanionUtilBrowserActivity extends com.draratro.snei.np.android.sso.client.a {

	/**
	 * Static handler with only a weak reference, so a queued frame does not keep a finished
	 * activity reachable.
	 */
	private final BrowserHandler handler = new BrowserHandler(this);
	private float rotationAngle = 0;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final int id = getLayoutId("companionutil_layout_activity_signin");
		setContentView(id);
	}

	@Override
	protected void onStop() {
		super.onStop();
		handler.removeMessages(1);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Clears any pending frame first, so repeated starts never run two animation loops at
		// double speed.
		handler.removeMessages(1);
		handler.sendMessageDelayed(handler.obtainMessage(1), 40L);
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// rotationAngle survives the reload, so the spinner resumes at the same angle on the new
		// view.
		reloadLayout();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	protected boolean a() {
		return false;
	}

	private void reloadLayout() {
		final int id = getLayoutId("companionutil_layout_activity_signin");
		setContentView(id);
	}

	/**
	 *
	 * Callback method to handle the click of Cancel button.
	 *
	 * @param view Cancel button's view.
	 */
	public void onButtonCancelClick(final View view) {
		finish();
	}

	/**
	 *
	 * Rotates the loading image.
	 *
	 */
	private void rotateLoadingImage() {
		final ImageView imageView = (ImageView) findViewById(getViewId("com_ralverio_companionutil_id_phone_loading_image_view"));
		if (imageView != null) {
			final Bitmap bitmapImage = BitmapFactory.decodeResource(getResources(), getDrawableId("companionutil_drawable_phone_loading"));

			final int imageWidth = bitmapImage.getWidth();
			final int imageHeight = bitmapImage.getHeight();
			final float viewWidth = imageView.getWidth();
			final float viewHeight = imageView.getHeight();

			final Matrix imageMatrix = new Matrix();
			// Rotates about the bitmap centre, then stretches to the view size. For example, a
			// 100x100 bitmap in a 200x150 view scales by 2.0 and 1.5.
			imageMatrix.postRotate(rotationAngle, imageWidth / 2f, imageHeight / 2f);
			imageMatrix.postScale(viewWidth / imageWidth, viewHeight / imageHeight);
			// 12 degrees every 40 ms gives one full turn per 30 frames, about 1.2 s.
			rotationAngle += 12;

			imageView.setScaleType(ImageView.ScaleType.MATRIX);
			imageView.setImageMatrix(imageMatrix);
		}

		// Re-posts even when the view is absent, so the loop keeps running until onStop or
		// finishing stops it.
		handler.removeMessages(1);
		handler.sendMessageDelayed(handler.obtainMessage(1), 40L);
	}

	/**
	 * Helper method for getting drawable from defined resource based on
	 * drawable name.
	 *
	 * @param name Name of drawable.
	 * @return Drawable id in integer.
	 */
	private int getDrawableId(final String name) {
		return ResourceLocator.resolve(this, "drawable", name);
	}

	/**
	 * Helper method for getting view from defined resource based on
	 * view name.
	 *
	 * @param name Name of view.
	 * @return View id in integer.
	 */
	private int getViewId(final String name) {
		return ResourceLocator.resolve(this, "id", name);
	}

	/**
	 * Helper method for getting layout from defined resource based on
	 * layout name.
	 *
	 * @param name Name of layout.
	 * @return Layout id in integer.
	 */
	private int getLayoutId(final String name) {
		return ResourceLocator.resolve(this, "layout", name);
	}

	@Override
	public void finish() {
		super.finish();
		// Called after super.finish to suppress the exit animation.
		overridePendingTransition(0, 0);
	}

	private static class BrowserHandler extends Handler {

		private final WeakReference<CompanionUtilBrowserActivity> activityRef;

		private BrowserHandler(final CompanionUtilBrowserActivity activity) {
			activityRef = new WeakReference<CompanionUtilBrowserActivity>(activity);
		}

		@Override
		public void handleMessage(final Message msg) {
			final CompanionUtilBrowserActivity activity = activityRef.get();
			if (activity != null && !activity.isFinishing()) {
				switch (msg.what) {
				case 1:
					activity.rotateLoadingImage();
					break;
				default:
					break;
				}
			}
		}
	}
}
