/*
 * Shows one image item of the slideshow inside a wrapper view, using a layout chosen by name from
 * the screensaver settings and the item. On each item, updateItem may first swap the inflated
 * layout and refresh the cached view fields. It then fills the texts for that layout and loads the
 * resized image, QR code and logo through Glide. Last, it enables or disables the Ken Burns
 * animation. The host pauses and resumes that animation through the switching hooks, and it moves
 * parts of the layout when controls or a ticker appear.
 */
package de.selnora.android.et4pagesstick.fragment;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import de.selnora.android.et4pagesstick.R;
import de.selnora.android.et4pagesstick.et4.SequenceItem;
import de.selnora.android.et4pagesstick.settings.ScreenSaverSettings;
import de.selnora.android.et4pagesstick.settings.ViewportSettings;
import de.selnora.android.et4pagesstick.util.MyKenBurnsView;
import de.selnora.android.et4pagesstick.util.ScreenSaverLayoutInfo;
import de.selnora.android.et4pagesstick.util.Utils;

public class SlideshowImageFragment extends SlideshowAbstractFragment {

    private static final String LOG_TAG = "SlideshowImageFragment";

    /**
     * Root of the layout currently inside the wrapper; it is replaced on every layout swap and
     * tagged with the item it shows.
     */
    private View mHolderView;
    private View mHolderViewDesc;

    private MyKenBurnsView mImageView;
    private TextView mTxtCopyright;
    private TextView mTxtTitle, mTxtTime;
    private TextView mTxtQrUrl;
    private ImageView mImgLogo, mImgQrCode;

    /**
     * Name of the layout currently inflated; it decides which text filler runs and whether the QR
     * URL margin is adjusted. It is set to "default" when the settings give null at creation.
     */
    private String layout;

