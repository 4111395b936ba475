/*
 * Runs a slideshow of image, web and video items for one viewport inside a ViewFlipper, keeping
 * two child fragments per item type so the next item loads into the hidden one while the other is
 * on screen. ImagePreparer delivers each prepared SequenceItem to mPrepareCallback, which loads it
 * into the free fragment and records it as mNextFragmentToShow. mImageChanger, a runnable on
 * mHandler, flips to that fragment and reschedules itself, and the end of each flip asks
 * ImagePreparer for the following item. A second runnable fetches ticker text through
 * TickerProvider, and updateUI shows or hides a marquee for it. Buttons and screen taps lead to
 * showNext, showPrev and showInfo, and the host activity, when it implements IScreenViewFragment,
 * receives detail and exit requests.
 */
package de.selnora.android.et4pagesstick.fragment;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import de.selnora.android.et4pagesstick.AppContext;
import de.selnora.android.et4pagesstick.R;
import de.selnora.android.et4pagesstick.et4.ImagePreparer;
import de.selnora.android.et4pagesstick.et4.ImageProvider;
import de.selnora.android.et4pagesstick.et4.SequenceItem;
import de.selnora.android.et4pagesstick.et4.TickerProvider;
import de.selnora.android.et4pagesstick.settings.InternalSettings;
import de.selnora.android.et4pagesstick.settings.ScreenSaverCache;
import de.selnora.android.et4pagesstick.settings.ScreenSaverSettings;
import de.selnora.android.et4pagesstick.settings.TickerStyleSettings;
import de.selnora.android.et4pagesstick.settings.ViewportSettings;
import de.selnora.android.et4pagesstick.util.CustomAsyncTaskPool;
import de.selnora.android.et4pagesstick.util.ScreenSaverLayoutInfo;
import de.selnora.android.et4pagesstick.util.Utils;

import java.util.List;

/**
 * Implements ISlideshowHost so the child slideshow fragments, given this instance through
 * setParent, can cancel the automatic switch, ask for the next item and query the fragment on
 * screen.
 */
