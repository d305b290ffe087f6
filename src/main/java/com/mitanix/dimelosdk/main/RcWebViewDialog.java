/*
 * Shows a web page in a dialog fragment anchored to the bottom of the screen, with a toolbar
 * holding back, forward and close controls, a title, a spinner and a progress bar, all styled from
 * an `RcFragment.Customization`. `showDialog` stores the customization, callback and animation
 * flag and then shows the fragment. `onCreate` and `onCreateDialog` read the url, height and saved
 * state, and `configureDialogWebView` wires the views around one WebView that is kept while the
 * retained fragment lives. A connectivity receiver is registered in `onResume` and removed in
 * `onPause`, and it reloads the page after a skipped or failed load. Page JavaScript can close the
 * dialog or set its title through a bridge object.
 */
package com.mitanix.dimelosdk.main;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.MutableContextWrapper;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.FragmentManager;

import com.mitanix.dimelosdk.R;
import com.mitanix.dimelosdk.helpers.DimeLog;
import com.mitanix.dimelosdk.utilities.DMXUtils;

public class RcWebViewDialog extends AppCompatDialogFragment implements ConnectionChangeReceiver.NetworkRestoredListener {
    private String url;
    private String currentTitle;
    private boolean isAnimated;
    /**
     * Window height in pixels, used with full width; it comes from the "contentViewHeight"
     * argument or from `setContentViewHeight`.
     */
    private int contentViewHeight;
    private WebView webView;
    private ImageView previousImageView;
    private ImageView forwardImageView;
    private TextView titleTextView;
    /**
     * Set when the first load is skipped offline or a load reports an error; `onNetworkRestored`
     * reloads `url` only while this is true, then clears it.
     */
    private boolean webViewErrorLoading;
    /**
     * Last page progress, from 0 to 100, saved across recreation; 100 means loaded and hides the
     * bar.
     */
    private int progress;
    /**
     * Not saved in the bundle, so it is null after the system recreates the fragment, and then no
     * cancel is reported.
     */
    private CancelCallback cancelCallback;
    private RelativeLayout webViewContainer;
    private ProgressBar progressSpinner;
    private ProgressBar progressBar;
    private ConnectionChangeReceiver connectionChangeReceiver;
    private RcFragment.Customization mCustomization;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        // Runs here and in `onCreate`, so `url` and the height are read again each time from the
        // arguments or the saved state.
        initFromBundle(savedInstanceState);