    /**
     * On a failed logo load, this loads the older logo URL into the same target and returns true
     * so Glide treats the failure as handled. Returning false on success lets Glide put the bitmap
     * into the view as usual.
     */
    private RequestListener<String, Bitmap> mImageLogoLoadingListener =
            new RequestListener<String, Bitmap>() {
                @Override
                public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                    // fall back to the old logo url
                    Utils.printDebugMessage(LOG_TAG, "Error Logo Loading", e);

                    // The fallback needs an attached fragment for getActivity, getString and the
                    // parent's viewport settings, so it is skipped once the fragment is detached.
                    if (isAdded())
                         Glide.with(getActivity())
                                .load(getString(R.string.service_url_logo, getVPS().getExperience()))
                                .asBitmap()
                                .into(target);
                    return true;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    return false;
                }
            };

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        layout = ScreenSaverSettings.get(getContext()).getImageScreenLayout();
        if (layout == null)
            layout = "default";
        int viewLayout = ScreenSaverLayoutInfo.getLayoutRes(layout);
        View view = inflater.inflate(viewLayout, container, false);
        setFieldsFromNewView(view);

        // The wrapper is emptied and given the real layout as its only child. This lets
        // updateItemSwitchLayout later swap that child through getView(), which must therefore be
        // a ViewGroup.
        ViewGroup wrapperView = (ViewGroup)inflater.inflate(R.layout.fragment_slideshow_empty, container, false);
        wrapperView.removeAllViews();
        wrapperView.addView(view);

        return wrapperView;
    }

    /**
     * Caches the views of a freshly inflated layout. Any id missing from that layout leaves its
     * field null, so this must run after every inflation and before the fields are used.
     */
    private void setFieldsFromNewView(View view) {
        mHolderView = view;
        mHolderViewDesc = view.findViewById(R.id.holder_screensaver_desc);
        mImageView = (MyKenBurnsView)view.findViewById(R.id.img);
        mTxtTitle = (TextView)view.findViewById(R.id.txtScreenSaverTitle);
        mTxtTime = (TextView)view.findViewById(R.id.txtScreenSaverTime);
        mTxtCopyright = (TextView)view.findViewById(R.id.txtScreenSaverCopyright);
        mTxtQrUrl = (TextView)view.findViewById(R.id.txtScreenSaverQrUrl);
        mImgLogo = (ImageView)view.findViewById(R.id.imgScreenSaverLogo);
        mImgQrCode = (ImageView)view.findViewById(R.id.imgScreenSaverQrCode);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // specific settings for layout2
        if ("layout2".equals(layout)) {
            Typeface ttfBold = Typeface.createFromAsset(getContext().getAssets(), "fonts/NotoSans-Bold.ttf");
            Typeface ttf = Typeface.createFromAsset(getContext().getAssets(), "fonts/NotoSans-CondensedMedium.ttf");

            mTxtTitle.setTypeface(ttfBold);
            ((TextView)getView().findViewById(R.id.txtLocation)).setTypeface(ttf);
            ((TextView)getView().findViewById(R.id.txtTime)).setTypeface(ttf);
            ((TextView)getView().findViewById(R.id.txtCategory)).setTypeface(ttf);
        }

    }

    private Point getPreferredImageSize() {
        return ((ScreenViewFragment)getParentFragment()).getPreferredImageSize();
    }

    /**
     * Remembers the last animation choice so that onSwitchingToView resumes only an animation that
     * was enabled.
     */
    private boolean lastUseAnimation;
    public void setUseAnimation(boolean useAnimation) {
        if (useAnimation)
            mImageView.enableAnimation();
        else
            mImageView.disableAnimation();
        lastUseAnimation = useAnimation;
    }

    // resume the paused animation when switching to this view
    @Override
    public void onSwitchingToView() {
        if (lastUseAnimation && mImageView.isPaused())
            mImageView.resume();
    }
    // pause the animation when leaving this view
    @Override
    public void onSwitchedFromView() {
        if (!mImageView.isPaused())
            mImageView.pause();
    }

    /**
     * Only the default layout moves the QR URL; it uses a different top margin depending on
     * whether the controls take up space.
     */
    public void updateLayoutRegardingControls(boolean makePlaceForControls) {

        boolean isDefaultLayout = ("default".equals(layout));
        if (isDefaultLayout) {
            //adjust QR url position
            int top = getContext().getResources().getDimensionPixelOffset(makePlaceForControls ? R.dimen.qrurl_margin_top : R.dimen.qrurl_margin_top_no_controls);
            ((ViewGroup.MarginLayoutParams)mTxtQrUrl.getLayoutParams()).topMargin = top;
        }
    }

    public void updateLayoutRegardingTicker(boolean makePlaceForTicker) {
        // A negative translation of the ticker height lifts the logo above the ticker, and 0
        // returns it; either way the move is animated.
        mImgLogo.animate().translationY(makePlaceForTicker ? -getContext().getResources().getDimensionPixelOffset(R.dimen.ticker_height) : 0).start();
    }

    /**
     * Order matters: the layout swap comes before anything reads the view fields. A zero image
     * size returns early, after _info and the layout are already updated but before any text or
     * image changes.
     */
    @Override
    public void updateItem(SequenceItem si) {
        log("updateItem " + si.url);
        _info = si;

        // If the item needs a different layout, switch it here
        // BEFORE updating the layout-related fields
        updateItemSwitchLayout(si);

        ScreenSaverSettings screenSaverSettings = ScreenSaverSettings.get(getContext());

        // An option on the item wins, and the screensaver setting is only the default when the
        // item does not set one.
        final boolean showLogo = si.getOptionBool(SequenceItem.O_SHOW_LOGO, screenSaverSettings.useLogo());
        final boolean showQrCode = si.getOptionBool(SequenceItem.O_SHOW_QRCODE, screenSaverSettings.useQrCode());

        Point displaySize = getPreferredImageSize();

        // The override is looked up with the layout name from the settings, not with the effective
        // layout name held in layout.
        Point displaySizeLayoutOverride = ScreenSaverLayoutInfo.getPreferredImageSizeForLayout(screenSaverSettings.getImageScreenLayout(), si, displaySize);
        if (displaySizeLayoutOverride != null) {
            displaySize = displaySizeLayoutOverride;
        }

        final int imgWidth = displaySize.x;
        final int imgHeight = displaySize.y;

        // The QR code is loaded as a square whose edge is the sidebar width.
        int imgQrHeightWidth = (int)getResources().getDimension(R.dimen.sidebar_width);

        if (imgWidth == 0 || imgHeight == 0)
            return;

        // The three aletscharena layouts share the layout2 text filler, and every other name falls
        // back to the default filler.
        if ("layout2".equals(layout)) {
            updateItemLayout2(si);
        } else if ("aletscharena_generic".equals(layout) || "aletscharena_article".equals(layout) || "aletscharena_webcam".equals(layout)) {
            updateItemLayoutAletschArena(si);
        } else {
            updateItemLayoutDefault(si);
        }

        mHolderView.setTag(si);

        String url = SequenceItem.getResizedImageUrl(getContext(), si, imgWidth, imgHeight);
        String qrUrl = SequenceItem.getQrCodeImageUrl(getContext(), getVPS(), si);

        // override makes Glide decode at the exact display size, and DiskCacheStrategy.ALL keeps
        // both the source and the resized result on disk.
        Glide.with(getActivity())
                    .load(url)
                    .override(imgWidth, imgHeight)
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(mImageView);

        // With QR codes enabled but no URL, the old drawable is cleared. With QR codes disabled,
        // the old drawable stays but the view is hidden below.
        if (showQrCode) {
            if (qrUrl == null) {
                mImgQrCode.setImageDrawable(null);
            } else {
                Glide.with(getActivity())
                        .load(qrUrl)
                        .override(imgQrHeightWidth, imgQrHeightWidth)
                                .dontAnimate()
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .into(mImgQrCode);
            }
        }
        // The QR URL text and the optional background follow the QR image, so all of them are GONE
        // when there is no URL or the option is off.
        mImgQrCode.setVisibility(qrUrl == null || !showQrCode ? View.GONE : View.VISIBLE);
        mTxtQrUrl.setVisibility(mImgQrCode.getVisibility());
        View screenSaverQrCodeBg = getView().findViewById(R.id.screenSaverQrCodeBg);
        if (screenSaverQrCodeBg != null)
            screenSaverQrCodeBg.setVisibility(mImgQrCode.getVisibility());


        //logo
        ViewportSettings vset = getVPS();
        // The logo is hidden whenever the viewport is not a slideshow or has no experience.
        // Otherwise it is loaded from the new URL on every item, and the listener falls back to
        // the old URL.
        if (!vset.usableAsSlideshow() || TextUtils.isEmpty(vset.getExperience()))
            mImgLogo.setVisibility(View.GONE);
        else {
            //reload logo on every slideshow item change
            if (showLogo)
                Glide.with(getActivity())
                        .load(getString(R.string.service_url_logo_new, vset.getExperience()))
                        .asBitmap()
                        .listener(mImageLogoLoadingListener)
                        .into(mImgLogo);
            mImgLogo.setVisibility(showLogo ? View.VISIBLE : View.GONE);
        }

        // animation
        setUseAnimation(si.getOptionBool(SequenceItem.O_ANIMATE, screenSaverSettings.useAnimation()));
    }

    /**
     * The effective layout comes from the settings adjusted for the item, and null or an unchanged
     * name keeps the current view. Otherwise the new layout is inflated with the wrapper only for
     * its layout params, the fields are recached, and it replaces the wrapper's single child.
     * Example: settings "default" while the item yields "aletscharena_article" means the layouts
     * differ, so the view is swapped.
     */
    public void updateItemSwitchLayout(SequenceItem si) {
        String newLayout = ScreenSaverSettings.get(getContext()).getImageScreenLayout();
        newLayout = ScreenSaverLayoutInfo.getEffectiveLayoutForLayout(newLayout, si);

        if (newLayout == null || newLayout.equals(layout))
            return;

        layout = newLayout;
        int viewLayout = ScreenSaverLayoutInfo.getLayoutRes(layout);
        View view = getLayoutInflater().inflate(viewLayout, (ViewGroup)getView(), false);

        // Change fields to use new view!
        setFieldsFromNewView(view);

        // Remove old view from own parent view and add the new one
        ((ViewGroup)getView()).removeAllViews();
        ((ViewGroup)getView()).addView(view);
    }

    private void updateItemLayoutDefault(SequenceItem si) {

        final ScreenSaverSettings screenSaverSettings = ScreenSaverSettings.get(getContext());

        final boolean showQrCode = si.getOptionBool(SequenceItem.O_SHOW_QRCODE, screenSaverSettings.useQrCode());

        ScreenViewFragment.setTextOrHideIfEmpty(mTxtTitle, screenSaverSettings.useTitle() ? si.title : null);
        ScreenViewFragment.setTextOrHideIfEmpty(mTxtTime, screenSaverSettings.useCatCopyright() ? si.subtitle : null);
        ScreenViewFragment.setTextOrHideIfEmpty(mTxtCopyright, screenSaverSettings.useCatCopyright() ? si.copyright : null);

        ScreenViewFragment.setTextOrHideIfEmpty(mTxtQrUrl, showQrCode ? si.shortDetailsUrl : null);
    }

    /**
     * The location, time, category, highlight, price, date and teaser views exist only in some
     * layouts, so each is null-checked and left alone when absent.
     */
    private void updateItemLayout2(SequenceItem si) {

        if (getView() == null)
            return;

        final ScreenSaverSettings screenSaverSettings = ScreenSaverSettings.get(getContext());

        si.getOptionBool(SequenceItem.O_SHOW_QRCODE, screenSaverSettings.useQrCode());

        TextView txtLocation = (TextView)(getView().findViewById(R.id.txtLocation));
        View grpLocation = getView().findViewById(R.id.grpLocation);
        TextView txtTime = (TextView)(getView().findViewById(R.id.txtTime));
        View grpTime = getView().findViewById(R.id.grpTime);
        TextView txtCategory = (TextView)(getView().findViewById(R.id.txtCategory));
        View grpCategory = getView().findViewById(R.id.grpCategory);

        // The title option falls back to the item's title, and the other texts default to null,
        // which hides their group.
        String title = si.getOptionString("title", si.title);
        String city = si.getOptionString("city", null);
        String time = si.getOptionString("time", null);
        String categories = si.getOptionString("categories", null);

        //aletscharena_generic shows the long time format
        if ("aletscharena_generic".equals(layout))
            time = si.getOptionString("timeLong", null);

        // The description holder's visibility is taken from the title before the title setting
        // clears it. Example: title "X" with useTitle off leaves the holder visible and the title
        // view GONE.
        mHolderViewDesc.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);

        if (!screenSaverSettings.useTitle())
            title = null;
        if (!screenSaverSettings.useCity())
            city = null;

        if (mTxtTitle != null && !TextUtils.isEmpty(title)) {
            mTxtTitle.setVisibility(View.VISIBLE);
            mTxtTitle.setText(title);
        } else if (mTxtTitle != null) {
            mTxtTitle.setVisibility(View.GONE);
        }

        if (grpLocation != null && txtLocation != null && !TextUtils.isEmpty(city)) {
            grpLocation.setVisibility(View.VISIBLE);
            txtLocation.setText(city);
        } else if (grpLocation != null && txtLocation != null) {
            grpLocation.setVisibility(View.GONE);
        }

        if (grpTime != null && txtTime != null && !TextUtils.isEmpty(time)) {
            grpTime.setVisibility(View.VISIBLE);
            txtTime.setText(time);
        } else if (grpTime != null && txtTime != null) {
            grpTime.setVisibility(View.GONE);
        }

        if (grpCategory != null && txtCategory != null && !TextUtils.isEmpty(categories)) {
            grpCategory.setVisibility(View.VISIBLE);
            txtCategory.setText(categories);
        } else if (grpCategory != null && txtCategory != null) {
            grpCategory.setVisibility(View.GONE);
        }

        /* Aletsch Arena */
        View grpHighlight = getView().findViewById(R.id.grpHighlight);
        // The highlight group is shown only when the item's "highlight" option is true; it
        // defaults to false.
        if (grpHighlight != null) {
            grpHighlight.setVisibility(si.getOptionBool("highlight", false) ? View.VISIBLE : View.GONE);
        }

        // Price, changed date and teaser follow the same rule as the groups above: shown with the
        // option's text when it is not empty, otherwise GONE.
        View grpPrice = getView().findViewById(R.id.grpPrice);
        TextView txtPrice = (TextView)(getView().findViewById(R.id.txtPrice));
        String price = si.getOptionString("price", null);
        if (grpPrice != null && txtPrice != null && !TextUtils.isEmpty(price)) {
            grpPrice.setVisibility(View.VISIBLE);
            txtPrice.setText(price);
        } else if (grpPrice != null && txtPrice != null) {
            grpPrice.setVisibility(View.GONE);
        }

        View grpChangedDate = getView().findViewById(R.id.grpChangedDate);
        TextView txtChangedDate = (TextView)(getView().findViewById(R.id.txtChangedDate));
        String changed = si.getOptionString("changed", null);
        if (grpChangedDate != null && txtChangedDate != null && !TextUtils.isEmpty(changed)) {
            grpChangedDate.setVisibility(View.VISIBLE);
            txtChangedDate.setText(changed);
        } else if (grpChangedDate != null && txtChangedDate != null) {
            grpChangedDate.setVisibility(View.GONE);
        }

        TextView txtTeaser = (TextView)(getView().findViewById(R.id.txtTeaser));
        String teaser = si.getOptionString("teaser", null);
        if (txtTeaser != null && !TextUtils.isEmpty(teaser)) {
            txtTeaser.setVisibility(View.VISIBLE);
            txtTeaser.setText(teaser);
        } else if (txtTeaser != null) {
            txtTeaser.setVisibility(View.GONE);
        }

        ScreenViewFragment.setTextOrHideIfEmpty(mTxtCopyright, screenSaverSettings.useCatCopyright() ? si.copyright : null);
    }

    /**
     * Uses the layout2 filler unchanged; the only difference, the long time format for
     * aletscharena_generic, is chosen inside that filler.
     */
    private void updateItemLayoutAletschArena(SequenceItem si) {
        updateItemLayout2(si);
    }

    /**
     * Prefixes each message with the resource entry name of the root view's id, or "-" while there
     * is no view.
     */
    protected void log(String logStr) {
        Utils.printDebugMessage(LOG_TAG, "[" + (getView() == null ? "-" : getResources().getResourceEntryName(getView().getId())) + "] " + logStr);
    }
}
