/*
 * Shows a tutorial image over the screen at most once per process session, when the screen saver
 * settings enable it and supply a URL. maybeShowTutorial makes the view visible and loads the
 * image with Glide. A touch or a failed load calls onAnyKey, which hides the view and sets the
 * static session flag, so later calls return false.
 */
package de.selnora.android.et4pagesstick.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.StringSignature;

import de.selnora.android.et4pagesstick.R;
import de.selnora.android.et4pagesstick.settings.ScreenSaverSettings;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;

public class TutorialFragment extends Fragment {

    /**
     * Static, so it is shared by all instances and survives fragment recreation until the process
     * ends. It is set only once the view has actually been hidden.
     */
    public static boolean didShowTutorialInSession;

    //region Fields
    private ImageView tutorialImage;
    //endregion

    //region onCreate
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tutorial, container, false);
        tutorialImage = (ImageView) view.findViewById(R.id.tutorial_image);

        view.setOnTouchListener(onTouch);

        return view;
    }
    //endregion

    //region Tutorial
    View.OnTouchListener onTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            onAnyKey();
            return true;
        }
    };

    private String getImageUrl() {
        ScreenSaverSettings s = ScreenSaverSettings.get(getContext());
        if (!s.useTutorial()) {
            return null;
        }

        String url = s.getTutorialUrl();
        if (url != null && url.length() != 0) {
            if (!url.startsWith("http")) {
                url = "https://static.example/" + url;
            }
            return url;
        }

        return null;
    }

    public boolean maybeShowTutorial() {

        // Returns false without showing anything if the tutorial was already dismissed, no URL is
        // configured, or the view has not been created yet. The settings are read a second time
        // for the URL below.
        if (!didShowTutorialInSession && getImageUrl() != null) {
            if (getView() == null) {
                return false;
            }

            getView().setVisibility(View.VISIBLE);

            String url = getImageUrl();
            // The signature is today's date truncated to midnight, so Glide's cache key changes
            // once a day. A cached image is reused within a day and fetched again on the next.
            Date today = DateUtils.truncate(new Date(), Calendar.DATE);

            Glide.with(getActivity())
                    .load(url)
                    .asBitmap()
                    .signature(new StringSignature(today.toString()))
                    .listener(imageLoadingListener)
                    .into(tutorialImage);

            return true;
        }

        return false;
    }

    /**
     * Does nothing before the view exists, so the session flag stays unset and the tutorial can
     * still be shown later.
     */
    public void onAnyKey() {
        if (getView() != null) {
            getView().setVisibility(View.GONE);
            didShowTutorialInSession = true;
        }
    }

    /**
     * A failed load dismisses the tutorial at once instead of leaving an empty overlay. Returning
     * false in both callbacks leaves Glide's default handling of the target in place.
     */
    private RequestListener<String, Bitmap> imageLoadingListener = new RequestListener<String, Bitmap>() {
        @Override
        public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
            if (e != null) {
                e.getMessage();
            }
            onAnyKey();
            return false;
        }

        @Override
        public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
            return false;
        }
    };
    //endregion

}