        // Build the Dialog with the saved url
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), isAnimated ?
                R.style.RcWebViewDialogWithAnimationTheme :
                R.style.RcWebViewDialogWithoutAnimationTheme);
        View view = getActivity().getLayoutInflater().inflate(R.layout.rc_web_view_dialog_fragment, null);
        configureDialogWebView(view);

        builder.setView(view);
        AlertDialog alertDialog = builder.create();
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The window is sized and anchored to the bottom before it is shown; `changeDialogHeight`
        // applies the same layout again on each resume.
        alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, contentViewHeight);
        alertDialog.getWindow().setGravity(Gravity.BOTTOM);

        return alertDialog;
    }

    /**
     * Arguments supply the url and height; a saved bundle, when present, then overrides the url
     * and restores title, animation flag and progress. With no bundle, `isAnimated` keeps the
     * value set by `showDialog`.
     */
    private void initFromBundle(Bundle savedInstanceState) {
        if (getArguments() != null) {
            url = getArguments().getString("url");
            contentViewHeight = getArguments().getInt("contentViewHeight");
        }
        if (savedInstanceState == null) return;
        currentTitle = savedInstanceState.getString("currentTitle");
        url = savedInstanceState.getString("url");
        isAnimated = savedInstanceState.getBoolean("isAnimated");
        progress = savedInstanceState.getInt("progress");
    }

    private void configureDialogWebView(View view) {
        View root = view.findViewById(R.id.root);
        Toolbar headerToolbar = view.findViewById(R.id.header_toolbar);
        ImageView closeImageView = view.findViewById(R.id.close_image_view);
        View closeView = view.findViewById(R.id.close_view);
        previousImageView = view.findViewById(R.id.back);
        forwardImageView = view.findViewById(R.id.forward);
        titleTextView = view.findViewById(R.id.title_text_view);
        progressSpinner = view.findViewById(R.id.progress_spinner);
        progressBar = view.findViewById(R.id.progress_bar);
        webViewContainer = view.findViewById(R.id.webView_container);

        // The arrows act only when history allows it; `refreshPreviousAndForwardButtons` keeps
        // their enabled state and tint in step.
        previousImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (webView.canGoBack()) {
                    webView.goBack();
                }
            }
        });

        forwardImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (webView.canGoForward()) {
                    webView.goForward();
                }
            }
        });

        // A customization icon id that does not resolve makes `setImageResource` throw, and the
        // bundled icon is used instead.
        try {forwardImageView.setImageResource(mCustomization.webViewNextButtonIcon);}
        catch (Resources.NotFoundException e){forwardImageView.setImageResource(R.drawable.rc_forward);}

        try {previousImageView.setImageResource(mCustomization.webViewPreviousButtonIcon);}
        catch (Resources.NotFoundException e){previousImageView.setImageResource(R.drawable.rc_back);}


        root.setBackgroundColor(mCustomization.webViewBodyBackgroundColor);
        headerToolbar.setBackgroundColor(mCustomization.webViewHeaderBackgroundColor);
        // The font is replaced only when a custom one is given and differs from the current one.
        if(mCustomization.webViewTitleFont != null && titleTextView.getTypeface() != mCustomization.webViewTitleFont)
            titleTextView.setTypeface(mCustomization.webViewTitleFont);
        // The customization's size is taken as raw pixels, not scaled units.
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCustomization.webViewTitleTextSize);
        titleTextView.setTextColor(mCustomization.webViewTitleTextColor);
        titleTextView.setText(currentTitle);
        progressSpinner.getIndeterminateDrawable().setColorFilter(mCustomization.webViewProgressBarColor, android.graphics.PorterDuff.Mode.SRC_IN);
        // The spinner is shown only when there is no connection at build time; the first progress
        // callback hides it.
        progressSpinner.setVisibility(DMXUtils.checkConnection(getActivity()) ? View.GONE : View.VISIBLE);

        ((LayerDrawable)progressBar.getProgressDrawable()).getDrawable(2).setColorFilter(mCustomization.webViewProgressBarColor, android.graphics.PorterDuff.Mode.SRC_IN);
        // A restored progress of 100 means the page had finished, so no bar is shown.
        progressBar.setVisibility(progress == 100 ? View.GONE : View.VISIBLE);
        progressBar.setProgress(progress);
        try {closeImageView.setImageResource(mCustomization.webViewCloseButtonIcon);}
        catch (Resources.NotFoundException e){closeImageView.setImageResource(R.drawable.rc_close_web_view);}
        ImageViewCompat.setImageTintList(closeImageView, ColorStateList.valueOf(mCustomization.webViewCloseButtonIconColor));
        closeView.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View view) {
                                                                dismiss();
                                                            }
                                                        }
        );

        // On first creation the url is loaded only when online; otherwise the error flag is set so
        // the next network-restored event loads it.
        if (webView == null) {
            // The web view outlives a rotation (retained instance): its context is switched to
            // each new activity, so it holds no finished one.
            webView = new WebView(new MutableContextWrapper(getActivity())) {
                @Override
                protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
                    // Passes true as the focused state whatever the real change was, so the
                    // WebView always handles focus changes as gaining focus.
                    super.onFocusChanged(true, direction, previouslyFocusedRect);
                }

                @Override
                public boolean onCheckIsTextEditor() {
                    return true;
                }
            };
            webView.setFocusable(true);
            webView.setFocusableInTouchMode(true);
            webView.requestFocus(View.FOCUS_DOWN);
            if (DMXUtils.checkConnection(getActivity())) {
                webView.loadUrl(url);
            } else {
                webViewErrorLoading = true;
            }
        } else {
            ((MutableContextWrapper) webView.getContext()).setBaseContext(getActivity());
        }
        // Settings, bridge and clients are applied on every configure, including to a reused
        // WebView, so the clients work with the toolbar views just assigned from the new layout.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        // Page scripts reach `close()` and `setTitle()` through this name.
        webView.addJavascriptInterface(new WebViewJavascriptInterface(), "EMWebviewMessageHandler");
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                DimeLog.d("Error", description + " errorCode: " + errorCode + " failingUrl: " + failingUrl);
                // Only flags the failure; no retry happens here, and the next network-restored
                // event reloads the original `url`, not the failing one.
                webViewErrorLoading = true;
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // The request-based overload forwards to the older one, so both error paths log
                // and set the same flag.
                onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            public void onReceivedTitle(WebView webView, String title) {
                super.onReceivedTitle(webView, title);
                // Empty titles are ignored so the last title stays; the stored title is what
                // `onSaveInstanceState` keeps.
                if (!TextUtils.isEmpty(title)) {
                    RcWebViewDialog.this.currentTitle = title;
                    titleTextView.setText(title);
                }
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

                RcWebViewDialog.this.progress = newProgress;
                // Any progress report means loading has begun, so the offline spinner is hidden.
                progressSpinner.setVisibility(View.GONE);
                progressBar.setProgress(newProgress);
                progressBar.setVisibility(newProgress == 100 ? View.GONE : View.VISIBLE);
                // History can change while a page loads, so the arrow states are refreshed at
                // every progress step.
                refreshPreviousAndForwardButtons();
            }
        });
        // A view can have only one parent, so a reused WebView must first have been removed from
        // the old container, which `onDetach` does.
        webViewContainer.addView(webView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        refreshPreviousAndForwardButtons();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initFromBundle(savedInstanceState);
        if (mCustomization == null) {
            // Recreated by the system after its process ended: the customization is not saved, so
            // the SDK's defaults stand in.
            mCustomization = new RcFragment.Customization(null);
            mCustomization.init(getActivity(), getResources());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("currentTitle", currentTitle);
        outState.putString("url", url);
        outState.putBoolean("isAnimated", isAnimated);
        outState.putInt("progress", progress);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Frees the retained WebView from the old layout so the next `configureDialogWebView` can
        // add it to the new container.
        if (webView.getParent() instanceof ViewGroup) {
            webViewContainer.removeView(webView);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps this instance, including `webView` and its page, when the activity is recreated
        // for a configuration change.
        setRetainInstance(true);
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // As a dialog, the content comes from `onCreateDialog`; only embedded use inflates and
        // configures the layout here.
        if (getShowsDialog()) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        View view = inflater.inflate(R.layout.rc_web_view_dialog_fragment, null, false);
        configureDialogWebView(view);

        return view;
    }

    @Override
    public void onNetworkRestored() {
        // Only a skipped or failed load is repeated; a page that loaded is left as it is.
        if(webViewErrorLoading) {
            webView.loadUrl(url);
            webViewErrorLoading = false;
        }
    }

    /**
     * Called when the dialog is cancelled and when its view is destroyed outside a configuration
     * change.
     */
    interface CancelCallback {
        void onCancel();
    }

    /**
     * Bridge methods are called on a WebView thread, not the UI thread, so `setTitle` posts its
     * view update to the UI thread.
     */
    private class WebViewJavascriptInterface {
        @JavascriptInterface
        public void close() {
            dismiss();
        }

        @JavascriptInterface
        public void setTitle(final String title) {
            // Empty or unchanged titles are dropped before any work is posted to the UI thread.
            if (TextUtils.isEmpty(title) || title.equals(currentTitle)) return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    currentTitle = title;
                    titleTextView.setText(title);
                }
            });
        }
    }

    /**
     * The receiver listens for `CONNECTIVITY_ACTION` only on API M and above; below M nothing is
     * registered, yet the listener is still set.
     */
    private void registerNetworkBroadcast() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            getActivity().registerReceiver(connectionChangeReceiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getActivity().registerReceiver(connectionChangeReceiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        connectionChangeReceiver.setNetworkRestoredListener(this);
    }

    private void unregisterNetworkChanges() {
        try {
            // Unregistering a receiver that was never registered throws
            // `IllegalArgumentException`, as happens below API M; that case is ignored.
            getActivity().unregisterReceiver(connectionChangeReceiver);
        } catch (IllegalArgumentException e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applies the stored height again, since the window may have been rebuilt or the height
        // changed while paused.
        changeDialogHeight();
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // On key release, back first walks the page history; with no history left it
                // dismisses the dialog.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    if (webView.canGoBack()) {
                        webView.goBack();
                        return true;
                    } else {
                        dismiss();
                        return false;
                    }
                }
                return false;
            }
        });

        getDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (cancelCallback != null) {
                    cancelCallback.onCancel();
                }
            }
        });

        if (getActivity() != null) {
            // A new receiver is made on each resume and paired with the unregister in `onPause`,
            // so no receiver outlives the visible period.
            connectionChangeReceiver = new ConnectionChangeReceiver();
            registerNetworkBroadcast();
        }
    }

    @Override
    public void onPause() {
        if (getActivity() != null) {
            unregisterNetworkChanges();
        }
        super.onPause();

    }

    /**
     * Must be called before the dialog is created, because `onCreate` and `configureDialogWebView`
     * read `mCustomization`. A height of "full" makes the dialog non-cancelable; any other value,
     * such as "half", leaves it cancelable.
     */
    void showDialog(RcFragment.Customization customization, FragmentManager fragmentManager, boolean isAnimated, String webViewHeight,
                    String url, CancelCallback cancelCallback) {
        this.cancelCallback = cancelCallback;
        this.mCustomization = customization;
        this.isAnimated = isAnimated;
        setStyle(STYLE_NO_TITLE, isAnimated ? R.style.RcWebViewDialogWithAnimationTheme : R.style.RcWebViewDialogWithoutAnimationTheme);
        setCancelable(!webViewHeight.equals("full"));
        show(fragmentManager, "rc_web_view_dialog");
    }

    /**
     * Needs an existing dialog, because `changeDialogHeight` uses `getDialog()` at once.
     */
    void setContentViewHeight(int contentViewHeight) {
        this.contentViewHeight = contentViewHeight;
        changeDialogHeight();
    }

    private void changeDialogHeight() {
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, this.contentViewHeight);
        getDialog().getWindow().setGravity(Gravity.BOTTOM);
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance()) {
            // Clearing the dismiss message keeps the retained dialog from being dismissed when its
            // view is torn down for a rotation.
            getDialog().setDismissMessage(null);
        }
        // On a rotation the retained dialog is shown again at once: it is not cancelled.
        if (cancelCallback != null && !getActivity().isChangingConfigurations()) {
            cancelCallback.onCancel();
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Not called on a rotation (retained instance): the dialog is gone for good.
        if (webView != null) {
            webView.destroy();
        }
    }

    /**
     * Each arrow is enabled and tinted with the enabled or disabled color according to whether the
     * WebView can move that way in its history.
     */
    private void refreshPreviousAndForwardButtons() {
        previousImageView.setEnabled(webView.canGoBack());
        ImageViewCompat.setImageTintList(previousImageView, ColorStateList.valueOf(webView.canGoBack() ? mCustomization.webViewNextPreviousButtonIconEnabledColor :
                mCustomization.webViewNextPreviousButtonIconDisabledColor));
        forwardImageView.setEnabled(webView.canGoForward());
        ImageViewCompat.setImageTintList(forwardImageView, ColorStateList.valueOf(webView.canGoForward() ? mCustomization.webViewNextPreviousButtonIconEnabledColor :
                mCustomization.webViewNextPreviousButtonIconDisabledColor));
    }
}