public class ScreenViewFragment extends Fragment
		implements SlideshowAbstractFragment.ISlideshowHost {

	public static final String LOG_TAG = "ScreenViewFragment";
	/**
	 * Argument key for the viewport id; without arguments viewportId keeps "unset".
	 */
	public static final String KEY_VIEWPORT = "viewport";

	/**
	 * The value "screensaver" selects full-display image sizing and lets the slideshow ask the
	 * host to leave when nothing is left to show.
	 */
	private String viewportId = "unset";
	/**
	 * Every timer in this fragment posts here: image changer, ticker, touch-me hide and the
	 * delayed ticker focus.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Set in onAttach and cleared in onDetach; callbacks that can arrive after detaching check it
	 * before touching views or the context.
	 */
	private boolean mIsAttached;

	private View mHolderViewFirst;
	private View mHolderViewSecond;
	private SlideshowImageFragment mFragmentView1;
	private SlideshowImageFragment mFragmentView2;
	private SlideshowAbstractFragment mFragmentWeb1;
	private SlideshowAbstractFragment mFragmentWeb2;
	private SlideshowAbstractFragment mFragmentVideo1;
	private SlideshowAbstractFragment mFragmentVideo2;
	private SlideshowAbstractFragment mFragmentEmpty1;
	private ViewFlipper mViewSwitcher;
	/**
	 * Fragment that already holds the prepared item; mImageChanger flips to it.
	 */
	private SlideshowAbstractFragment mNextFragmentToShow;
	/**
	 * Recorded just before a flip so onAnimationEnd can tell that fragment it was switched away
	 * from.
	 */
	private SlideshowAbstractFragment mPreviousFragmentShown;
	private int mNextFragmentDuration;
	/**
	 * Null when the activity does not implement the interface, so every use checks for null.
	 */
	private IScreenViewFragment mCb;

	private TextView mTxtTicker;
	private ImageView mImgTouchMe;
	private ImageView mImgNetworkException;
	private View mHolderNavigation;
	private View mHolderViewNavigationError;

	/**
	 * Request to flip as soon as the next item is prepared; onImagePrepared consumes it and runs
	 * mImageChanger.
	 */
	private boolean mChangeImageAfterClick = false;
	/**
	 * True while a prepared item waits to be shown; cleared when a flip animation starts.
	 */
	private boolean mCanChangeImage = false;
	/**
	 * Back request made while no item was ready; the next onImagePrepared discards its item and
	 * prepares the previous one instead.
	 */
	private boolean mChangeToPrev = false;
	/**
	 * Last ticker text; null, empty or a literal pair of double quotes keeps the ticker hidden.
	 */
	private String mTicker;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_screensaver_page, container, false);

		mViewSwitcher = (ViewFlipper) view.findViewById(R.id.viewSwitcher);


		// The child fragments come from the layout, and the casts assume the layout declares these
		// types. The empty placeholder gets no parent.
		mFragmentView1 = (SlideshowImageFragment) getChildFragmentManager().findFragmentById(R.id.holder_screensaver_first);
		mFragmentView2 = (SlideshowImageFragment) getChildFragmentManager().findFragmentById(R.id.holder_screensaver_second);
		mFragmentWeb1 = (SlideshowAbstractFragment) getChildFragmentManager().findFragmentById(R.id.frag_web1);
		mFragmentWeb2 = (SlideshowAbstractFragment) getChildFragmentManager().findFragmentById(R.id.frag_web2);
		mFragmentVideo1 = (SlideshowAbstractFragment) getChildFragmentManager().findFragmentById(R.id.frag_video1);
		mFragmentVideo2 = (SlideshowAbstractFragment) getChildFragmentManager().findFragmentById(R.id.frag_video2);
		mFragmentEmpty1 = (SlideshowAbstractFragment) getChildFragmentManager().findFragmentById(R.id.frag_empty1);

		mFragmentView1.setParent(this);
		mFragmentView2.setParent(this);
		mFragmentWeb1.setParent(this);
		mFragmentWeb2.setParent(this);
		mFragmentVideo1.setParent(this);
		mFragmentVideo2.setParent(this);


		mHolderViewFirst = view.findViewById(R.id.holder_screensaver_first);
		mHolderViewSecond = view.findViewById(R.id.holder_screensaver_second);
		mHolderNavigation = view.findViewById(R.id.holder_screensaver_navigation);
		mHolderViewNavigationError = view.findViewById(R.id.holder_screensaver_navigation_error);
		mTxtTicker = (TextView) view.findViewById(R.id.txtScreenSaverTicker);
		mImgTouchMe = (ImageView)view.findViewById(R.id.imgScreenSaverTouchMe);
		mImgNetworkException = (ImageView)view.findViewById(R.id.imgScreenSaverErrorInternet);

		View imgInfo = view.findViewById(R.id.imgScreenSaverInfo);
		imgInfo.setOnClickListener(mImgClickListener);
		View imgFwd = view.findViewById(R.id.imgScreenSaverForward);
		imgFwd.setOnClickListener(mImgClickListener);
		View imgRev = view.findViewById(R.id.imgScreenSaverReverse);
		imgRev.setOnClickListener(mImgClickListener);

		{
			// When no arguments are set, viewportId stays "unset".
			Bundle args = getArguments();
			if (args != null) {
				viewportId = args.getString(KEY_VIEWPORT);
			}
		}
		// Only with details on tap: ACTION_DOWN is consumed and opens the details, and all other
		// actions return false so they pass on.
		if(ScreenSaverSettings.get(getContext()).isDetailsOnTap()) {
			view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View view, MotionEvent motionevent) {
                    Utils.printDebugMessage(LOG_TAG, "screen touch");
                    boolean eaten = false;
                    switch (motionevent.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            eaten = true;
                            showInfo();
                            break;
                    }
                    return eaten;
                }
            });
		}
		return view;
	}

	@Override
	public void onAttach(Context cx) {
		super.onAttach(cx);
		mIsAttached = true;
		try {
			// A ClassCastException is swallowed, leaving mCb null.
			mCb = (IScreenViewFragment) getActivity();
		} catch (ClassCastException e) {  }
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// place the image that says "touch me"
		mImgTouchMe.setY(getResources().getDisplayMetrics().heightPixels * 0.62f - mImgTouchMe.getLayoutParams().width / 2f);

		// The animation flag is pushed to both image fragments once, so a later settings change
		// reaches them only when the view is recreated.
		boolean useAnim = ScreenSaverSettings.get(getActivity()).useAnimation();
		mFragmentView1.setUseAnimation(useAnim);
		mFragmentView2.setUseAnimation(useAnim);

		Typeface type = Typeface.createFromAsset(getContext().getAssets(),"fonts/OpenSans-Light.ttf");
		mTxtTicker.setTypeface(type);

		// mTicker is still null here, so this pass hides the ticker until the first fetch returns.
		updateUI();

		// if the async preparing already finished
		SequenceItem info = ImagePreparer.get(viewportId).getCurInfo();
		// If ImagePreparer already holds a current item for this viewport, it is handed to the
		// callback directly instead of waiting for a new preparation.
		if (info != null) {
			mPrepareCallback.onImagePrepared(info);
		}

		// start scanning for next image and the Ticker message
		mImageChanger.run();
		// Both runnables start synchronously here: the image changer reschedules itself at the end
		// of each run, and the ticker reschedules from its callback.
		mTickerUpdater.run();

		// request for the first image to be displayed just after screen initialized
		List<SequenceItem> images = ScreenSaverCache.getSequenceItems(getContext(), viewportId);
		// With no cached items for this viewport, they are fetched first. Once they arrive, the
		// first item is prepared with flip-on-prepare set, so it appears at once instead of
		// waiting for the timer.
		if(images == null || images.size() == 0) {
			new ImageProvider(getContext(), viewportId, null)
					.update(new ImageProvider.IImageProvider() {
						@Override
						public void onImageUpdated() {
							mChangeImageAfterClick = true;
							ImagePreparer.get(viewportId).prepareInfo(mPrepareCallback, false, getContext(), getPreferredImageSize());
						}
					});
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start so a keyboard left open by a previous screen does not cover the
		// slideshow.
		makeKeyboardDisappear();
	}

	/**
	 * Uses the fragment view's window token, so it does nothing before the view exists; any
	 * failure is only logged.
	 */
	private void makeKeyboardDisappear() {
		// try to close the keyboard
		if(getView() != null) {
			try {
				InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
			}
			catch(Exception ex) {
				Log.d(LOG_TAG, "makeKeyboardDisappear exception", ex);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only the two repeating runnables are removed. The touch-me hide and the ticker focus
		// runnables may still fire, but both check mIsAttached first.
		mHandler.removeCallbacks(mImageChanger);
		mHandler.removeCallbacks(mTickerUpdater);
	}
	@Override
	public void onDetach() {
		super.onDetach();
		mIsAttached = false;
	}


	/**
	 * With nothing prepared, the flip waits for the next onImagePrepared; otherwise mImageChanger
	 * runs now, which also restarts its timer.
	 */
	public void showNext() {
		if(!mCanChangeImage) {
			mChangeImageAfterClick = true;
		}
		else {
			mImageChanger.run();
		}
	}
	/**
	 * With an item ready, the previous item is prepared and flipped to on arrival, replacing the
	 * waiting next item. Otherwise the pending preparation is redirected through mChangeToPrev.
	 */
	public void showPrev() {
		if(mCanChangeImage) {
			mChangeImageAfterClick = true;
			ImagePreparer.get(viewportId).prepareInfo(mPrepareCallback, true, getContext(), getPreferredImageSize());
		}
		else {
			mChangeToPrev = true;
		}
	}
	/**
	 * Reads the item from the fragment currently on screen and passes it to the host with a null
	 * mode; the flip animation uses the mode "sync" instead.
	 */
	public void showInfo() {
		if(isZombie()) {
			return;
		}
		View view = mViewSwitcher.getCurrentView();
		SlideshowAbstractFragment curFrag = getFragmentOfView(view);
		if(curFrag == null) {
			return;
		}
		SequenceItem info = curFrag.getCurrentInfo();
		if(mCb != null && info != null) {
			mCb.onShowDetailInfo(info, null);
		}
	}

	/**
	 * Recomputes navigation, offline icon and ticker visibility from settings, connectivity and
	 * mTicker. It is called on view creation, on ticker changes and on network changes.
	 */
	public void updateUI() {
		ScreenSaverSettings sset = ScreenSaverSettings.get(getActivity());
		boolean bUseNavigation = sset.useControls();

		mHolderNavigation.setVisibility(bUseNavigation ? View.VISIBLE : View.GONE);
		mImgNetworkException.setVisibility(Utils.isOnline(getContext()) ? View.GONE : View.VISIBLE);
		mFragmentView1.updateLayoutRegardingControls(sset.useControls());
		mFragmentView2.updateLayoutRegardingControls(sset.useControls());

		// A ticker consisting only of two double-quote characters counts as empty.
		boolean bShowTicker = !TextUtils.isEmpty(mTicker) && !mTicker.equals("\"\"");
		mFragmentView1.updateLayoutRegardingTicker(bShowTicker);
		mFragmentView2.updateLayoutRegardingTicker(bShowTicker);
		if(bShowTicker) {
			Point size = new Point();
			getActivity().getWindowManager().getDefaultDisplay().getSize(size);
			// The display width is passed so the text is made long enough to scroll as a marquee.
			Utils.setTextToExceedMarquee(mTxtTicker, mTicker, size.x);

			// Default white text with a black shadow is set first, then any configured ticker
			// style overrides it.
			setColorAndShadowForTextView(mTxtTicker, Color.WHITE);
			setTickerTextStyle();

			// The slide-in animation is attached only when visibility actually changes, so
			// repeated updates do not replay it.
			if (mTxtTicker.getVisibility() != View.VISIBLE) {
				mTxtTicker.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.in_from_bottom));
				mTxtTicker.setVisibility(View.VISIBLE);
			}

			//play with focus to scroll the text view
			mHandler.postDelayed(new Runnable() {
				// Two seconds later the ticker takes focus, which starts the marquee scrolling,
				// but only if the fragment is still attached and the ticker still visible.
				@Override
				public void run() {
					if (mIsAttached && mTxtTicker.getVisibility() == View.VISIBLE) {
						mTxtTicker.requestFocus();
					}
                }
			}, 2000);
		}
		else {
			// Slides out only when the ticker is not already gone.
			if(mTxtTicker.getVisibility() != View.GONE) {
				mTxtTicker.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.out_to_bottom));
				mTxtTicker.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Each style field is applied only when non-empty, and a missing style object is replaced by a
	 * default one. Any parse error, such as a non-integer size or a bad color, is logged and skips
	 * the remaining fields.
	 */
	private void setTickerTextStyle() {
		try {
			ScreenSaverSettings sset = ScreenSaverSettings.get(getContext());
			TickerStyleSettings tickerStyle = sset.getTickerStyle();
			if(tickerStyle == null) {
				tickerStyle = new TickerStyleSettings();
			}

			if(!TextUtils.isEmpty(tickerStyle.getTextSize())) {
				float _48dip = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,
						getResources().getDisplayMetrics());
				// The size is a percentage: "150" gives scale 1.5, so 45 units of text and a
				// height of 72 dip converted to pixels.
				float scale = (float) (Integer.parseInt(tickerStyle.getTextSize()) / 100.0);
				mTxtTicker.setTextSize(30 * scale);

				// Assumes the ticker's parent is a FrameLayout.
				FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) mTxtTicker.getLayoutParams();
				layout.height = (int)(_48dip * scale);
				mTxtTicker.setLayoutParams(layout);
			}
			if(!TextUtils.isEmpty(tickerStyle.getTextColor())) {
				mTxtTicker.setTextColor(Color.parseColor(tickerStyle.getTextColor()));
			}
			if(!TextUtils.isEmpty(tickerStyle.getBackgroundColor())) {
				mTxtTicker.setBackgroundColor(Color.parseColor(tickerStyle.getBackgroundColor()));
			}

			if(!TextUtils.isEmpty(tickerStyle.getShadowColor())) {
				// Uses the same radius and offsets as the default shadow, with the configured
				// color.
				mTxtTicker.setShadowLayer(TEXT_SHADOW_LAYER, TEXT_SHADOW_OFFSET, TEXT_SHADOW_OFFSET, Color.parseColor(tickerStyle.getShadowColor()));
			}
		}
		catch(Exception ex) {
			Log.e(LOG_TAG, "error applying ticker formatting", ex);
		}
	}

	/**
	 * When online, the ticker fetch is posted to run on the next loop rather than waiting for its
	 * scheduled refresh.
	 */
	public void onNetworkChange() {
		updateUI();
		if(Utils.isOnline(getContext())) {
			mHandler.post(mTickerUpdater);
		}
	}


	/**
	 * True when detached, being removed or past onDetach; callbacks and runnables return early
	 * when it holds.
	 */
	private boolean isZombie() {
		boolean result = isDetached() || isRemoving() || !mIsAttached;
		if(result) {
			Log.w(LOG_TAG, "isZombie is true");
		}
		return result;
	}

	/*
	 * Listeners
	 //////////////////////////////////////////////////////////////////////////// */

	private Runnable mHideTouchMe = new Runnable() {
		// Posted with a delay to fade out the touch-me hint.
		@Override
		public void run() {
			animateTouchMe(false);
		}
	};
	/**
	 * Acts only on Lollipop or later, while attached and with touch-me enabled. A start from alpha
	 * 0 while online fades in over 2 s, then starts the vector animation and schedules the hide. A
	 * stop from alpha 1 stops it and fades out over 1 s. Every other case, such as mid-fade,
	 * already visible or offline, only reschedules the hide.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void animateTouchMe(boolean start) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
				&& mIsAttached
				&& ScreenSaverSettings.get(getContext()).useTouchMe()) {
			if (start && mImgTouchMe.getAlpha() == 0f && Utils.isOnline(getContext())) {
				mImgTouchMe.animate().alpha(1f).setDuration(2000l).setListener(new SimpleAnimatorListener() {
					@Override
					public void onAnimationEnd(Animator animation) {
						((AnimatedVectorDrawable) mImgTouchMe.getDrawable()).start();

						// The hide delay is half the image change timeout in seconds, at least 5:
						// a timeout of 30 gives 15 s, and a timeout of 6 gives 3, so 5 s.
						int i = ScreenSaverSettings.get(getContext()).getTimeoutImageChange() / 2;
						mHandler.postDelayed(mHideTouchMe, 1000 * (i < 5 ? 5 : i));
					}
				}).start();
			} else if (!start && mImgTouchMe.getAlpha() == 1f) {
				((AnimatedVectorDrawable) mImgTouchMe.getDrawable()).stop();
				mImgTouchMe.animate().alpha(0f).setDuration(1000l).setListener(null).start();
			} else {
				// postpone
				mHandler.removeCallbacks(mHideTouchMe);

				int i = ScreenSaverSettings.get(getContext()).getTimeoutImageChange() / 2;
				mHandler.postDelayed(mHideTouchMe, 1000 * (i < 5 ? 5 : i));
			}
		}
	}

	/**
	 * No-op adapter so callers override only the events they need.
	 */
	private class SimpleAnimatorListener implements Animator.AnimatorListener {
		@Override
		public void onAnimationStart(Animator animation) { }
		@Override
		public void onAnimationEnd(Animator animation) { }
		@Override
		public void onAnimationCancel(Animator animation) { }
		@Override
		public void onAnimationRepeat(Animator animation) { }
	}


	/**
	 * Ignores null items and calls after detaching, and sets the volume for the item. It loads the
	 * item into the hidden fragment of its type and marks it as next, then flips at once if a flip
	 * was requested or the empty placeholder is on screen.
	 */
	private ImagePreparer.IImagePreparer mPrepareCallback = new ImagePreparer.IImagePreparer() {
		@Override
		public void onImagePrepared(SequenceItem info) {
			if (!mIsAttached || info == null) {
				return;
			}
			if(isZombie()) {
				return;
			}
			AppContext.setVolumeAsConfigured(getContext());

			mImgNetworkException.setVisibility(Utils.isOnline(getContext()) ? View.GONE : View.VISIBLE);

			if (mChangeToPrev) {
				mChangeToPrev = false;
				mChangeImageAfterClick = true;
				// Passing true asks for the previous item, as showPrev does; this item is dropped.
				ImagePreparer.get(viewportId).prepareInfo(mPrepareCallback, true, getContext(), getPreferredImageSize());
				return;
			}

			// Throws for any type other than image, web or video.
			SlideshowAbstractFragment nextFrag = getNextFreeFragment(info.type);
			Log.d(LOG_TAG, "onImagePrepared updating nextFrag " + getResources().getResourceEntryName(nextFrag.getView().getId()));
			nextFrag.updateItem(info);

			ScreenSaverSettings.get(getContext());
			mNextFragmentToShow = nextFrag;
			mCanChangeImage = true;
			// While the empty placeholder is showing, the first prepared item is displayed
			// immediately rather than on the timer.
			if(getCurrentFragment() == mFragmentEmpty1) {
				mChangeImageAfterClick = true;
			}

			if (mChangeImageAfterClick) {
				mChangeImageAfterClick = false;
				mImageChanger.run();
			}
		}
	};


	/**
	 * One listener serves the three navigation images, dispatching by view id.
	 */
	private View.OnClickListener mImgClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.imgScreenSaverInfo) {
				ScreenViewFragment.this.showInfo();
			}
			else if (v.getId() == R.id.imgScreenSaverForward) {
				ScreenViewFragment.this.showNext();
			}
			else if (v.getId() == R.id.imgScreenSaverReverse) {
				ScreenViewFragment.this.showPrev();
			}
		}
	};


	/**
	 * Attached to the flipper's fade-out animation; setDisplayedChildOfViewFlipperByView also
	 * calls it by hand with null when animations are off.
	 */
	private Animation.AnimationListener mViewSwitcherAnimListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
			// Cleared before the zombie check, so showNext waits for the next prepared item even
			// when the rest is skipped.
			mCanChangeImage = false;

			if(isZombie()) {
				return;
			}
			// setDisplayedChild has already run, so the current view here is the incoming one.
			SlideshowAbstractFragment nextView = getFragmentOfView(mViewSwitcher.getCurrentView());

			nextView.onSwitchingToView();

			// display the corresponding fragment accordingly
			if (getVPS().isSyncDetails()) {
				// With synced details enabled, the host receives the incoming item's details in
				// mode "sync".
				SequenceItem info = nextView.getCurrentInfo();
				if (mCb != null && info != null) {
					mCb.onShowDetailInfo(info, "sync");
				}
			}


			if(nextView.getCurrentInfo() != null) {
				SequenceItem info = nextView.getCurrentInfo();
				ScreenSaverSettings sset = ScreenSaverSettings.get(getContext());
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mHolderViewNavigationError.getLayoutParams();
				// Requires the QR code setting, a short details URL and a layout that places the
				// code above the navigation.
				boolean qrCodeIsUsed = sset.useQrCode() && info.shortDetailsUrl != null
						&& ScreenSaverLayoutInfo.isQrCodeAboveNavigation(sset.getImageScreenLayout());

				// leave room above the navigation when the QR code is placed there
				params.topMargin = (int) getResources().getDimension(qrCodeIsUsed ?
						R.dimen.sidebar_width : R.dimen.margin_standard);
				if(!qrCodeIsUsed) {
					params.topMargin = 0;
				}
				mHolderViewNavigationError.setLayoutParams(params);
			}
		}

		// Tells the incoming fragment it is shown and the outgoing one it was left, unless both
		// are the same. It then tries the touch-me hint and prepares the following item while the
		// current one is on screen.
		@Override
		public void onAnimationEnd(Animation animation) {
			if(isZombie()) {
				return;
			}
			SlideshowAbstractFragment curFrag = getFragmentOfView(mViewSwitcher.getCurrentView());

			curFrag.onSwitchedToView();

			if(mPreviousFragmentShown != null) {
				if(curFrag == mPreviousFragmentShown) {
					Log.e(LOG_TAG, "onAnimationEnd: prev = current, that is weird");
				} else {
					mPreviousFragmentShown.onSwitchedFromView();
				}
			}

			// try to show the 'touch me' animation
			animateTouchMe(true);

			// prepare the next item while the current one is shown
			ImagePreparer.get(viewportId).prepareInfo(mPrepareCallback, false, getContext(), getPreferredImageSize());
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		} // unused
	};


	/*
	 * Timers
	 //////////////////////////////////////////////////////////////////////////// */
	private Runnable mTickerUpdater = new Runnable() {
		// TickerProvider.IS_WORKING is a static flag, so while any fetch runs no new one starts
		// and nothing is rescheduled here. Otherwise the task runs on the shared pool with the
		// viewport's experience and the terminal.
		public void run() {
			if(TickerProvider.IS_WORKING) {
				Utils.printDebugMessage(LOG_TAG, "Updating Ticker, already running");
			}
			else {
				Utils.printDebugMessage(LOG_TAG, "Updating Ticker");
				new TickerProvider(mTickerCallback, getContext())
						.executeOnExecutor(CustomAsyncTaskPool.THREAD_POOL_EXECUTOR,
						getVPS().getExperience(),
						ScreenSaverSettings.get(getContext()).getTerminal()
				);
			}
		}
	};
	/**
	 * Removes any pending fetch, then, if still attached, schedules the next one. updateUI runs
	 * only when the text changed; a null result always runs it and hides the ticker.
	 */
	private TickerProvider.TickerProviderCallback mTickerCallback = new TickerProvider.TickerProviderCallback() {
		@Override
		public void onTickerUpdate(String ticker) {
			mHandler.removeCallbacks(mTickerUpdater);

			if(!mIsAttached) {
				return;
			}

			// The setting is in minutes: 5 gives 5 * 60 * 1000 = 300000 ms.
			mHandler.postDelayed(mTickerUpdater, ScreenSaverSettings.get(getContext()).getUpdateTicker() * 60 * 1000);

			if(ticker == null || !ticker.equals(mTicker)) {
				Utils.printDebugMessage(LOG_TAG, "Ticker Update finished, got: " + ticker);
				mTicker = ticker;
				updateUI();
			}
		}
	};


	/**
	 * Counts attempts to flip to the fragment already on screen; once it exceeds 5, every further
	 * attempt calls tryToResetScreenView.
	 */
	private int imageChangerInconsistentViewEventCount = 0;
	/**
	 * Slideshow clock: flips to the prepared fragment or, if none is ready, requests one. A
	 * screensaver with no items left asks the host to leave. It always reschedules itself.
	 */
	private Runnable mImageChanger = new Runnable() {
		public void run() {
			if(isZombie()) {
				return;
			}

			// A flip needs a prepared fragment whose view exists.
			if(mNextFragmentToShow != null && mNextFragmentToShow.getView() != null) {
				mPreviousFragmentShown = getFragmentOfView(mViewSwitcher.getCurrentView());

				if(mPreviousFragmentShown == mNextFragmentToShow) {
					Log.d(LOG_TAG, "mImageChanger would show "
							+ getResources().getResourceEntryName(mNextFragmentToShow.getView().getId())
							+ ", but its already the current fragment"
					);
					imageChangerInconsistentViewEventCount++;
					if(imageChangerInconsistentViewEventCount > 5) {
						tryToResetScreenView();
					}
				} else {
					Log.d(LOG_TAG, "mImageChanger going to show "
							+ getResources().getResourceEntryName(mNextFragmentToShow.getView().getId())
					);
					setDisplayedChildOfViewFlipperByView(mViewSwitcher, mNextFragmentToShow.getView());
				}

			}
			else {
				Log.e(LOG_TAG, "mImageChanger no next fragment ready to show");
				// well why not take the opportunity and prepareInfo the next slideshow item
				ImagePreparer.get(viewportId).prepareInfo(mPrepareCallback, false, getContext(), getPreferredImageSize());
			}

			if ("screensaver".equals(viewportId)) {
				// This exit happens only with a positive screensaver timeout and a host that
				// implements the interface.
				if (!ScreenSaverCache.hasSequenceItems(getContext(), viewportId)) {
					// no more items to display! we go back to kiosk
					int i = ScreenSaverSettings.get(getContext()).getTimeout();
					if(i > 0) {
						Log.d(LOG_TAG, "mImageChanger out of things to show, is screensaver, exiting");
						if(mCb != null) {
							mCb.showWebFrag();
						}
					}
				}
			}

			// in any case - we check for next image to display after specified time
			// just in case we don't get a callback from imagePrepare(), or maybe we get one but too late
			int msUntilNextImageChange = ScreenSaverSettings.get(getActivity()).getTimeoutImageChange() * 1000;

			// An item's duration option overrides the global timeout: with a timeout of 10 the
			// default is 10000 ms, unless the item sets its own value, which is used as
			// milliseconds.
			SlideshowAbstractFragment curFrag = getFragmentOfView(mViewSwitcher.getCurrentView());
			if(curFrag != null) {
				SequenceItem curInfo = curFrag.getCurrentInfo();
				if (curInfo != null) {
					msUntilNextImageChange = curInfo.getOptionInt(SequenceItem.O_DURATION, msUntilNextImageChange);
				}
			}

			// Removing first keeps a single pending run even when this runnable is also called
			// directly from showNext or the prepare callback.
			mHandler.removeCallbacks(mImageChanger);
			mHandler.postDelayed(this, msUntilNextImageChange);
		}
	};

	/*
	 * Helper
	 //////////////////////////////////////////////////////////////////////////// */

	private static final boolean TEXT_SHADOW = true;
	/**
	 * Shadow radius and x/y offset, shared by the default and the configured ticker shadow.
	 */
	private static final float TEXT_SHADOW_LAYER = 4f;
	private static final float TEXT_SHADOW_OFFSET = 3f;
	private static void setColorAndShadowForTextView(TextView txt, int color) {
		txt.setTextColor(color);

		if(TEXT_SHADOW) {
			txt.setShadowLayer(TEXT_SHADOW_LAYER, TEXT_SHADOW_OFFSET,TEXT_SHADOW_OFFSET, Color.BLACK);
		}
	}
	/**
	 * White text and the black shadow are applied even when the view ends up hidden.
	 */
	public static void setTextOrHideIfEmpty(TextView txt, String str) {
		if(!TextUtils.isEmpty(str)) {
			txt.setVisibility(View.VISIBLE);
			txt.setText(str);
		}
		else {
			txt.setVisibility(View.GONE);
		}

		setColorAndShadowForTextView(txt, Color.WHITE);
	}


	/**
	 * Looked up on every call, so each caller sees the current viewport settings.
	 */
	public ViewportSettings getVPS() {
		return InternalSettings.getViewPort(getContext(), viewportId);
	}

	/**
	 * Starts from the full real display size, which needs API 17. Viewports other than
	 * "screensaver" use the flipper's size once it has been laid out, that is once its width is
	 * above 0.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public Point getPreferredImageSize() {
		Point size = new Point();
		getActivity().getWindowManager().getDefaultDisplay().getRealSize(size);

		final boolean noFullscreen = !"screensaver".equals(viewportId);
		if (noFullscreen && mViewSwitcher.getWidth() > 0) {
			size.x = mViewSwitcher.getWidth();
			size.y = mViewSwitcher.getHeight();
		}
		return size;
	}

	/**
	 * Alternates within the pair for the item's type. If the first of the pair is on screen the
	 * second is returned; in every other case, including a null current view or a different type
	 * on screen, the first. For example, with web1 showing, an image item goes to mFragmentView1.
	 */
	private SlideshowAbstractFragment getNextFreeFragment(String inputItemType) {
		// the task of this function is to decide which one to return:
		// display the "second" (holder2) if "first" is currently displays, and vice vers.
		int curViewId = -1;
		if(mViewSwitcher.getCurrentView() != null) {
			curViewId = mViewSwitcher.getCurrentView().getId();
		}
		else {
			Log.w(LOG_TAG, "getNextFreeFragment: current view is null :(");
		}
		if(mFragmentView1.getView() == null) {
			Log.w(LOG_TAG, "getNextFreeFragment: mFragmentView1 view is null :(");
		}
		if(mFragmentWeb1.getView() == null) {
			Log.w(LOG_TAG, "getNextFreeFragment: mFragmentWeb1 view is null :(");
		}

		SlideshowAbstractFragment result;
		if(SequenceItem.TYPE_IMAGE.equals(inputItemType)) {
			result = mFragmentView1.getView() != null && curViewId == mFragmentView1.getView().getId() ?
					mFragmentView2 : mFragmentView1;
		}
		else if(SequenceItem.TYPE_WEB.equals(inputItemType)) {
			result = mFragmentWeb1.getView() != null && curViewId == mFragmentWeb1.getView().getId() ?
					mFragmentWeb2 : mFragmentWeb1;
		}
		else if(SequenceItem.TYPE_VIDEO.equals(inputItemType)) {
			result = mFragmentVideo1.getView() != null && curViewId == mFragmentVideo1.getView().getId() ?
					mFragmentVideo2 : mFragmentVideo1;
		}
		else {
			throw new IllegalArgumentException("getNextFreeFragment not implemented for " + inputItemType);
		}
		return result;
	}

	/**
	 * Matches by reference across the seven fragments, so a null view matches the first fragment
	 * whose view is null; an unknown view throws. The zombie check only logs.
	 */
	private SlideshowAbstractFragment getFragmentOfView(View v) {
		if(isZombie()) {
			Log.w(LOG_TAG, "getFragmentOfView called when already dead");
		}
		SlideshowAbstractFragment[] frags = new SlideshowAbstractFragment[]
				{mFragmentView1, mFragmentView2, mFragmentWeb1, mFragmentWeb2,
				mFragmentVideo1, mFragmentVideo2, mFragmentEmpty1};
		for(SlideshowAbstractFragment frag : frags) {
			if(frag.getView() == v) {
				return frag;
			}
		}
		throw new IllegalArgumentException("getFragmentOfView does not know this view");
	}

	/**
	 * Implemented by the host activity: the mode is null for tap and button requests and "sync"
	 * for flips, and showWebFrag asks it to leave the screensaver.
	 */
	public interface IScreenViewFragment {
		void onShowDetailInfo(SequenceItem info, String mode);
		void showWebFrag();
	}

	/**
	 * Removes the pending image change now and again 50 ms later, so a run posted in between is
	 * dropped too.
	 */
	@Override
	public void cancelAutoSwitch() {
		// aww yes... hacky
		mHandler.removeCallbacks(mImageChanger);
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mHandler.removeCallbacks(mImageChanger);
			}
		}, 50);
	}

	/**
	 * Replaces any pending image change with one 10 ms from now.
	 */
	@Override
	public void switchToNextItem() {
		// given the current image displays, this case schedules
		// the next image to show up after very short delay (10ms)
		mHandler.removeCallbacks(mImageChanger);
		mHandler.postDelayed(mImageChanger, 10);
	}

	/**
	 * Throws if the flipper's current view belongs to none of the child fragments.
	 */
	@Override
	public SlideshowAbstractFragment getCurrentFragment() {
		return getFragmentOfView(mViewSwitcher.getCurrentView());
	}

	/**
	 * Throws if the target is not a child of the flipper. Animations are switched off when either
	 * side is a video fragment, unless the video view mode is "texture". The listener is attached
	 * only to the fade-out.
	 */
	private void setDisplayedChildOfViewFlipperByView(ViewFlipper viewSwitcher, View target) {
		int intended = viewSwitcher.indexOfChild(target);
		if(intended == -1) {
			throw new IllegalArgumentException("setDisplayedChildOfViewSwitcherByView did not find that view in that switcher");
		}

		boolean canHaveNoAnimation = !"texture".equals(InternalSettings.get(getContext()).getVideoViewMode());
		if (canHaveNoAnimation && (
				getFragmentOfView(target) instanceof SlideshowVideoFragment ||
						getFragmentOfView(viewSwitcher.getCurrentView()) instanceof SlideshowVideoFragment)) {
			// in case of video, we have to sadly switch off the animations
			mViewSwitcher.setOutAnimation(null);
			mViewSwitcher.setInAnimation(null);
		} else {
			mViewSwitcher.setOutAnimation(getContext(), R.anim.fade_out);
			mViewSwitcher.setInAnimation(getContext(), R.anim.fade_in);
			mViewSwitcher.getOutAnimation().setAnimationListener(mViewSwitcherAnimListener);
		}
		viewSwitcher.setDisplayedChild(intended);

		// attention, when there is no animation, this would cancel following events
		// of that item (refresh), so call it manually
		if(mViewSwitcher.getOutAnimation() == null) {
			// Calling start then end keeps the animated order: the incoming fragment is notified
			// and details synced first, then the outgoing one is released and the next item
			// prepared.
			mViewSwitcherAnimListener.onAnimationStart(null);
			mViewSwitcherAnimListener.onAnimationEnd(null);
		}
	}

	/**
	 * Acts only for the screensaver viewport with a positive timeout and a host that implements
	 * the interface; in other cases it only logs.
	 */
	private void tryToResetScreenView() {
		Log.d(LOG_TAG, "tryToResetScreenView");
		if("screensaver".equals(viewportId)) {
			if(ScreenSaverSettings.get(getContext()).getTimeout() > 0) {
				if (mCb != null) {
					mCb.showWebFrag();
				}
			}
		}
	}
}
