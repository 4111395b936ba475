/*
 * Provides an address bar that drives a WebView supplied from outside through setWebView, with
 * back, forward, home and refresh/stop buttons and an editable URL field. The buttons act on the
 * WebView only once one is set. The owner calls updateUI to copy the WebView's URL, history and
 * loading state into the bar. updateUI also sets the refresh button's tag, which decides whether
 * the next tap stops or reloads. Typing a URL and confirming it with Go, Done or Enter loads it
 * and hides the keyboard, and focusing the field animates extra top padding onto the bar.
 */
package de.selnora.android.et4pagesstick.fragment;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import de.selnora.android.et4pagesstick.R;
import de.selnora.android.et4pagesstick.util.Utils;

public class WebViewAddressBarFragment extends Fragment {

    private ImageButton _btnBack, _btnForward, _btnHome, _btnRefresh;
    private EditText _txtUrl;
    /**
     * Stays null until setWebView is called; each button handler and updateUI checks for null
     * first.
     */
    private WebView _webView;

    /**
     * The refresh button's tag is compared by reference to this constant, which works because
     * updateUI stores this exact instance as the tag.
     */
    private static final String TAG_REFRESH_IS_STOP = "stop";

    public void setWebView(WebView webView) {
        this._webView = webView;
    }
    public WebView getWebView() {
        return _webView;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_web_view_address_bar, container, false);
        _btnBack = (ImageButton) v.findViewById(R.id.btn_back);
        _btnForward = (ImageButton) v.findViewById(R.id.btn_forward);
        _btnHome = (ImageButton) v.findViewById(R.id.btn_home);
        _btnRefresh = (ImageButton) v.findViewById(R.id.btn_refresh);
        _txtUrl = (EditText) v.findViewById(R.id.txt_url);

        _btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No WebView set means the tap does nothing; canGoBack keeps goBack from running
                // on an empty history.
                if (_webView != null) {
                    if( _webView.canGoBack() )
                        _webView.goBack();
                }
            }
        });

        _btnForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_webView != null) {
                    if( _webView.canGoForward() )
                        _webView.goForward();
                }
            }
        });

        // Assumes this fragment is nested inside a WebViewFragment; any other parent makes the
        // cast throw.
        _btnHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((WebViewFragment)getParentFragment()).loadStartPage(true);
            }
        });

        _btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_webView != null) {
                    // The tag is TAG_REFRESH_IS_STOP only while updateUI last saw the page still
                    // loading, so the button stops the load then and reloads otherwise.
                    if (_btnRefresh.getTag() == TAG_REFRESH_IS_STOP)
                        _webView.stopLoading();
                    else
                        _webView.reload();
                }
            }
        });
        _txtUrl.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // handle 'go' and 'done' and if enter is pressed manually, consider key down action only
                if (actionId == EditorInfo.IME_ACTION_GO
                    || actionId == EditorInfo.IME_ACTION_DONE
                    || event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Returning false below leaves the event unconsumed, so the key listener
                    // further down still sees the Enter key-up.
                    onGoUrl();
                    v.clearFocus();
                    // hide soft keyboard input
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                return false;
            }
        });
        _txtUrl.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                Utils.printDebugMessage("WebViewAddressBarFragment", "onKey " + keyCode + " " + (event == null ? "" : event.toString()) );
                // handle 'enter' and if that is pressed manually, consider key up action only
                if (event != null && keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    onGoUrl();
                    v.clearFocus();
                    // hide soft keyboard input
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    // Consumes the Enter key-up so the EditText does not also insert a newline.
                    return true;
                }
                return false;
            }
        });
        _txtUrl.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                final View barView = WebViewAddressBarFragment.this.getView();
                if( barView != null ) {
                    // Animates the bar's top padding from its current value to 35 pixels when
                    // focused, or back to 0, over 200 ms; starting from the current padding keeps
                    // a quick focus change from jumping.
                    ValueAnimator animator = ValueAnimator.ofInt(barView.getPaddingTop(), hasFocus ? 35 : 0);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            // Only the top padding is animated; left, right and bottom are reset
                            // to 0 on every frame.
                            barView.setPadding(0, (Integer)valueAnimator.getAnimatedValue(), 0, 0);
                        }
                    });
                    animator.setDuration(200);
                    animator.start();
                }
            }
        });

        return v;
    }

    private void onGoUrl() {
        try {
            String url = _txtUrl.getText().toString();
            // attach default http scheme, if not already entered by user; other schemes
            // like ftp or content are passed through unchanged
            if( !url.contains("://") )
                url = "http://" + url;
            _webView.loadUrl(url);
        } catch (Exception ex) {
            // Any exception while reading the field or loading, including no WebView set, is
            // logged and not rethrown.
            Utils.printDebugMessage("WebViewAddressBarFragment", "error loading url", ex);
        }
    }

    public void updateUI(String overrideUrl){
        if( _webView != null && getActivity() != null ) {
            // A non-null overrideUrl wins over the WebView's own URL, e.g. to show a URL before
            // getUrl reports it.
            String url = (overrideUrl == null ? _webView.getUrl() : overrideUrl);
            // Pages loaded from the app's assets show an empty field rather than their asset path.
            _txtUrl.setText(isInternalUrl(url)?"":url);
            _btnBack.setEnabled(_webView.canGoBack());
            _btnForward.setEnabled(_webView.canGoForward());
            int fg = getResources().getColor(R.color.address_bar_fg);
            int fgDisabled = Color.argb(255,128,128,128);
            _btnBack.setColorFilter(_btnBack.isEnabled()?fg:fgDisabled);
            _btnForward.setColorFilter(_btnForward.isEnabled()?fg:fgDisabled);
            // Progress below 100 counts as still loading, so the button shows the close icon and
            // gets the stop tag; at 100 it shows refresh and the tag is cleared.
            boolean isLoadFinished = (_webView.getProgress() == 100);
            _btnRefresh.setImageDrawable(getResources().getDrawable(isLoadFinished ? R.drawable.ic_refresh_white_24dp : R.drawable.ic_close_white_24dp));
            _btnRefresh.setTag(isLoadFinished ? null : TAG_REFRESH_IS_STOP );
        }
    }

    /**
     * A null url, from a WebView that has no page yet, is not internal.
     */
    private static boolean isInternalUrl(String url) {
        return url != null && url.startsWith("file:///android_asset");
    }

}
