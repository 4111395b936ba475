/*
 * Keeps one preparer per viewport id and finds the next or previous cached SequenceItem that can
 * be shown. Before handing an item over, it downloads its image and QR code into Glide's cache or
 * caches its video. prepareInfo stores the callback, sets mWorking and starts a Preparer, which
 * picks candidates through getNextInfo or getPrevInfo; both move mCurIndex. onPostExecute stores
 * the result in mImageInfos, clears mWorking and reports it. reset drops only idle preparers and
 * uses the shared mReset flag to run again when a busy one finishes.
 */
package de.selnora.android.et4pagesstick.et4;

import android.content.Context;
import android.graphics.Point;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.WindowManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;

import de.selnora.android.et4pagesstick.R;
import de.selnora.android.et4pagesstick.settings.InternalSettings;
import de.selnora.android.et4pagesstick.settings.ScreenSaverCache;
import de.selnora.android.et4pagesstick.settings.ScreenSaverSettings;
import de.selnora.android.et4pagesstick.util.CustomAsyncTaskPool;
import de.selnora.android.et4pagesstick.util.ScreenSaverLayoutInfo;
import de.selnora.android.et4pagesstick.util.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ImagePreparer {

	static final String LOG_TAG = "ImagePreparer";

	private static final Object mPreparersLock = new Object();
	private static final Map<String, ImagePreparer> mPreparers = new HashMap<>();
	/**
	 * Set by reset when it meets a busy preparer. The next Preparer to finish clears it and
	 * repeats reset.
	 */
	private static boolean mReset = false;

	private IImagePreparer mCb;
	private Point mPreferredImageSize;
	private String viewportId;
	/**
	 * After getNextInfo, this points one past the returned item, wrapped to 0 at the end of the
	 * list.
	 */
	private int mCurIndex = 0;
	private boolean mWorking = false;
	private SparseArray<SequenceItem> mImageInfos = new SparseArray<>();

	public static ImagePreparer get(String viewportId) {
		synchronized (mPreparersLock) {
			ImagePreparer ret = mPreparers.get(viewportId);
			if (ret == null) {
				ret = new ImagePreparer();
				ret.viewportId = viewportId;
				mPreparers.put(viewportId, ret);
			}
			return ret;
		}
	}

	public static void reset() {
		synchronized (mPreparersLock) {
			Iterator<String> it = mPreparers.keySet().iterator();
			while (it.hasNext()) {
				ImagePreparer prep = mPreparers.get(it.next());
				if (!prep.mWorking) {
					it.remove();
				} else {
					// still working, reset again once it has finished
					mReset = true;
				}
			}
		}
	}
	public static void resetOne(String viewportId) {
		synchronized (mPreparersLock) {
			mPreparers.remove(viewportId);
		}
	}

	/**
	 * Returns without starting anything, so cb is never called, when the viewport has no cached
	 * items.
	 */
	public void prepareInfo(IImagePreparer cb, boolean prev, Context ctx, Point preferredImageSize) {
		List<SequenceItem> images = ScreenSaverCache.getSequenceItems(ctx, viewportId);
		if (images == null || images.size() == 0) {
			return;
		}
		mCb = cb;
		mWorking = true;
		mPreferredImageSize = preferredImageSize;
		new Preparer(prev, ctx).executeOnExecutor(CustomAsyncTaskPool.THREAD_POOL_EXECUTOR);
	}

	public boolean hasSomethingToShow() {
		return mImageInfos.size() > 0;
	}

	public boolean isWorking() {
		return mWorking;
	}

	public boolean canGoBack() {
		return mImageInfos.size() > 1;
	}

	/**
	 * onPostExecute stores each item under the already advanced mCurIndex, so key mCurIndex - 1 is
	 * tried first and mCurIndex second. Example: with 3 items, preparing item 2 wraps mCurIndex to
	 * 0 and stores the item under 0. Key -1 is empty, so key 0 is returned.
	 */
	public SequenceItem getCurInfo() {
		SequenceItem info = mImageInfos.get(mCurIndex - 1);
		if (info == null) {
			info = mImageInfos.get(mCurIndex);
		}
		return info;
	}

	private SequenceItem getNextInfo(Context ctx) {
		List<SequenceItem> images = ScreenSaverCache.getSequenceItems(ctx, viewportId);
		SequenceItem item;
		if (images.size() == 0) {
			item = null;
		} else {
			if (mCurIndex >= images.size()) {
				mCurIndex = 0;
			}
			item = images.get(mCurIndex);
			mCurIndex++;
			if (mCurIndex >= images.size()) {
				mCurIndex = 0;
			}
		}
		return item;
	}

	private SequenceItem getPrevInfo(Context ctx) {
		List<SequenceItem> images = ScreenSaverCache.getSequenceItems(ctx, viewportId);
		// Steps back two positions, or goes to 0 when the result is not within 1..size-1. For
		// example, mCurIndex 4 with 5 items gives 2, and mCurIndex 2 gives 0. A prepared item
		// under that key is reused without moving mCurIndex; otherwise getNextInfo takes the item
		// at the new index.
		mCurIndex = (mCurIndex - 2 < images.size() && mCurIndex - 2 > 0) ? mCurIndex - 2 : 0;
		SequenceItem info = mImageInfos.get(mCurIndex);
		if (info == null) {
			info = getNextInfo(ctx);
		}
		return info;
	}

	/**
	 * Returns true only if the item has a url, a resized image url can be built and the image
	 * downloads. When QR codes are on and a QR url exists, the QR code must download too. The
	 * get() calls block, so this must stay inside the background task.
	 */
	private boolean prepareImageItem(Context ctx, SequenceItem infoThatCanBeUsed) {
		WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		Point displaySize = new Point();
		wm.getDefaultDisplay().getRealSize(displaySize);
		// Precedence: the real display size, then a preferred size with positive width, then any
		// layout override.
		if (mPreferredImageSize != null && mPreferredImageSize.x > 0) {
			displaySize = mPreferredImageSize;
		}
		ScreenSaverSettings ssSettings = ScreenSaverSettings.get(ctx);
		Point displaySizeLayoutOverride = ScreenSaverLayoutInfo.getPreferredImageSizeForLayout(ssSettings.getImageScreenLayout(), infoThatCanBeUsed, displaySize);
		if (displaySizeLayoutOverride != null) {
			displaySize = displaySizeLayoutOverride;
		}
		int imgWidth = displaySize.x;
		int imgHeight = displaySize.y;

		int imgQrHeightWidth = (int) ctx.getResources().getDimension(R.dimen.sidebar_width);

		if (!TextUtils.isEmpty(infoThatCanBeUsed.url)) {

			String imgUrl = SequenceItem.getResizedImageUrl(ctx, infoThatCanBeUsed, imgWidth, imgHeight);

			String qrUrl = SequenceItem.getQrCodeImageUrl(ctx, InternalSettings.getViewPort(ctx, viewportId), infoThatCanBeUsed);
			if (TextUtils.isEmpty(imgUrl)) {
				infoThatCanBeUsed = null;
			}

			// try fetch the image
			if (infoThatCanBeUsed != null) {
				Utils.printDebugMessage(getClass().getSimpleName(), "Loading image: " + imgUrl);
				FutureTarget<File> fileCache = Glide.with(ctx).load(imgUrl).downloadOnly(imgWidth, imgHeight);
				try {
					fileCache.get();
				} catch (Exception ex) {
					Utils.printDebugMessage(getClass().getSimpleName(), "Error loading image", ex);
					infoThatCanBeUsed = null;
				}
			}

			// try fetch qr code
			if (infoThatCanBeUsed != null && ScreenSaverSettings.get(ctx).useQrCode() && qrUrl != null) {
				Utils.printDebugMessage(getClass().getSimpleName(), "Loading qr code: " + qrUrl);
				FutureTarget<File> fileCache = Glide.with(ctx).load(qrUrl).downloadOnly(imgQrHeightWidth, imgQrHeightWidth);
				try {
					fileCache.get();
				} catch (Exception ex) {
					Utils.printDebugMessage(getClass().getSimpleName(), "Error loading qr code", ex);
					infoThatCanBeUsed = null;
				}
			}
		} else {
			return false;
		}

		return infoThatCanBeUsed != null;
	}

	private class Preparer extends AsyncTask<Void, Void, SequenceItem> {

		private boolean prev;
		private Context ctx;

		Preparer(boolean prev, Context ctx) {
			this.prev = prev;
			this.ctx = ctx;
		}

		@Override
		protected SequenceItem doInBackground(Void... params) {
			SequenceItem infoThatCanBeUsed;
			int imagesTried = 0;
			// Counted once, so the loop stops after trying as many candidates as the list had at
			// the start. Example: with 3 items where the first two fail, the third is returned. If
			// all three fail, null comes back after three tries.
			final int sourceImageCount = ScreenSaverCache.getSequenceItems(ctx, viewportId).size();
			while (!isCancelled()) {
				if (prev) {
					infoThatCanBeUsed = getPrevInfo(ctx);
				} else {
					infoThatCanBeUsed = getNextInfo(ctx);
				}
				// The items were cleared since prepareInfo: nothing left to prepare.
				if (infoThatCanBeUsed == null) {
					return null;
				}
				if (SequenceItem.TYPE_IMAGE.equals(infoThatCanBeUsed.type)) {
					if (!prepareImageItem(ctx, infoThatCanBeUsed)) {
						infoThatCanBeUsed = null;
					}
				} else if (SequenceItem.TYPE_VIDEO.equals(infoThatCanBeUsed.type)) {
					// Videos are cached only if the item's cache option is on, which it is by
					// default. Items of other types pass through unprepared.
					if (infoThatCanBeUsed.getOptionBool(SequenceItem.O_CACHE_VIDEO, true)) {
						boolean ok = VideoCache.ensureCached(infoThatCanBeUsed);
						if (!ok) {
							infoThatCanBeUsed = null;
						}
					}
				}
				imagesTried++;
				if (infoThatCanBeUsed == null) {
					Log.w(LOG_TAG, "Failure preparing - next ");
				}
				if (infoThatCanBeUsed != null || imagesTried >= sourceImageCount) {
					Log.d(LOG_TAG, infoThatCanBeUsed != null ? "Success preparing" : "Failure preparing");
					return infoThatCanBeUsed;
				}
			}
			Utils.printDebugMessage(getClass().getSimpleName(), "Cancel");
			return null;
		}

		@Override
		public void onPostExecute(SequenceItem info) {
			// Runs on the main thread. The callback also gets null when nothing could be prepared.
			mWorking = false;
			if (info != null) {
				mImageInfos.put(mCurIndex, info);
			}
			if (mCb != null) {
				mCb.onImagePrepared(info);
			}
			if (mReset) {
				mReset = false;
				ImagePreparer.reset();
			}
		}

	}

	public interface IImagePreparer {
		void onImagePrepared(SequenceItem info);
	}

}
