/*
 * Runs one chat conversation screen. It shows the message list, backed by the shared data manager,
 * an input bar whose text is kept as a draft, an attachment footer (gallery strip, camera,
 * location, document) and a web view dialog for structured agent messages. onCreate gets the API
 * instance through a retained fragment and builds the polling task. onViewCreated wires the views
 * and the adapter, onResume registers observers, fetches newest or missed messages and restores
 * the draft, and onPause undoes all of that and saves data and draft. Data changes arrive through
 * messageObserver, whose adapter updates all go through run(), so they happen on the main thread
 * only while the chat is alive and are followed by a debounced mark-as-read. Sends go through
 * dataManager.addMessage with sendMessageCallback, which pauses polling until the send settles and
 * then fetches missed messages; almost every step branches on isThreadsEnabled(), with threadUuid
 * selecting the thread and the draft key.
 */
package com.mitanix.dimelosdk.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mitanix.dimelosdk.Models.Attachment;
import com.mitanix.dimelosdk.Models.Message;
import com.mitanix.dimelosdk.Models.RCStructuredMessageContentItem;
import com.mitanix.dimelosdk.Models.RCStructuredMessageItem;
import com.mitanix.dimelosdk.Models.SourceInfo;
import com.mitanix.dimelosdk.R;
import com.mitanix.dimelosdk.helpers.AnimationHelpers.MitanixChatAnimatorHelper;
import com.mitanix.dimelosdk.helpers.AttachmentData;
import com.mitanix.dimelosdk.helpers.BitmapHelper;
import com.mitanix.dimelosdk.helpers.DimeLog;
import com.mitanix.dimelosdk.helpers.FileCallable;
import com.mitanix.dimelosdk.helpers.Image.ImageData;
import com.mitanix.dimelosdk.helpers.RetainedFragment;
import com.mitanix.dimelosdk.helpers.attachments.AttachmentsState;
import com.mitanix.dimelosdk.utilities.CameraIntentHelper;
import com.mitanix.dimelosdk.utilities.CursorRecyclerViewAdapter;
import com.mitanix.dimelosdk.utilities.DMXUtils;
import com.mitanix.dimelosdk.utilities.MitanixBinder;
import com.mitanix.dimelosdk.utilities.MitanixTaskDelayer;
import com.mitanix.dimelosdk.utilities.DividerItemDecoration;
import com.mitanix.dimelosdk.utilities.DrawableGenerator;
import com.mitanix.dimelosdk.utilities.GalleryCursorAdapter;
import com.mitanix.dimelosdk.utilities.GalleryLoader;
import com.mitanix.dimelosdk.utilities.RcResizeWithAnimation;
import com.mitanix.dimelosdk.utilities.ShareDocTask;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements FileCallable so that onCompleted can act as the share fallback when a downloaded
 * attachment has no viewer app.
 */
public class Chat extends RcFragment implements FileCallable {
    /**
     * Key set to true in the message context info on the first send after the chat was opened from
     * the create-thread button, and removed again on later sends.
     */
    private static final String IDENTITY_INITIATED_THREAD = "identity_initiated_thread";
    /**
     * Stays null until setToolbarVisibility is called; onViewCreated then defaults it to true, and
     * showFragmentNavigationBarAndEnableClick turns a false into true after the first send.
     */
    private Boolean toolbarVisibility;
    private String threadUuid;
    private Boolean threadIsClosed = false;
    private Boolean fromThreadActivity = false;
    private Boolean isNewThread = false;
    private Boolean isAutomaticNewThread = false;
    public static final String FILE_NAME_ARG = "fileName";
    public static final String NAVIGATION_BAR_TITLE_COLOR = "navigationBarTitleColor";
    public static final String NAVIGATION_BAR_ITEM_TINT_COLOR = "navigationBarItemTintColor";
    public static final String NAVIGATION_BAR_TITLE_FONT = "navigationBarTitleFont";
    /**
     * Static, so one flag is shared by every Chat instance: it blocks a second full-screen
     * attachment opening while one is in progress, and is cleared in onResume or when a download
     * returns no Uri.
     */
    private static Boolean attachmentViewOpened = false;

    /**
     * Static, so the list set by the last caller is used by every instance; refreshThreadsFragment
     * only uses it when the chat was not opened from the thread activity.
     */
    private static ThreadsListFragment mThreadsListFragment;

    /**
     * Stores the list that refreshThreadsFragment asks to reload when the user leaves this chat.
     */
    public void setThreadsListFragment(final ThreadsListFragment threadsListFragment) {
        Chat.mThreadsListFragment = threadsListFragment;
    }

    /**
     * Share fallback: sends the content Uri through ACTION_SEND with DIALOG_REQUEST, so that
     * onActivityResult dismisses the static progress dialog when that activity returns a non-OK
     * result.
     */
    @Override
    public void onCompleted(final Uri uri) {
        final Intent share = new Intent(Intent.ACTION_SEND);
        share.setData(uri);
        share.putExtra(Intent.EXTRA_STREAM, uri);
        // Goes through the parent fragment when nested, so the result lands where the host expects
        // it.
        startActivityForResultTakingCareOfParent(share, DIALOG_REQUEST);
    }

    /**
     * Set by uploadFile; a non-null value at send success makes sendMessageCallback delete the
     * cache directory and clear it.
     */
    private String selectedFilePath = null;
    /**
     * Remembers whether the field was empty, so the message field margin animation runs only on
     * the empty-to-text and text-to-empty transitions and not on every keystroke.
     */
    private String previousText = "";

    /**
     * Read from source info in onResume and updated by sourceInfoObserver; when false,
     * startAnimation does nothing and the video call button is hidden.
     */
    private boolean mEmbeddedVideoEnabled;

    /**
     * Request codes that onActivityResult sorts on; PLACE_PICKER_REQUEST is not sent by any
     * starter in this class.
     */
    private static final int GALLERY_ACTIVITY_REQUEST = 2;
    private static final int PLACE_PICKER_REQUEST = 3;
    private static final int PHOTO_CAMERA_ACTIVITY_REQUEST = 4;
    private static final int PHOTO_VIDEO_ACTIVITY_REQUEST = 6;
    private static final int DOCUMENT_ACTIVITY_REQUEST = 7;
    private static final int VIDEO_ACTIVITY_REQUEST = 8;
    /**
     * Page size used for every newest, older, missed and between-dates message request.
     */
    private static final int MESSAGE_LIMIT = 20;
    /**
     * Used for the share intent; a non-OK result with this code dismisses the progress dialog.
     */
    private static final int DIALOG_REQUEST = 5;
    private RecyclerView mMessagesRecyclerView;
    private RecyclerView.Adapter mMessagesAdapter;

    private LinearLayoutManager mMessagesLayoutManager;
    private FloatingActionButton openGalleryButton;
    private RecyclerView mGalleryRecyclerView;
    private MitanixTaskDelayer polling;
    private Mitanix.MitanixInternal mApiInstance;

    private EditText mMessageField;
    private View mChatInputBar;

    private GalleryLoader mGalleryLoader;
    private ArrayList<Object> mSelectedGalleryImages;
    /**
     * Set when a saved scroll position is restored, so the next messageObserver.onChanged keeps
     * that position instead of jumping to the last item; cleared after that one onChanged.
     */
    private boolean mKeepMessageListPosition;
    /**
     * Layout manager state taken in onPause and restored once, then cleared, by restoreChatState.
     */
    private Parcelable messageListState;
    /**
     * Static so it outlives the fragment; displayAttachementFullScreen rebuilds it when its owner
     * activity differs from the current one.
     */
    private static ProgressDialog dialog;
    private TextView titleView;
    private View backView;
    private ImageView backButton;
    private boolean backDisabled;
    private TextView badgeView;
    /**
     * Unread counts taken from the arguments; the badge shows globalUnreadCount minus
     * currentThreadUnreadCount.
     */
    private int currentThreadUnreadCount;
    private int globalUnreadCount;
    private boolean fromCreateThreadButton;
    /**
     * Height used to size the web view dialog; portrait and landscape values are cached
     * separately, and 0 means not measured yet, which makes onResume measure after layout.
     */
    private int chatViewHeight;
    private int chatViewHeightOnPortraitMode;
    private int chatViewHeightOnLandscapeMode;
    private View root;
    /**
     * Target, height mode and url of the last web content the user asked for; saved in the
     * instance state so updateWebViewDialogHeight can resize an open dialog after recreation.
     */
    private String target;
    private String webViewHeight;
    private String url;
    /**
     * Last dialog created by showWebViewDialogExternally; reset to null by the cancel callbacks
     * through resetWebViewDialogInstance.
     */
    private RcWebViewDialog webViewDialog;

    private ImageView sendVideoCallRequestButton;

    /**
     * Looks up a headless RetainedFragment by tag and adds it if missing, so the internal API
     * object survives activity recreation. commitAllowingStateLoss keeps the add from throwing
     * once state has been saved.
     */
    private void dealWithRetainedFragment() {
        final FragmentManager fm = getActivity().getSupportFragmentManager();

        RetainedFragment dataFragment = (RetainedFragment) fm.findFragmentByTag("mitanix_internal_retained_fragment");

        if (dataFragment == null) {
            dataFragment = new RetainedFragment();
            fm.beginTransaction()
                    .add(dataFragment, "mitanix_internal_retained_fragment")
                    .commitAllowingStateLoss();
        }

        // Data is set on the fragment object right away, before the asynchronous commit, so
        // mApiInstance can be read on the next line even on first creation.
        if (dataFragment.getData() == null) {
            dataFragment.setData(Mitanix.getInstancePrivate(getActivity()).mMitanixInternal);
        }

        mApiInstance = (Mitanix.MitanixInternal) dataFragment.getData();

    }

    /**
     * With a parent fragment, the chat counts as visible only if both its own and the parent's
     * user-visible hint and visibility are true; polling, scrolling and mark-as-read all rely on
     * this.
     */
    boolean isChatVisible() {
        final boolean appVisible;
        if (getParentFragment() == null) {
            appVisible = getUserVisibleHint() && isVisible();
        } else {
            appVisible = getUserVisibleHint() && getParentFragment().getUserVisibleHint()
                    && isVisible() && getParentFragment().isVisible();
        }
        return appVisible;
    }

    /**
     * The retained fragment is handled first because the sync step below and every later lifecycle
     * method need mApiInstance.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dealWithRetainedFragment();

        final Bundle bundle = getArguments();

        // Restores the web view parameters and cached heights saved in onSaveInstanceState;
        // missing ints default to 0, meaning they are measured again.
        if (savedInstanceState != null) {
            url = savedInstanceState.getString("url");
            target = savedInstanceState.getString("target");
            webViewHeight = savedInstanceState.getString("webViewHeight");
            chatViewHeight = savedInstanceState.getInt("chatViewHeight", 0);
            chatViewHeightOnPortraitMode = savedInstanceState.getInt("chatViewHeightPortrait", 0);
            chatViewHeightOnLandscapeMode = savedInstanceState.getInt("chatViewHeightLandscape", 0);
        }

        // Thread arguments are read only when threads are enabled, so without threads threadUuid
        // stays null and every request and draft uses the single-chat variants.
        if (Mitanix.getInstance().isThreadsEnabled() && bundle != null) {
            threadUuid = bundle.getString("threadUuid");
            threadIsClosed = bundle.getBoolean("threadClosed");
            isNewThread = bundle.getBoolean("isNewThread");
            fromThreadActivity = bundle.getBoolean("fromThreadActivity");
            fromCreateThreadButton = bundle.getBoolean("fromCreateThreadButton");
            if (fromThreadActivity) {
                if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                }
            }
        }

        // Created once per instance. Each tick fetches missed messages when the chat is visible,
        // otherwise only reschedules itself, so polling keeps running in the background without
        // network calls until the chat is shown again.
        if (polling == null) {
            polling = new MitanixTaskDelayer(new Runnable() {
                @Override
                public void run() {
                    // With no activity the chat unregisters itself from the singleton; the rest of
                    // the tick still runs.
                    if (getActivity() == null) {
                        Mitanix.getInstance().unRegisterChat(Chat.this, "onCreate");
                    }
                    if (Mitanix.getInstance().isThreadsEnabled()) {
                        if (isChatVisible()) {
                            // Marks the fetch as coming from polling rather than from onResume,
                            // which lets processOnItemRangeInserted auto-open a survey web view
                            // for new messages.
                            appDidBecomeActive = false;
                            requestMissedMessages(threadUuid);
                        } else {
                            startRefreshMessageTask();
                        }
                    } else {
                        if (isChatVisible()) {
                            appDidBecomeActive = false;
                            requestMissedMessages(null);
                        } else {
                            startRefreshMessageTask();
                        }
                    }

                }
            });
        }

        // Asks the data manager to handle messages still waiting for sync, for this thread when a
        // non-empty uuid exists, otherwise with null.
        if (mApiInstance != null && mApiInstance.dataManager != null) {
            if (Mitanix.getInstance().isThreadsEnabled() && threadUuid != null && threadUuid.length() > 0) {
                mApiInstance.dataManager.takeCareOfMessagesWaitingForSync(threadUuid);
            } else {
                mApiInstance.dataManager.takeCareOfMessagesWaitingForSync(null);
            }
        }

        // The instance is retained across configuration changes only for the embedded thread case,
        // not when hosted by the thread activity.
        if (Mitanix.getInstance().isThreadsEnabled() && !fromThreadActivity) {
            setRetainInstance(true);
        }
    }

    /**
     * Saves web view state and heights, and saves the scroll position only when the last item is
     * not completely visible. A chat sitting at the bottom therefore stays at the bottom after
     * recreation, through the scroll-to-last in onChanged.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("url", url);
        outState.putString("target", target);
        outState.putString("webViewHeight", webViewHeight);
        outState.putInt("chatViewHeight", chatViewHeight);
        outState.putInt("chatViewHeightPortrait", chatViewHeightOnPortraitMode);
        outState.putInt("chatViewHeightLandscape", chatViewHeightOnLandscapeMode);
        if (mMessagesLayoutManager != null && mMessagesAdapter != null &&
                mMessagesLayoutManager.findLastCompletelyVisibleItemPosition() != mMessagesAdapter.getItemCount() - 1) {
            outState.putParcelable("mitanix_chat_scroll_position", mMessagesLayoutManager.onSaveInstanceState());
        }
    }

    /**
     * Current look of the send button, so the scale animation runs only when the look actually
     * changes.
     */
    private boolean isColored = false;

    /**
     * The send button is enabled when at least one gallery image is selected or the field has
     * text. Example: empty text with one selected image gives the enabled color; removing that
     * image with empty text switches back to the disabled color.
     */
    void toggleSendButtonImageViewColor() {
        if (getView() == null) return;
        final int textLen = mMessageField.getText().length();
        final View sendButton = getView().findViewById(R.id.mitanix_send_button);
        final ImageView sendButtonImageView = getView().findViewById(R.id.mitanix_send_button_image_view);
        // Selected images take priority: with a selection, text length is not checked.
        if (mSelectedGalleryImages.size() > 0) {
            if (!isColored) {
                MitanixChatAnimatorHelper.scaleHideAndShow(sendButton, new Runnable() {
                    @Override
                    public void run() {
                        setEnabledColorButton(sendButtonImageView, R.drawable.mitanix_send_button);
                    }
                });
                isColored = true;
            }
        } else if (mSelectedGalleryImages.size() == 0) {
            // The field is only read here; the text must be non-empty to enable sending without a
            // gallery selection.
            if (textLen > 0) {
                if (!isColored) {
                    MitanixChatAnimatorHelper.scaleHideAndShow(sendButton, new Runnable() {
                        @Override
                        public void run() {
                            setEnabledColorButton(sendButtonImageView, R.drawable.mitanix_send_button);
                        }
                    });
                    isColored = true;
                }
            } else if (isColored) {
                // The tint changes inside the animation runnable, so the new drawable appears
                // during the scale-out/in rather than before it.
                MitanixChatAnimatorHelper.scaleHideAndShow(sendButton, new Runnable() {
                    @Override
                    public void run() {
                        sendButtonImageView.setImageDrawable(DrawableGenerator.getTintedDrawableWithColor(
                                sendButtonImageView.getContext(),
                                R.drawable.mitanix_send_button,
                                getCustomization().sendButtonDisabledColor
                        ));
                    }
                });
                isColored = false;
            }
        }
        // Enabled state always follows isColored, even when no animation ran.
        sendButton.setEnabled(isColored);
    }

    /**
     * When sendButtonEnabledColor is -2, the tint comes from an app color resource named
     * mitanix_send_button_enabled_color if the package defines one (getIdentifier returns 0 when
     * it does not), and otherwise from the drawable's default tint.
     */
    private void setEnabledColorButton(ImageView imageView, @DrawableRes int drawableRes) {
        if (getCustomization().sendButtonEnabledColor == -2) {
            int mitanix_send_button_color_id = getResources().getIdentifier("mitanix_send_button_enabled_color", "color", getContext().getPackageName());
            if (mitanix_send_button_color_id != 0) {
                imageView.setImageDrawable(DrawableGenerator.getTintedDrawableWithColorId(
                        imageView.getContext(),
                        drawableRes,
                        mitanix_send_button_color_id
                ));
            } else {
                imageView.setImageDrawable(
                        DrawableGenerator.getTintedDrawable(
                                imageView.getContext(),
                                drawableRes
                        )
                );
            }
        } else {
            imageView.setImageDrawable(DrawableGenerator.getTintedDrawableWithColor(
                    imageView.getContext(),
                    drawableRes,
                    getCustomization().sendButtonEnabledColor
            ));
        }
    }

    /**
     * Notifies the listener's onOpen each time the view is created, then inflates without
     * attaching, as onCreateView requires.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final Mitanix.MitanixListener listener = Mitanix.getInstance().getMitanixListener();
        if (listener != null) {
            listener.onOpen(Mitanix.getInstance());
        }
        root = inflater.inflate(R.layout.mitanix_chat_view, container, false);
        return root;
    }

    /**
     * The attachment button toggles the footer when attachments are enabled for this activity;
     * otherwise it is removed from the layout.
     */
    private void setupAttachmentSelectionToolbar(View view) {
        View attachmentButton = view.findViewById(R.id.mitanix_attachment_image_view);
        if (AttachmentsState.isAttachmentsEnabled(getActivity())) {
            attachmentButton.setOnClickListener(toggleAttachmentListener);
        } else {
            attachmentButton.setVisibility(View.GONE);
        }
    }

    public Boolean getAutomaticNewThread() {
        return isAutomaticNewThread;
    }

    public void setAutomaticNewThread(Boolean automaticNewThread) {
        isAutomaticNewThread = automaticNewThread;
    }

    /**
     * Builds the footer options each time the footer is opened. The gallery needs a storage or
     * media permission, depending on the API level, plus the library setting. When askPermission
     * returns false, the gallery is hidden, and onRequestPermissionsResult calls this method again
     * once the permission is granted.
     */
    private void setupAttachmentSelectionToolbarButtons(View view) {
        final boolean galleryPermission;
        boolean galleryEnable = AttachmentsState.isLibraryAttachmentEnabled();
        // Below API 33 gallery access uses READ_EXTERNAL_STORAGE; from API 33 on it uses
        // READ_MEDIA_IMAGES.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            galleryPermission = galleryEnable && MitanixPermission.askPermission(this, MitanixPermission.Permission.READ_EXTERNAL_STORAGE);
        } else {
            galleryPermission = galleryEnable && MitanixPermission.askPermission(this, MitanixPermission.Permission.READ_MEDIA_IMAGES);
        }
        final boolean cameraPermission = AttachmentsState.isCameraAttachmentEnabled(view.getContext());
        final boolean locationPermission = AttachmentsState.isLocationAttachmentEnabled(view.getContext());
        final boolean documentPermission = AttachmentsState.isDocumentAttachmentEnabled();


        toggleAttachmentOptionIfEnabled(view, R.id.open_gallery_fab, galleryPermission, openGalleryListener);
        toggleAttachmentOptionIfEnabled(view, R.id.gallery_image_view, galleryPermission, openGalleryListener);
        toggleAttachmentOptionIfEnabled(view, R.id.photo_camera_image_view, cameraPermission, openPhotoCameraListener);
        toggleAttachmentOptionIfEnabled(view, R.id.my_location_image_view, locationPermission, openMyLocationListener);
        toggleAttachmentOptionIfEnabled(view, R.id.my_document_image_view, documentPermission, openExternalStorageWithDocumentListener);
        // The footer only slides in when at least one option is available, so a fully disabled set
        // leaves it hidden.
        if (galleryPermission ||
                cameraPermission ||
                locationPermission ||
                documentPermission
        ) {
            showFooter(view.findViewById(R.id.footer));
        }
        // Runs after the footer is shown, so the footer height matches whether the gallery strip
        // is present.
        toggleGalleryView(view, galleryPermission);
    }

    public void setToolbarVisibility(Boolean toolbarVisibility) {
        this.toolbarVisibility = toolbarVisibility;
    }

    /**
     * With the permission, loads or refreshes the gallery as a horizontal strip and sets the
     * footer to the full footer height; without it, the footer shrinks to the height of the
     * selector row.
     */
    private void toggleGalleryView(View view, boolean permission) {
        View footer = view.findViewById(R.id.footer);
        ViewGroup.LayoutParams footerLayoutParams = footer.getLayoutParams();
        if (permission) {
            initOrRefreshGallery();
            mGalleryRecyclerView.setNestedScrollingEnabled(true);
            mGalleryRecyclerView.setHasFixedSize(true);
            setSupportsChangeAnimations();

            LinearLayoutManager galleryLayoutManager = new LinearLayoutManager(getActivity());
            galleryLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            mGalleryRecyclerView.setLayoutManager(galleryLayoutManager);
            footerLayoutParams.height = getContext().getResources().getDimensionPixelSize(R.dimen.mitanix_footer_height);
        } else {
            // The footer takes the selector's layout height, so only the icon row stays visible.
            View attachmentSelector = view.findViewById(R.id.attachment_selector);
            footerLayoutParams.height = attachmentSelector.getLayoutParams().height;
        }
        footer.setLayoutParams(footerLayoutParams);
    }

    /**
     * Disabled options are set to GONE rather than disabled, so the remaining icons take up the
     * row.
     */
    private void toggleAttachmentOptionIfEnabled(View view, int itemId, Boolean enabled, View.OnClickListener onClickListener) {
        View item = view.findViewById(itemId);
        if (enabled) {
            item.setOnClickListener(onClickListener);
            item.setVisibility(View.VISIBLE);
        } else {
            item.setVisibility(View.GONE);
        }
    }

    /**
     * In thread mode, sets up the host toolbar (title, back, badge) and the input bar state first.
     * It then wires the send button, gallery, video call button, message field with draft, message
     * list, customization and the scroll listener, in that order.
     */
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        mChatInputBar = view.findViewById(R.id.mitanix_chat_inputbar);
        // The whole toolbar and badge block applies only to thread mode.
        if (Mitanix.getInstance().isThreadsEnabled()) {
            String title = "";
            // Defaults to a visible toolbar unless setToolbarVisibility ran before the view was
            // created.
            if (toolbarVisibility == null) {
                toolbarVisibility = true;
            }
            if (getActivity().findViewById(R.id.toolbar_fragment) != null) {
                getActivity().findViewById(R.id.toolbar_fragment).setVisibility(toolbarVisibility ? View.VISIBLE : View.GONE);
                getActivity().findViewById(R.id.toolbar_fragment).setBackgroundColor(mCustomization.fragmentHeaderColor);
            }
            View parentView = null;
            // A custom toolbar from the host activity is preferred; the fragment toolbar is the
            // fallback.
            if (getActivity().findViewById(R.id.rc_custom_toolbar) != null) {
                parentView = getActivity().findViewById(R.id.rc_custom_toolbar);
            } else if (getActivity().findViewById(R.id.toolbar_fragment) != null) {
                parentView = getActivity().findViewById(R.id.toolbar_fragment);
            }
            if (parentView != null) {
                parentView.setVisibility(View.VISIBLE);
                backButton = parentView.findViewById(R.id.back_button);
                backView = parentView.findViewById(R.id.back_view);
                titleView = parentView.findViewById(R.id.title_text_view);

                //Badge customization
                badgeView = parentView.findViewById(R.id.backBadge);
                badgeView.setTextColor(mCustomization.badgeTextColor);
                // The badge background must be a GradientDrawable in the layout, or this cast
                // fails.
                GradientDrawable badgeTextViewDrawable = (GradientDrawable) badgeView.getBackground();
                badgeTextViewDrawable.setColor(mCustomization.badgeBackgroundColor);
                badgeView.setBackground(badgeTextViewDrawable);
                if (mCustomization.badgeFont != null && badgeView.getTypeface() != mCustomization.badgeFont) {
                    badgeView.setTypeface(mCustomization.badgeFont);
                }

                badgeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) mCustomization.badgeTextSize);
            }

            // Without arguments the title, unread counts and input bar state stay at their
            // defaults.
            final Bundle arguments = getArguments();
            if (arguments != null) {
                globalUnreadCount = arguments.getInt("globalUnreadCount");
                currentThreadUnreadCount = arguments.getInt("localUnreadCount");
                backDisabled = arguments.getBoolean("backDisabled");
                if (fromThreadActivity) {
                    // The thread activity passes its own title; the embedded case shows the
                    // back-to-all-chats label.
                    title = arguments.getString("title");
                } else {
                    title = getResources().getString(R.string.rc_back_to_all_chats);
                }
                titleView.setText(title);

                if (mCustomization.backToAllChatsFont != null && titleView.getTypeface() != mCustomization.backToAllChatsFont) {
                    titleView.setTypeface(mCustomization.backToAllChatsFont);
                }

                titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) mCustomization.backToAllChatsTextSize);

                // The input bar follows the thread's closed state, except when the last message is
                // an agent quick-replies message with text input disabled; in that case it is left
                // as it is.
                if (!mApiInstance.dataManager.getMessagesList().isEmpty()) {
                    if (mApiInstance.dataManager.getMessagesList()
                            .get(mApiInstance.dataManager.getMessagesList().size() - 1)
                            .isAgentQuickRepliesMessage() &&
                            mApiInstance.dataManager.getMessagesList()
                                    .get(mApiInstance.dataManager.getMessagesList().size() - 1)
                                    .structuredMessage.firstStructuredMessage.isTextInputDisabled) {

                    } else {
                        updateKeyboardVisibility(threadIsClosed);
                    }
                } else {
                    updateKeyboardVisibility(threadIsClosed);
                }

                // The badge counts unread messages in other threads. Example: global 5 and local 2
                // show 3; local is then zeroed because this thread is now being read.
                updateUnreadCountLabel(globalUnreadCount - currentThreadUnreadCount);
                currentThreadUnreadCount = 0;
            }
            if (getActivity() != null) {
                if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                }
            }
            // Back and title clicks are only wired when the toolbar is visible; a hidden toolbar
            // gets them later from showFragmentNavigationBarAndEnableClick.
            if (toolbarVisibility) {
                if (backView != null) {
                    backView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            backToAllChat();
                        }
                    });
                }
                if (titleView != null) {
                    titleView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            backToAllChat();
                        }
                    });
                }
            }
        }
        // Everything below runs in both thread and single-chat modes.
        final View sendButton = view.findViewById(R.id.mitanix_send_button);
        sendButton.setOnClickListener(sendMessageListener);
        openGalleryButton = view.findViewById(R.id.open_gallery_fab);
        mGalleryRecyclerView = view.findViewById(R.id.gallery_list_view);
        mGalleryRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));
        setupAttachmentSelectionToolbar(view);
        mSelectedGalleryImages = new ArrayList<>();
        // The video call button sends a localized status text as a normal message; the last
        // argument passed to addMessage here is true, while text sends pass false.
        sendVideoCallRequestButton = root.findViewById(R.id.send_video_call_request_button);
        sendVideoCallRequestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs before each send so that the welcome message and the identity-initiated
                // flag are settled first.
                setIdentityInitiatedThread();
                mApiInstance.dataManager.addMessage(getResources().getString(R.string.rc_video_call_requested_status_message), null, null, threadUuid, sendMessageCallback, true);
            }
        });
        mMessageField = view.findViewById(R.id.mitanix_message_field);
        // Limits the field to a fifth of the display height minus the gap between bar and field.
        // Example: display 2000 px, bar 140 px, field 100 px gives 400 − 40 = 360 px.
        int editTextVerticalMargin = (mChatInputBar.getHeight() - mMessageField.getHeight());
        int maxHeight = (getActivity().getWindowManager().getDefaultDisplay().getHeight() / 5) - editTextVerticalMargin;
        mMessageField.setMaxHeight(maxHeight);
        if (Mitanix.getInstance().isThreadsEnabled()) {
            if (backButton != null) backButton.setImageResource(mCustomization.backToAllChatsImage);
            // New threads have no uuid yet, so their draft is kept under the fixed key
            // create_new_thread.
            String draftKey = isNewThread ? "create_new_thread" : threadUuid;
            if (mApiInstance.dataManager.getUserDatas().loadLocalDraft(draftKey) != null) {
                mMessageField.setText(mApiInstance.dataManager.getUserDatas().loadLocalDraft(draftKey));
            }
            // For an existing thread (isNewThread false) whose list holds only the welcome
            // message, that message is removed.
            removeWelcomeMessageIfNeeded(!isNewThread);
        } else {
            if (mApiInstance.dataManager.getUserDatas().loadLocalDraft() != null) {
                mMessageField.setText(mApiInstance.dataManager.getUserDatas().loadLocalDraft());
            }
        }
        // Seeded from the restored draft, so the first edit of a draft does not count as the
        // empty-to-text transition.
        previousText = mMessageField.getText().toString();
        mMessageField.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Reevaluates the send button on every change, since text length is one of its
            // conditions.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                toggleSendButtonImageViewColor();
            }

            public void afterTextChanged(Editable s) {

                // Margin animations only run while the chat is visible.
                if (isChatVisible()) {
                    if (s.length() > 0) {
                        if (previousText.isEmpty()) {
                            previousText = s.toString();
                            // On the first character, the field slides left over the video call
                            // button over 200 ms.
                            startAnimation(true, true, 200);
                        }
                    } else if (s.length() == 0) {
                        // When emptied, the field slides back and the video call button becomes
                        // usable again.
                        previousText = "";
                        startAnimation(false, true, 200);

                    }
                }
            }
        });
        // Item views vary in height, so fixed size is turned off.
        mMessagesRecyclerView = view.findViewById(R.id.message_list);
        mMessagesRecyclerView.setHasFixedSize(false);

        mMessagesLayoutManager = new LinearLayoutManager(getActivity());
        mMessagesRecyclerView.setLayoutManager(mMessagesLayoutManager);
        // In embedded thread mode, the list gets top padding equal to the action bar height and
        // does not clip to padding. Items can therefore scroll through the padded area while the
        // first item starts below it.
        if (Mitanix.getInstance().isThreadsEnabled() && fromThreadActivity == false) {
            TypedValue tv = new TypedValue();
            if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
                mMessagesRecyclerView.setPadding(0, actionBarHeight, 0, mMessagesRecyclerView.getPaddingBottom());
                mMessagesRecyclerView.setClipToPadding(false);
            }
        }
        final Runnable updater = new Runnable() {
            @Override
            public void run() {
                updateView();
            }
        };

        // An existing mCustomization is combined with a new one initialized from resources through
        // the two setCustomization calls, given the updater and applied. Otherwise a
        // resource-initialized instance is created. In both cases the updater leads to updateView.
        if (mCustomization != null) {
            Customization customization = new Customization(updater);
            customization.init(getContext(), getResources());
            customization.setCustomization(mCustomization);

            mCustomization.setCustomization(customization);
            mCustomization.setUpdate(updater);
            mCustomization.apply();

        } else {
            mCustomization = new Customization(updater);
            mCustomization.init(getContext(), getResources());
        }

        // The adapter gets the data manager's live message list; its runnable triggers loading
        // older messages through refreshListener.
        mMessagesAdapter = new MitanixChatAdapter(this, mApiInstance, mCustomization, mApiInstance.dataManager.getMessagesList(), new Runnable() {
            @Override
            public void run() {
                refreshListener.onRefresh();
            }
        });
        mMessagesRecyclerView.setAdapter(mMessagesAdapter);

        // No item animator, so insertions and changes appear instantly and the scrolls done after
        // notifications work on final positions.
        mMessagesRecyclerView.setItemAnimator(null);

        // Restores the position saved only when the user was not at the bottom, and keeps it from
        // being overridden by the next onChanged.
        if (savedInstanceState != null) {
            Parcelable parcelable = savedInstanceState.getParcelable("mitanix_chat_scroll_position");
            if (parcelable != null) {
                mMessagesLayoutManager.onRestoreInstanceState(parcelable);
                mKeepMessageListPosition = true;
            }
        }
        // Items stack from the end when a first cell exists and does not sit at the top padding;
        // otherwise, including when no child is laid out yet, stacking from the start is used.
        if (mMessagesAdapter.getItemCount() > 0) {
            View firstCell = mMessagesLayoutManager.getChildAt(0);
            if (firstCell != null && !mMessagesLayoutManager.getStackFromEnd() && (firstCell.getY() != mMessagesRecyclerView.getPaddingTop())) {
                mMessagesLayoutManager.setStackFromEnd(true);
            } else {
                mMessagesLayoutManager.setStackFromEnd(false);
            }
        }
        // After recreation the keyboard state is left unchanged; in both cases the window resizes
        // for the keyboard so the input bar stays above it.
        if (savedInstanceState != null) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        } else {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        // Adds or removes the welcome message to match the current list, unless it already
        // matches.
        toggleWelcomeMessage(false);
        mMessagesRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Once the first item has moved below the top padding, stacking from the end is
                // turned off, so a short list sits at the top.
                if (mMessagesAdapter.getItemCount() > 0) {
                    View firstCell = mMessagesLayoutManager.getChildAt(0);
                    if (firstCell != null && firstCell.getY() > mMessagesRecyclerView.getPaddingTop() && mMessagesLayoutManager.getStackFromEnd()) {
                        mMessagesLayoutManager.setStackFromEnd(false);
                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Any scroll state change resets the attachment icon to its disabled color,
                // without hiding the footer itself.
                if (getView() != null) {
                    View footer = getView().findViewById(R.id.footer);

                    if (footer != null) {
                        ImageView imageViewSelectAttachement = getView().findViewById(R.id.mitanix_attachment_image_view);
                        imageViewSelectAttachement.setImageDrawable(DrawableGenerator.getTintedDrawableWithColor(
                                getActivity(),
                                mCustomization.attachmentIcon,
                                mCustomization.bottomSheetIconsDisabledColor
                        ));
                    }
                }
            }
        });
        // The tint list method on the view exists from Lollipop; older versions use the ViewCompat
        // equivalent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            openGalleryButton.setBackgroundTintList(ColorStateList.valueOf(mCustomization.openGalleryBackgroundColor));
        } else {
            ViewCompat.setBackgroundTintList(openGalleryButton,
                    ColorStateList.valueOf(mCustomization.openGalleryBackgroundColor));
        }
        // Customized icon ids that do not resolve fall back to the bundled drawables instead of
        // crashing the view setup.
        try {
            openGalleryButton.setImageResource(mCustomization.openGalleryIcon);
        } catch (Resources.NotFoundException e) {
            openGalleryButton.setImageResource(R.drawable.ic_photo_library_black_24dp);
        }
        openGalleryButton.setColorFilter(mCustomization.openGalleryIconColor);
        try {
            sendVideoCallRequestButton.setImageResource(mCustomization.videoCallRequestButtonImage);
        } catch (Resources.NotFoundException e) {
            sendVideoCallRequestButton.setImageResource(R.drawable.rc_video_call_request_button_image);
        }

        sendVideoCallRequestButton.setColorFilter(mCustomization.videoCallRequestButtonTintColor);
    }


    private RcResizeWithAnimation anim;


    /**
     * Slides the message field's left margin over the video call button.
     * updateLeftMarginMessageField true sets the target to −(36 dp in pixels + the button's right
     * margin) and disables the button; false sets it to 0 and enables it. Example: if dpToPx(36)
     * gives 72 and the right margin is 8, the target is −80.
     */
    private void startAnimation(boolean updateLeftMarginMessageField, boolean isAnimated, int duration) {
        // Without embedded video the button is hidden, so the field keeps its layout margin.
        if (!mEmbeddedVideoEnabled) return;
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mMessageField.getLayoutParams();
        int dxTranslation = 0;
        sendVideoCallRequestButton.setEnabled(true);
        if (updateLeftMarginMessageField) {
            ViewGroup.MarginLayoutParams videoCameraLayout = (ViewGroup.MarginLayoutParams) sendVideoCallRequestButton.getLayoutParams();
            final int res = DMXUtils.dpToPx(36) + videoCameraLayout.rightMargin;
            dxTranslation = Math.abs(res);
            dxTranslation = -dxTranslation;
            sendVideoCallRequestButton.setEnabled(false);
        }
        // Animated calls resize through RcResizeWithAnimation for the given duration; unanimated
        // ones, used in onResume and on video setting changes, set the margin at once.
        if (isAnimated) {
            if (anim != null) {
                anim = null;
            }
            anim = new RcResizeWithAnimation(params, dxTranslation, mMessageField);
            anim.setDuration(duration);
            mMessageField.startAnimation(anim);
        } else {
            params.leftMargin = dxTranslation;
            mMessageField.requestLayout();
        }
    }

    /**
     * Leaves the chat for the threads list. When back is disabled and the only message is the
     * welcome message, it defers to onBackPressed, which in that state returns false without
     * removing the fragment.
     */
    private void backToAllChat() {
        if (backDisabled
                && mApiInstance.dataManager.getMessagesList().size() == 1
                && isWelcomeMessageDisplayed()) {
            onBackPressed();
            return;
        }
        // Nothing happens once the fragment has no activity, since every step below needs its
        // fragment manager.
        if (getActivity() != null) {
            closeKeyboard();
            // Removes the chat added under its tag when it is present, otherwise pops the back
            // stack.
            Chat mitanixChat = (Chat) getActivity().getSupportFragmentManager().findFragmentByTag("mitanix_activity_chat_fragment");
            if (mitanixChat != null) {
                getActivity().getSupportFragmentManager().beginTransaction().remove(mitanixChat).commit();
            } else {
                getActivity().getSupportFragmentManager().popBackStack();
            }
            // Reloads the threads list so that it reflects what happened in this chat.
            refreshThreadsFragment();
        }
    }

    /**
     * Makes the welcome message present exactly when the list is empty or holds only the welcome
     * message. force rebuilds it even when the state already matches, which picks up a changed
     * welcome text.
     */
    private void toggleWelcomeMessage(boolean force) {
        final boolean shouldDisplay = hasEmptyMessagesListOrOnlyWelcomeMessage();
        // Without force, a list whose state already matches is left untouched, which avoids a
        // remove and re-add on every data change.
        if (shouldDisplay == isWelcomeMessageDisplayed() && !force) {
            return;
        }
        // Before the first fetch completes, the list cannot be judged empty, so no welcome message
        // is shown.
        if (!mApiInstance.dataManager.hasFetchedMessages()) {
            return;
        }

        Message welcomeMessage = mApiInstance.dataManager.getMessages().getWelcomeMessage();
        int welcomeMessageIdx = mApiInstance.dataManager.getMessages().getWelcomeMessageIdx();
        // The existing welcome message is always removed first, so at most one exists and a new
        // one goes at the end of the list.
        if (welcomeMessage != null) {
            mApiInstance.dataManager.getMessages().remove(welcomeMessage);
            welcomeMessage = null;
            processOnItemRangeRemoved(welcomeMessageIdx, 0);
        }

        // Shown only when source info provides text; it is built as a system message tied to the
        // current thread and its closed state.
        if (shouldDisplay) {
            if (mApiInstance.dataManager.getSourceInfo().getWelcomeMessage() != null) {
                welcomeMessage = new Message(
                        threadUuid,
                        threadIsClosed,
                        mApiInstance.dataManager.getSourceInfo().getWelcomeMessage(),
                        null,
                        null,
                        null,
                        "system"
                );
                mApiInstance.dataManager.getMessages().add(welcomeMessage);
                welcomeMessageIdx = mApiInstance.dataManager.getMessagesList().size() - 1;
                processOnItemRangeInserted(welcomeMessageIdx, 0);
            }
        }

        // Records the welcome message, or null, with its index so the next call can remove it and
        // notify at that position.
        mApiInstance.dataManager.getMessages().setWelcomeMessage(welcomeMessage, welcomeMessageIdx);
    }

    /**
     * Runs on the UI thread because it is called from data callbacks. A null badge view, as
     * without a thread toolbar, makes it a no-op.
     */
    void updateUnreadCountLabel(final int unreadCount) {
        if (badgeView == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Zero or negative counts hide the badge; counts above 99 show 99+, so 150 shows
                // 99+ while 42 shows 42.
                if (unreadCount <= 0) {
                    badgeView.setVisibility(View.GONE);
                } else {
                    badgeView.setVisibility(View.VISIBLE);
                    DMXUtils.resizeBadgeViewSize(badgeView, unreadCount);
                    badgeView.setText(unreadCount > 99 ? "99+" : unreadCount + "");
                }
            }
        });
    }

    /**
     * True when the message store currently holds a welcome message.
     */
    private boolean isWelcomeMessageDisplayed() {
        return mApiInstance.dataManager.getMessages().getWelcomeMessage() != null;
    }

    /**
     * True for an empty list or a list whose single entry is the welcome message; this decides
     * both showing the welcome message and the back-disabled case.
     */
    private boolean hasEmptyMessagesListOrOnlyWelcomeMessage() {
        return mApiInstance.dataManager.getMessagesList().isEmpty() ||
                (mApiInstance.dataManager.getMessagesList().size() == 1 && isWelcomeMessageDisplayed());
    }

    /**
     * Turns off change animations on the gallery strip's item animator.
     */
    void setSupportsChangeAnimations() {
        final SimpleItemAnimator animator = (SimpleItemAnimator) mGalleryRecyclerView.getItemAnimator();
        if (animator != null) {
            animator.setSupportsChangeAnimations(false);
        }
    }

    /**
     * The first call creates the loader with two listeners; later calls restart its query, as
     * after the camera adds a new picture.
     */
    void initOrRefreshGallery() {
        if (mGalleryLoader == null) {
            mGalleryLoader = new GalleryLoader(this, new GalleryLoader.OnLoadFinishedListener() {
                @Override
                public void onLoadFinished(@NonNull CursorRecyclerViewAdapter cursorAdapter) {
                    // Loads can finish after the view is gone.
                    if (getView() == null) return;
                    // The adapter is attached on the first load; later loads only refresh it.
                    if (mGalleryRecyclerView.getAdapter() == null) {
                        mGalleryRecyclerView.setAdapter(cursorAdapter);
                    } else {
                        mGalleryRecyclerView.getAdapter().notifyDataSetChanged();
                    }
                }
            });
            mGalleryLoader.setOnClickListener(new GalleryCursorAdapter.GalleryCursorListener() {
                @Override
                public void onSelected(Object pathOrUri) {
                    // A path or Uri already selected is not added again, so each image is counted
                    // once.
                    if (mSelectedGalleryImages.contains(pathOrUri)) return;
                    mSelectedGalleryImages.add(pathOrUri);
                    toggleSendButtonImageViewColor();
                }

                // isSelectionIncoming true skips the send button update, since a selection follows
                // at once and updates it.
                @Override
                public void onUnselected(Object pathOrUri, boolean isSelectionIncoming) {
                    mSelectedGalleryImages.remove(pathOrUri);
                    if (!isSelectionIncoming) {
                        toggleSendButtonImageViewColor();
                    }
                }
            });
        } else {
            // Reloads the gallery, for example after a camera picture was added.
            mGalleryLoader.restartLoader();
        }
    }

    /**
     * Applies the customization to the list background, input bar, message field and icons, and
     * resets the send button to its disabled tint. It is run as the customization's updater.
     */
    void updateView() {
        // A value of -2 leaves the list background as set by the layout.
        if (mCustomization.backgroundColor != -2)
            mMessagesRecyclerView.setBackgroundColor(mCustomization.backgroundColor);

        final View view = getView();
        if (view != null) {
            mChatInputBar.setBackgroundColor(mCustomization.inputbarBackgroundColor);
            final ImageView sendButtonImageView = view.findViewById(R.id.mitanix_send_button_image_view);

            // Content descriptions come from Mitanix.getString with a key and a bundled fallback
            // resource.
            sendButtonImageView.setContentDescription(Mitanix.getInstance().getString(getActivity(), "send_message_image", R.string.rc_send_message_image));
            sendButtonImageView.setImageDrawable(DrawableGenerator.getTintedDrawableWithColor(
                    sendButtonImageView.getContext(),
                    R.drawable.mitanix_send_button,
                    getCustomization().sendButtonDisabledColor
            ));

            final EditText messageField = view.findViewById(R.id.mitanix_message_field);
            // The field background must be a GradientDrawable so its fill can match the input bar
            // color.
            final GradientDrawable messageFieldDrawable = (GradientDrawable) messageField.getBackground();
            messageFieldDrawable.setColor(mCustomization.inputbarBackgroundColor);
            messageField.setBackground(messageFieldDrawable);
            messageField.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    (float) mCustomization.messageFieldTextSize);
            view.findViewById(R.id.attachment_selector).setBackgroundColor(mCustomization.inputbarBackgroundColor);

            ImageView imageViewSelectAttachement = getView().findViewById(R.id.mitanix_attachment_image_view);
            imageViewSelectAttachement.setContentDescription(Mitanix.getInstance().getString(getActivity(), "select_attachment_img", R.string.rc_select_attachment_img));
            ImageView gallery_image_view    = getView().findViewById(R.id.gallery_image_view);
            ImageView photo_camera_image_view    = getView().findViewById(R.id.photo_camera_image_view);
            ImageView my_location_image_view    = getView().findViewById(R.id.my_location_image_view);
            ImageView my_document_image_view    = getView().findViewById(R.id.my_document_image_view);
            gallery_image_view.setContentDescription(Mitanix.getInstance().getString(getActivity(), "select_from_album_img", R.string.rc_select_from_album_img));
            photo_camera_image_view.setContentDescription(Mitanix.getInstance().getString(getActivity(), "select_from_camera_img", R.string.rc_select_from_camera_img));
            my_location_image_view.setContentDescription(Mitanix.getInstance().getString(getActivity(), "select_from_map_img", R.string.rc_select_from_map_img));
            my_document_image_view.setContentDescription(Mitanix.getInstance().getString(getActivity(), "select_document_file", R.string.rc_select_document_file));
            imageViewSelectAttachement.setImageDrawable(DrawableGenerator.getTintedDrawableWithColor(
                    getActivity(),
                    mCustomization.attachmentIcon,
                    mCustomization.bottomSheetIconsDisabledColor
            ));

            photo_camera_image_view.setImageDrawable(DrawableGenerator.getTintedDrawableWithColor(
                    view.getContext(),
                    R.drawable.ic_photo_camera_white,
                    mCustomization.bottomSheetIconsDisabledColor
            ));
            my_location_image_view.setImageDrawable(DrawableGenerator.getTintedDrawableWithColor(
                    view.getContext(),
                    R.drawable.ic_my_location_white,
                    mCustomization.bottomSheetIconsDisabledColor
            ));
            my_document_image_view.setImageDrawable(DrawableGenerator.getTintedDrawableWithColor(
                    getActivity(),
                    mCustomization.attachmentDocumentIcon,
                    mCustomization.bottomSheetIconsDisabledColor
            ));
            gallery_image_view.setImageDrawable(DrawableGenerator.getTintedDrawableWithColor(
                    getActivity(),
                    R.drawable.ic_photo_white,
                    mCustomization.bottomSheetIconsDisabledColor
            ));
        }
    }

    /**
     * Same lookup as setEnabledColorButton but for the footer icon: -2 means the app color
     * resource mitanix_bottom_sheet_icons_enabled_color when present, otherwise the drawable's
     * default tint.
     */
    private void setBottomSheetEnabledIconColorTo(ImageView imageView, @DrawableRes int drawableRes) {
        if (getCustomization().bottomSheetIconsEnabledColor == -2) {
            int mitanix_bottom_sheet_icons_enabled_color_id = getResources().getIdentifier("mitanix_bottom_sheet_icons_enabled_color", "color", getContext().getPackageName());
            if (mitanix_bottom_sheet_icons_enabled_color_id != 0) {
                imageView.setImageDrawable(DrawableGenerator.getTintedDrawableWithColorId(
                        imageView.getContext(),
                        drawableRes,
                        mitanix_bottom_sheet_icons_enabled_color_id
                ));
            } else {
                imageView.setImageDrawable(
                        DrawableGenerator.getTintedDrawable(
                                imageView.getContext(),
                                drawableRes
                        )
                );
            }
        } else {
            imageView.setImageDrawable(DrawableGenerator.getTintedDrawableWithColor(
                    imageView.getContext(),
                    drawableRes,
                    getCustomization().bottomSheetIconsEnabledColor
            ));
        }
    }

    /**
     * Handles results from the attachment provider, the camera and the share dialog.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The footer is hidden before any result is looked at, whatever the outcome.
        if (getView() != null) {
            hideFooter(getView().findViewById(R.id.footer));
        }
        // Cancelled or failed attachment picks upload nothing.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == GALLERY_ACTIVITY_REQUEST ||
                    requestCode == PHOTO_CAMERA_ACTIVITY_REQUEST ||
                    requestCode == PHOTO_VIDEO_ACTIVITY_REQUEST ||
                    requestCode == VIDEO_ACTIVITY_REQUEST ||
                    requestCode == DOCUMENT_ACTIVITY_REQUEST
            ) {
                // For every code except the camera photo, a fileUrl extra wins with the provider's
                // prepared attachment data; otherwise the selected image is uploaded with the path
                // resolved from the returned Uri.
                if (requestCode == GALLERY_ACTIVITY_REQUEST || requestCode == PHOTO_VIDEO_ACTIVITY_REQUEST || requestCode == VIDEO_ACTIVITY_REQUEST || requestCode == DOCUMENT_ACTIVITY_REQUEST) {
                    if (data.getStringExtra("fileUrl") != null) {
                        uploadFile(StartAndValidateAttachmentProvider.getAttachmentData(), data.getStringExtra("fileUrl"));
                        return;
                    }
                    final ImageData img = StartAndValidateAttachmentProvider.getSelectedImage();
                    uploadFile(new AttachmentData(img), DMXUtils.getFilePath(data.getData(), getActivity()));
                    return;
                }
                // The camera path reads the bitmap and file path from CameraIntentHelper, adds the
                // picture to the gallery and refreshes the strip so it shows there.
                final Bitmap bitmap = CameraIntentHelper.getCurrentImageBitmap();
                final String localPath = CameraIntentHelper.getCurrentImagePath();
                CameraIntentHelper.galleryAddPic(getActivity());
                initOrRefreshGallery();
                final ImageData imageData = new ImageData(bitmap, null);
                uploadFile(new AttachmentData(imageData), localPath);
            }
        } else if (requestCode == DIALOG_REQUEST) {
            dialog.dismiss();
        }
    }

    /**
     * Slides the footer out and tints the attachment icon with the disabled color, so the icon
     * color shows the footer state.
     */
    void hideFooter(View footer) {
        if (getView() == null) return;
        MitanixChatAnimatorHelper.hide(footer);
        ImageView imageViewSelectAttachement = getView().findViewById(R.id.mitanix_attachment_image_view);
        imageViewSelectAttachement.setImageDrawable(DrawableGenerator.getTintedDrawableWithColor(
                getActivity(),
                mCustomization.attachmentIcon,
                getCustomization().bottomSheetIconsDisabledColor
        ));
    }

    /**
     * The opposite of hideFooter: slides in and tints the attachment icon with the enabled color.
     */
    void showFooter(View footer) {
        if (getView() == null) return;
        MitanixChatAnimatorHelper.show(footer);

        ImageView imageViewSelectAttachement = getView().findViewById(R.id.mitanix_attachment_image_view);
        setBottomSheetEnabledIconColorTo(imageViewSelectAttachement, mCustomization.attachmentIcon);
    }

    /**
     * Keeps the path so that a successful send clears the cache directory; the send itself is
     * asynchronous through sendMessageCallback.
     */
    void uploadFile(AttachmentData docData, String localPath) {
        selectedFilePath = localPath;
        setIdentityInitiatedThread();
        mApiInstance.dataManager.addMessage(docData, localPath, threadUuid, sendMessageCallback);
    }

    /**
     * Applies the position saved in onPause once, then clears it so later resumes do not apply an
     * old state.
     */
    private void restoreChatState() {
        if (messageListState != null) {
            mMessagesLayoutManager.onRestoreInstanceState(messageListState);
            messageListState = null;
        }
    }

    /**
     * The location flow needs both the permission and a listener, because the host app handles the
     * location pick through onLocationButtonClick.
     */
    private final View.OnClickListener openMyLocationListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // When the permission is not yet granted, onRequestPermissionsResult calls this
            // listener again with a null view after approval.
            if (MitanixPermission.askPermission(Chat.this, MitanixPermission.Permission.LOCATION) && Mitanix.getInstance().getMitanixListener() != null) {
                Mitanix.getInstance().getMitanixListener().onLocationButtonClick(Chat.this);
                restoreChatState();
            }
        }
    };

    /**
     * Camera capture through the provider activity with param 0; the result comes back as
     * PHOTO_CAMERA_ACTIVITY_REQUEST.
     */
    private final View.OnClickListener openPhotoCameraListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            if (MitanixPermission.askPermission(Chat.this, MitanixPermission.Permission.CAMERA)) {
                final Bundle b = new Bundle();
                b.putInt("param", 0);
                final Intent intent = new Intent(getActivity(), StartAndValidateAttachmentProvider.class);
                intent.putExtras(b);
                startActivityForResultTakingCareOfParent(intent, PHOTO_CAMERA_ACTIVITY_REQUEST);
                restoreChatState();
            }
        }
    };
    /**
     * Gallery picking uses param 2 with PHOTO_VIDEO_ACTIVITY_REQUEST when video attachments are
     * enabled, and param 1 with GALLERY_ACTIVITY_REQUEST otherwise.
     */
    private final View.OnClickListener openGalleryListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            final Bundle bundle = new Bundle();
            final Intent intent = new Intent(getActivity(), StartAndValidateAttachmentProvider.class);
            if (AttachmentsState.isVideoAttachmentEnabled(v.getContext())) {
                bundle.putInt("param", 2);
                intent.putExtras(bundle);
                startActivityForResultTakingCareOfParent(intent, PHOTO_VIDEO_ACTIVITY_REQUEST);
            } else {
                bundle.putInt("param", 1);
                intent.putExtras(bundle);
                startActivityForResultTakingCareOfParent(intent, GALLERY_ACTIVITY_REQUEST);
            }
            restoreChatState();
        }
    };

    /**
     * Document picking with param 3; the result arrives as DOCUMENT_ACTIVITY_REQUEST.
     */
    private final View.OnClickListener openExternalStorageWithDocumentListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            final Bundle bundle = new Bundle();
            final Intent intent = new Intent(getActivity(), StartAndValidateAttachmentProvider.class);
            bundle.putInt("param", 3);
            intent.putExtras(bundle);
            startActivityForResultTakingCareOfParent(intent, DOCUMENT_ACTIVITY_REQUEST);
            restoreChatState();
        }
    };

    /**
     * Nested chats start the activity from the parent fragment, so the result is delivered to the
     * parent's onActivityResult.
     */
    private void startActivityForResultTakingCareOfParent(Intent intent, int requestCode) {
        if (getParentFragment() != null) {
            getParentFragment().startActivityForResult(intent, requestCode);
        } else {
            startActivityForResult(intent, requestCode);
        }
    }

    /**
     * A disabled input closes the keyboard and footer before hiding the input bar, so neither
     * stays open without it.
     */
    void updateKeyboardVisibility(boolean isTextInputDisabled) {
        if (isTextInputDisabled) {
            closeKeyboard();
            hideFooterIfNeeded();
        }
        mChatInputBar.setVisibility(isTextInputDisabled ? View.GONE : View.VISIBLE);
    }

    /**
     * Stores target, height mode and url, which are also kept in the saved state, before opening
     * the content.
     */
    void didClickTemplateAgent(RCStructuredMessageContentItem mitanixStructuredMessageContentItem, RcWebViewDialog.CancelCallback cancelCallback) {
        target = mitanixStructuredMessageContentItem.target;
        webViewHeight = mitanixStructuredMessageContentItem.webViewHeight;
        url = mitanixStructuredMessageContentItem.url;
        openWebViewDialogIfNeeded(cancelCallback);
    }

    /**
     * Items of type url open web content; any other type sends the item's title as a reply to its
     * message.
     */
    void didClickTemplateAgentItem(RCStructuredMessageItem mitanixStructuredMessageItem, RcWebViewDialog.CancelCallback cancelCallback) {
        target = mitanixStructuredMessageItem.target;
        webViewHeight = mitanixStructuredMessageItem.webViewHeight;
        url = mitanixStructuredMessageItem.url;
        if (mitanixStructuredMessageItem.type.equals("url")) {
            openWebViewDialogIfNeeded(cancelCallback);
        } else {
            sendStructuredMessageResponseText(mitanixStructuredMessageItem);
        }
    }

    /**
     * webview and current targets open the in-app dialog unless one is already shown. Any other
     * target is first offered to the listener through rcShouldDelegateUrlOpening, then opened with
     * ACTION_VIEW.
     */
    private void openWebViewDialogIfNeeded(RcWebViewDialog.CancelCallback cancelCallback) {
        if (target.equals("webview") || target.equals("current")) {
            closeKeyboard();
            // A dialog already present under its tag is kept as it is.
            RcWebViewDialog currentWebViewDialog = (RcWebViewDialog) getActivity().getSupportFragmentManager().findFragmentByTag("rc_web_view_dialog");
            if (root != null && currentWebViewDialog != null) {
                return;
            }
            showWebViewDialog(null, true, cancelCallback);
        } else {
            // A url that fails URI parsing only logs, and the ACTION_VIEW attempt still runs.
            try {
                if (Mitanix.getInstance() != null && Mitanix.getInstance().getMitanixListener() != null
                        &&
                        Mitanix.getInstance().getMitanixListener().rcShouldDelegateUrlOpening(new URI(url))) {
                    return;
                }
            } catch (Exception e) {
                DimeLog.d("Invalid URL");
            }
            // With no activity able to handle the url, the click only logs.
            try {
                startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                DimeLog.d("Please configure your deeplink (AndroidManifest)");
            }
        }
    }

    /**
     * Sizes and shows, or resizes, the web view dialog. Full-screen hosts, meaning the thread
     * activity or a chat added under the activity chat tag, use the screen height minus status and
     * navigation bars. tall keeps 75% and compact 50%: 1600 px gives 1200 or 800, and 1601 × 0.75
     * truncates to 1200.
     */
    private void showWebViewDialogExternally(RcWebViewDialog currentWebViewDialog, boolean animation, RcWebViewDialog.CancelCallback cancelCallback) {
        if (!target.equals("webview") && !target.equals("current")) return;
        int contentViewHeight = chatViewHeight;
        int screenHeight = DMXUtils.getScreenHeight(getActivity());
        int statusBarHeight = DMXUtils.getStatusBarHeight(getActivity());
        int navigationBarHeight = DMXUtils.getNavigationBarHeight(getActivity(), true);
        // Otherwise the height measured for the current orientation in onResume is used.
        if (
                (Mitanix.getInstance().isThreadsEnabled() && fromThreadActivity) ||
                        (!Mitanix.getInstance().isThreadsEnabled() && (getActivity().getSupportFragmentManager().findFragmentByTag("mitanix_activity_chat_fragment")) != null)
        ) {
            contentViewHeight = screenHeight - statusBarHeight - navigationBarHeight;
        }
        if (webViewHeight.equals("tall")) {
            contentViewHeight *= 0.75;
        } else if (webViewHeight.equals("compact")) {
            contentViewHeight *= 0.5;
        }
        // An open dialog only gets the new height, as after rotation; otherwise a new dialog gets
        // url and height both as arguments and through showDialog.
        if (currentWebViewDialog != null) {
            currentWebViewDialog.setContentViewHeight(contentViewHeight);
        } else {
            webViewDialog = new RcWebViewDialog();
            Bundle bundle = new Bundle();
            bundle.putString("url", url);
            bundle.putInt("contentViewHeight", contentViewHeight);
            webViewDialog.setArguments(bundle);
            webViewDialog.showDialog(mCustomization, getActivity().getSupportFragmentManager(), animation, webViewHeight, url, cancelCallback);
        }
    }

    /**
     * Gives the listener the chance to handle the url before the dialog is shown or resized; parse
     * failures only log.
     */
    private void showWebViewDialog(RcWebViewDialog currentWebViewDialog, boolean animation, RcWebViewDialog.CancelCallback cancelCallback) {
        try {
            if (Mitanix.getInstance() != null && Mitanix.getInstance().getMitanixListener() != null
                    &&
                    Mitanix.getInstance().getMitanixListener().rcShouldDelegateUrlOpening(new URI(url))) {
                return;
            }
        } catch (Exception e) {
            DimeLog.d("Invalid URL");
        }
        showWebViewDialogExternally(currentWebViewDialog, animation, cancelCallback);
    }

    /**
     * Opens a web view requested by the adapter unless a template click already opened one. The
     * adapter flag becomes true only when a new dialog is created, and the cancel callback clears
     * it again.
     */
    void showWebView(URL url, String webViewHeightMode) {
        if (((MitanixChatAdapter) mMessagesAdapter).isTemplateAgentOrTemplateAgentItemClicked()) {
            return;
        }
        RcWebViewDialog currentWebViewDialog = (RcWebViewDialog) getActivity().getSupportFragmentManager().findFragmentByTag("rc_web_view_dialog");
        webViewHeight = webViewHeightMode;
        this.url = url.toString();
        target = "webview";
        // The animation is used only for a new dialog; resizing an existing one is not animated.
        showWebViewDialogExternally(currentWebViewDialog, currentWebViewDialog == null, new RcWebViewDialog.CancelCallback() {
            @Override
            public void onCancel() {
                if (mMessagesAdapter != null) {
                    resetWebViewDialogInstance();
                    ((MitanixChatAdapter) mMessagesAdapter).setTemplateAgentOrTemplateAgentItemClicked(false);
                }
            }
        });
        ((MitanixChatAdapter) mMessagesAdapter).setTemplateAgentOrTemplateAgentItemClicked(currentWebViewDialog == null);
    }

    void didClickQuickRepliesAgentItem(RCStructuredMessageItem mitanixStructuredMessageItem) {
        sendStructuredMessageResponseText(mitanixStructuredMessageItem);
    }

    private void sendStructuredMessageResponseText(RCStructuredMessageItem mitanixStructuredMessageItem) {
        sendMessageText(mitanixStructuredMessageItem.title, mitanixStructuredMessageItem.uuid, mitanixStructuredMessageItem.inReplyToUuid);
    }

    /**
     * Opens an attachment: images go to AttachmentActivity with customization extras, other files
     * are downloaded through ShareDocTask behind a loading dialog. The static flag keeps a second
     * tap from opening it twice.
     */
    void displayAttachementFullScreen(final View clickedView, final Attachment attachement) {
        if (attachmentViewOpened) return;
        attachmentViewOpened = true;
        if (getActivity() != null) {
            final Intent intent;
            // Only non-image files go through the download path.
            if (!attachement.isImage()) {
                // The file is downloaded here, with the JWT in a header, and the viewer gets a
                // content Uri, so the JWT never leaves the app. Without a viewer app the file is
                // shared instead.
                final String[] params = {attachement.dataURL, attachement.fileName, Mitanix.getInstance().getJwt()};

                // The dialog is static: one made for an earlier activity is not shown again.
                if (dialog == null || dialog.getOwnerActivity() != getActivity()) {
                    dialog = new ProgressDialog(getActivity());
                    dialog.setOwnerActivity(getActivity());
                    dialog.setMessage(Mitanix.getInstance().getString(getActivity(), "loading", R.string.rc_loading));
                    dialog.setIndeterminate(true);
                    dialog.setCancelable(false);
                }
                if (!getActivity().isFinishing()) {
                    dialog.show();
                }

                // The params array is passed to the task as dataURL, fileName and token.
                new ShareDocTask(getActivity(), new FileCallable() {
                    @Override
                    public void onCompleted(Uri uri) {
                        // The download can finish after the fragment is detached, and
                        // startActivity would then fail.
                        if (!isAdded()) return;
                        if (uri == null) {
                            // The download failed: the attachment can be tapped again.
                            dialog.dismiss();
                            attachmentViewOpened = false;
                            return;
                        }
                        // Read permission on the Uri is granted so that the viewer app can open
                        // content this app provides.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        browserIntent.setDataAndType(uri, attachement.contentType);
                        browserIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // If no activity takes the view intent, the file is offered through the
                        // share intent instead and the dialog stays up until that returns.
                        try {
                            startActivity(browserIntent);
                            dialog.dismiss();
                        } catch (Exception e) {
                            Chat.this.onCompleted(uri);
                        }
                    }
                }).execute(params);
            } else {

                // Images open in the SDK's own viewer, with file name and navigation bar colors in
                // the extras.
                intent = new Intent(getActivity(), AttachmentActivity.class);
                Bundle args = new Bundle();

                // The title font is passed as a binder, which Bundle.putBinder requires API 18
                // for.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    args.putBinder(Chat.NAVIGATION_BAR_TITLE_FONT, new MitanixBinder(mCustomization.navigationBarTitleFont));
                }
                args.putString("dataURL", attachement.dataURL);
                args.putString(Chat.FILE_NAME_ARG, attachement.fileName);
                args.putInt(Chat.NAVIGATION_BAR_TITLE_COLOR, mCustomization.navigationBarTitleColor);
                args.putInt(Chat.NAVIGATION_BAR_ITEM_TINT_COLOR, mCustomization.navigationBarItemTintColor);

                intent.putExtras(args);
                startActivity(intent);
            }
        }
    }

    /**
     * A translationY of 0 means the footer is shown; it is then hidden and true is returned.
     */
    private boolean hideFooterIfNeeded() {
        if (getView() == null) return false;
        final View footer = getView().findViewById(R.id.footer);
        if (footer.getTranslationY() == 0) {
            hideFooter(footer);
            return true;
        }
        return false;
    }

    /**
     * Same test as hideFooterIfNeeded without acting on it; false when there is no view.
     */
    private boolean isFooterDisplayed() {
        if (getView() == null) return false;
        final View footer = getView().findViewById(R.id.footer);
        return footer.getTranslationY() == 0;
    }

    /**
     * The inverse test, but false when there is no view, so the missing view counts as neither
     * shown nor hidden.
     */
    boolean footerIsHidden() {
        if (getView() == null) return false;
        final View footer = getView().findViewById(R.id.footer);
        return footer.getTranslationY() != 0;
    }

    /**
     * Returns true when it handled back. In thread mode with the footer hidden, it closes the
     * keyboard and removes itself; otherwise back only closes an open footer.
     */
    @Override
    public boolean onBackPressed() {
        if (Mitanix.getInstance().isThreadsEnabled() && !isFooterDisplayed()) {
            closeKeyboard();
            hideFooterIfNeeded();
            // Back is refused while it is disabled and the chat holds only the welcome message,
            // leaving the user in this new conversation.
            if (backDisabled && mApiInstance.dataManager.getMessagesList().size() == 1 && isWelcomeMessageDisplayed()) {
                return false;
            }
            if (getActivity() != null) {
                if (getActivity().findViewById(R.id.rc_custom_toolbar) != null)
                    getActivity().findViewById(R.id.rc_custom_toolbar).setVisibility(View.GONE);
                // The custom toolbar is hidden before removal so it does not stay over the threads
                // list.
                getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
                refreshThreadsFragment();
            }
            return true;
        }
        // Without threads, or with the footer open, back is consumed only if it closed the footer.
        return hideFooterIfNeeded();
    }

    /**
     * Reloads the threads list with isNewThread. From the thread activity it is looked up by tag;
     * otherwise the static reference is used, and only a visible list is refreshed.
     */
    private void refreshThreadsFragment() {
        if (fromThreadActivity) {
            ThreadsListFragment threadsListFragment = (ThreadsListFragment) getActivity().getSupportFragmentManager().findFragmentByTag("mitanix_activity_thread_fragment");
            if (threadsListFragment != null && threadsListFragment.isVisible()) {
                threadsListFragment.refreshListThreads(isNewThread);
            }
        } else if (mThreadsListFragment != null && mThreadsListFragment.isVisible()) {
            mThreadsListFragment.refreshListThreads(isNewThread);
        }
    }

    /**
     * Hides the keyboard using the message field's window token; it needs both the view and the
     * field.
     */
    private void closeKeyboard() {
        if (getView() != null && mMessageField != null) {
            final InputMethodManager imm = (InputMethodManager) mMessageField.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mMessageField.getWindowToken(), 0);
        }
    }

    /**
     * A hidden footer (translationY not 0) closes the keyboard and rebuilds the options, which
     * also shows the footer; a shown footer is hidden.
     */
    private final View.OnClickListener toggleAttachmentListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (getView() != null) {
                final View footer = getView().findViewById(R.id.footer);
                if (footer.getTranslationY() != 0) {
                    closeKeyboard();
                    setupAttachmentSelectionToolbarButtons(getView());
                } else {
                    hideFooter(footer);
                }
            }
        }
    };

    /**
     * Clears the selection both here and in the gallery views, then updates the send button.
     */
    void unselectGalleryImages() {
        mSelectedGalleryImages.clear();
        mGalleryLoader.unselectedAllView();
        toggleSendButtonImageViewColor();
    }

    /**
     * Sends a structured item's title as a reply to the given uuids. Blank text is dropped after
     * removing line breaks and trimming, so "\n  " sends nothing.
     */
    private void sendMessageText(String text, String directReplyUuid, String inReplyToUuid) {
        if (text.replaceAll("\\r|\\n", "").trim().equals("")) return;
        String messageText = null;
        final Mitanix.MitanixListener listener = Mitanix.getInstance().getMitanixListener();
        if (listener != null) {
            listener.mitanixChatDidSendMessage();
        }
        try {
            messageText = new String(text.getBytes(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Settles the identity-initiated flag and welcome message before the message is queued.
        setIdentityInitiatedThread();
        mApiInstance.dataManager.addMessage(messageText, directReplyUuid, inReplyToUuid, threadUuid, sendMessageCallback, false);
    }

    /**
     * Sends the typed text first, then at most one gallery image. With three images selected, only
     * the first is sent and all three are unselected.
     */
    private final View.OnClickListener sendMessageListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Blank input skips the text part but still goes on to check the gallery selection.
            if (!mMessageField.getText().toString().replaceAll("\\r|\\n", "").trim().equals("")) {
                String messageText = null;
                final Mitanix.MitanixListener listener = Mitanix.getInstance().getMitanixListener();
                if (listener != null) {
                    listener.mitanixChatDidSendMessage();
                }
                try {
                    messageText = new String(mMessageField.getText().toString().getBytes(), "UTF-8");
                } catch (final UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // The field is cleared before the send, so the text watcher animates the field
                // back and the send button turns disabled.
                mMessageField.setText("");
                setIdentityInitiatedThread();
                mApiInstance.dataManager.addMessage(messageText, null, null, threadUuid, sendMessageCallback, false);
                // The stored draft is removed under the same key that onPause and onResume use.
                if (Mitanix.getInstance().isThreadsEnabled()) {
                    mApiInstance.dataManager.getUserDatas().removeLocalDraft(isNewThread ? "create_new_thread" : threadUuid);
                } else {
                    mApiInstance.dataManager.getUserDatas().removeLocalDraft();
                }
            }
            if (!mSelectedGalleryImages.isEmpty()) {
                byte[] inputData = null;
                Bitmap bitmap = null;

                // A selection holds either a file path string or a content Uri, and each is read
                // differently.
                final Object pathOrUri = mSelectedGalleryImages.get(0);
                if (pathOrUri instanceof String) {
                    bitmap = BitmapHelper.getBitmap((String) pathOrUri);
                    inputData = BitmapHelper.getBytes((String) pathOrUri);
                } else {
                    try {
                        bitmap = BitmapHelper.getBitmap(getActivity(), (Uri) pathOrUri);
                        inputData = BitmapHelper.getBytes(getActivity(), (Uri) pathOrUri);
                    } catch (final Exception ignore) {
                    }
                }

                // The selection is cleared before the bitmap check, so a failed image is not
                // retried on the next tap.
                unselectGalleryImages();

                // Without a decodable bitmap nothing is sent and the footer stays open.
                if (bitmap == null) {
                    DimeLog.d("Cannot sendMessage: No image found for path or uri: " + pathOrUri);
                    return;
                }

                hideFooterIfNeeded();
                setIdentityInitiatedThread();

                final ImageData imgData = new ImageData(bitmap, inputData);

                // The upload path is the string itself or the path resolved from the Uri.
                mApiInstance.dataManager.addMessage(
                        new AttachmentData(imgData),
                        (pathOrUri instanceof String) ? (String) pathOrUri : DMXUtils.getPathFromUri(getActivity(), (Uri) pathOrUri),
                        threadUuid,
                        sendMessageCallback
                );
            }
        }
    };

    /**
     * After the first send in a thread opened with a hidden toolbar, shows the toolbar and wires
     * back and title to backToAllChat. Without threads, from the thread activity, or with the
     * toolbar already shown, it does nothing.
     */
    private void showFragmentNavigationBarAndEnableClick() {
        if (!Mitanix.getInstance().isThreadsEnabled() || fromThreadActivity || toolbarVisibility) {
            return;
        }
        toolbarVisibility = true;

        if (getActivity().findViewById(R.id.toolbar_fragment) != null)
            getActivity().findViewById(R.id.toolbar_fragment).setVisibility(View.VISIBLE);
        if (backView != null) {
            backView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    backToAllChat();
                }
            });
        }
        if (titleView != null) {
            titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    backToAllChat();
                }
            });
        }
    }

    /**
     * From API 33 on, asks once for the notification permission, but only if the host app declares
     * it in its manifest.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && getActivity() != null && DMXUtils.isPermissionInManifest(getActivity(), "android.permission.POST_NOTIFICATIONS")) {
            MitanixPermission.askPermissionWithoutRetry(this, MitanixPermission.Permission.POST_NOTIFICATIONS);
        }
    }

    /**
     * Reads the video setting, registers with the singleton and the data observers, then fetches
     * messages. It also restores the draft and list position and measures the height for the web
     * view dialog.
     */
    @Override
    public void onResume() {
        super.onResume();

        mEmbeddedVideoEnabled = mApiInstance.dataManager.getSourceInfo().isEmbeddedVideoEnabled();

        // A new resume allows opening attachments again even if a viewer was left without a
        // result.
        attachmentViewOpened = false;
        // A non-empty field immediately gets the shifted margin, without animation.
        if (!mMessageField.getText().toString().isEmpty()) {
            startAnimation(true, false, 0);
        }

        if (getActivity() != null) {
            Mitanix.getInstance().startConnectionStateReceiver(getActivity().getApplicationContext());
        }
        // Registration lets the singleton route events to this chat; onPause and the hide
        // callbacks unregister it.
        Mitanix.getInstance().registerChat(this, "onResume");

        mApiInstance.dataManager.getMessages().registerForDataChanges(messageObserver);

        mApiInstance.dataManager.getSourceInfo().registerForDataChanges(sourceInfoObserver);

        if (null != mMessagesAdapter) {
            ((MitanixChatAdapter) mMessagesAdapter).onResume();
        }

        // Skipped while a send has paused polling. Otherwise an empty list loads the newest page
        // and a filled list fetches missed messages. appDidBecomeActive true keeps these results
        // from auto-opening a survey.
        if (polling.isFutureTaskAllowed()) {
            appDidBecomeActive = true;
            if (mApiInstance.dataManager.getMessagesList().size() == 0) {
                if (Mitanix.getInstance().isThreadsEnabled()) {
                    requestNewMessages(MESSAGE_LIMIT, threadUuid);
                } else {
                    requestNewMessages(MESSAGE_LIMIT, null);
                }
            } else {
                if (Mitanix.getInstance().isThreadsEnabled()) {
                    requestMissedMessages(threadUuid);
                } else {
                    requestMissedMessages(null);
                }
            }
        }
        // Applies the position saved at pause before the draft is put back.
        restoreChatState();
        // The restored draft puts the cursor at the end, so typing continues after it.
        if (Mitanix.getInstance().isThreadsEnabled()) {
            String draftKey = isNewThread ? "create_new_thread" : threadUuid;
            if (mApiInstance.dataManager.getUserDatas().loadLocalDraft(draftKey) != null) {
                mMessageField.setText(mApiInstance.dataManager.getUserDatas().loadLocalDraft(draftKey));
                mMessageField.setSelection(mMessageField.getText().length());
            }
        } else {
            if (mApiInstance.dataManager.getUserDatas().loadLocalDraft() != null) {
                mMessageField.setText(mApiInstance.dataManager.getUserDatas().loadLocalDraft());
                mMessageField.setSelection(mMessageField.getText().length());
            }
        }
        // A first cell sitting exactly at the top padding means the content does not fill the
        // list, so stacking from the end is turned off.
        if (mMessagesAdapter.getItemCount() > 0) {
            View firstCell = mMessagesLayoutManager.getChildAt(0);
            if (firstCell != null && firstCell.getY() == mMessagesRecyclerView.getPaddingTop() && mMessagesLayoutManager.getStackFromEnd()) {
                mMessagesLayoutManager.setStackFromEnd(false);
            }
        }
        // A cached height for the current orientation is reused; otherwise it is measured after
        // layout as the root's measured height plus the keyboard height, and the open dialog is
        // resized.
        int currentOrientation = getResources().getConfiguration().orientation;
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (chatViewHeightOnLandscapeMode != 0) {
                chatViewHeight = chatViewHeightOnLandscapeMode;
                updateWebViewDialogHeight();
            } else {
                // Posting waits for layout, so getMeasuredHeight returns the laid-out size.
                root.post(new Runnable() {
                    @Override
                    public void run() {
                        chatViewHeightOnLandscapeMode = root.getMeasuredHeight() + DMXUtils.getKeyboardHeight(root);
                        chatViewHeight = chatViewHeightOnLandscapeMode;
                        updateWebViewDialogHeight();
                    }
                });
            }
        } else {
            if (chatViewHeightOnPortraitMode != 0) {
                chatViewHeight = chatViewHeightOnPortraitMode;
                updateWebViewDialogHeight();
            } else {
                root.post(new Runnable() {
                    @Override
                    public void run() {
                        chatViewHeightOnPortraitMode = root.getMeasuredHeight() + DMXUtils.getKeyboardHeight(root);
                        chatViewHeight = chatViewHeightOnPortraitMode;
                        updateWebViewDialogHeight();
                    }
                });
            }
        }
        sendVideoCallRequestButton.setVisibility(mEmbeddedVideoEnabled ? View.VISIBLE : View.GONE);

    }

    /**
     * Reverses onResume: stops the connection receiver and polling, unregisters, saves the list
     * position, detaches observers and saves data. It then stores or clears the draft depending on
     * the field.
     */
    @Override
    public void onPause() {

        if (getActivity() != null) {
            Mitanix.getInstance().stopConnectionStateReceiver(getActivity().getApplicationContext());
        }

        this.stopRefreshMessageTask();
        Mitanix.getInstance().unRegisterChat(this, "onPause");
        // Read by restoreChatState on the next resume or when an attachment picker opens.
        messageListState = mMessagesLayoutManager.onSaveInstanceState();
        mApiInstance.dataManager.getMessages().unRegisterForDataChanges(messageObserver);
        mApiInstance.dataManager.getSourceInfo().unregisterForDataChanges(sourceInfoObserver);

        // Forces the data manager to save while the fragment is still in a known state.
        mApiInstance.dataManager.forceSaveData();

        super.onPause();

        // Non-empty text is saved as the draft; an empty field removes any old draft under the
        // same key.
        if (!mMessageField.getText().toString().isEmpty()) {
            if (Mitanix.getInstance().isThreadsEnabled()) {
                String draftKey = isNewThread ? "create_new_thread" : threadUuid;
                mApiInstance.dataManager.getUserDatas().saveLocalDraft(mMessageField.getText().toString(), draftKey);
            } else {
                mApiInstance.dataManager.getUserDatas().saveLocalDraft(mMessageField.getText().toString());
            }
        } else if (Mitanix.getInstance().isThreadsEnabled()) {
            mApiInstance.dataManager.getUserDatas().removeLocalDraft(isNewThread ? "create_new_thread" : threadUuid);
        } else {
            mApiInstance.dataManager.getUserDatas().removeLocalDraft();
        }
    }

    /**
     * Tells the listener the chat closed and drops the API instance, polling task, field and
     * animation. isChatDestroyed then reports true, so callbacks that arrive late return early.
     */
    @Override
    public void onDestroy() {
        final Mitanix.MitanixListener listener = Mitanix.getInstance().getMitanixListener();
        if (listener != null) {
            listener.onClose(Mitanix.getInstance());
        }
        mApiInstance = null;
        polling = null;
        mMessageField = null;
        anim = null;
        super.onDestroy();
    }

    /**
     * Detaches the adapters and drops view references so the destroyed view hierarchy is not kept
     * alive by this fragment.
     */
    @Override
    public void onDestroyView() {
        if (Mitanix.getInstance() != null) {
            Mitanix.getInstance().unRegisterChat(this, "onDestroyView");
        }
        // The message list is assumed to exist here, since onViewCreated always sets it.
        mMessagesRecyclerView.setAdapter(null);
        if (mGalleryRecyclerView != null) {
            mGalleryRecyclerView.setAdapter(null);
            mGalleryRecyclerView = null;
        }
        mMessagesRecyclerView = null;
        mMessagesAdapter = null;
        mMessagesLayoutManager = null;
        mGalleryLoader = null;
        mSelectedGalleryImages = null;
        super.onDestroyView();
    }

    /**
     * Keeps the singleton's registration in step with pager-style visibility; the string names the
     * caller.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (isVisibleToUser) {
            Mitanix.getInstance().registerChat(this, "setUserVisibleHint");
        } else {
            Mitanix.getInstance().unRegisterChat(this, "setUserVisibleHint");
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Same registration rule for fragments hidden or shown by a transaction.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            Mitanix.getInstance().unRegisterChat(this, "onHiddenChanged");
        } else {
            Mitanix.getInstance().registerChat(this, "onHiddenChanged");
        }
    }

    /**
     * Unregisters once the fragment has no activity left.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        Mitanix.getInstance().unRegisterChat(this, "onDetach");
    }

    /**
     * Schedules the next polling tick; the check covers callbacks that arrive after onDestroy has
     * cleared polling.
     */
    private void startRefreshMessageTask() {
        if (polling != null) {
            polling.startDelayedTask();
        }
    }

    /**
     * Called from onPause while polling is still set.
     */
    private void stopRefreshMessageTask() {
        polling.stopDelayedTask();
    }


    /**
     * Loads an older page of MESSAGE_LIMIT messages for this thread, or for the single chat.
     */
    private final SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            if (Mitanix.getInstance().isThreadsEnabled()) {
                requestOldMessages(MESSAGE_LIMIT, threadUuid);
            } else {
                requestOldMessages(MESSAGE_LIMIT, null);
            }
        }
    };

    /**
     * Older pages use requestMessageCallback, which only updates the welcome state and restarts
     * polling.
     */
    void requestOldMessages(int limit, String threadUuid) {
        mApiInstance.dataManager.requestOldestMessages(limit, threadUuid, requestMessageCallback);
    }

    void requestNewMessages(int limit, String threadUuid) {
        mApiInstance.dataManager.requestNewestMessages(limit, threadUuid,  requestMessageCallback);
    }

    /**
     * Uses the newest-messages request with the missed-message callback, which also handles unread
     * counts, thread state and paging.
     */
    private void requestMissedMessages(String threadUuid) {
        mApiInstance.dataManager.requestNewestMessages(MESSAGE_LIMIT, threadUuid, requestMissedMessageCallback);
    }

    /**
     * True after onDestroy or once the activity is gone or finishing; every asynchronous callback
     * checks it first.
     */
    private boolean isChatDestroyed() {
        return mApiInstance == null || getActivity() == null || getActivity().isFinishing();
    }

    /**
     * Source info changes force a rebuild of the welcome message, or update the video button and
     * field margin.
     */
    private final SourceInfo.SourceInfoObserver sourceInfoObserver = new SourceInfo.SourceInfoObserver() {

        @Override
        public void onWelcomeMessageChanged(final String welcomeMessage) {
            toggleWelcomeMessage(true);
        }

        // Called when the embedded video setting changes; a non-empty field gets its shifted
        // margin again without animation.
        @Override
        public void onEmbeddedVideoChange(boolean embeddedVideoEnabled) {
            mEmbeddedVideoEnabled = embeddedVideoEnabled;
            sendVideoCallRequestButton.setVisibility(mEmbeddedVideoEnabled ? View.VISIBLE : View.GONE);

            if (!mMessageField.getText().toString().isEmpty()) {
                startAnimation(true, false, 0);
            }
        }
    };


    /**
     * Watches the data manager's message store while resumed. Each event becomes an adapter
     * notification run through run(), followed by a welcome message check.
     */
    private final RecyclerView.AdapterDataObserver messageObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    mMessagesAdapter.notifyDataSetChanged();
                    // Unless a restored position must be kept, jumps to the last item. Attachment
                    // or location messages scroll a further half of the item's height, or 100 px
                    // after 50 ms when the item is not laid out yet.
                    if (!mKeepMessageListPosition && mMessagesAdapter.getItemCount() > 0) {
                        final int position = mMessagesAdapter.getItemCount() - 1;
                        mMessagesRecyclerView.scrollToPosition(position);
                        final Message message = mApiInstance.dataManager.getMessagesList().get(position);
                        // The extra scroll brings more of a tall attachment or map item into view.
                        if (message.hasAttachments() || message.hasLocation()) {
                            final View view = mMessagesLayoutManager.findViewByPosition(position);
                            if (view == null) {
                                final Handler h = new Handler(Looper.getMainLooper());
                                h.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mMessagesRecyclerView != null) {
                                            mMessagesRecyclerView.scrollBy(0, 100);
                                        }
                                    }
                                }, 50);
                            } else {
                                mMessagesRecyclerView.scrollBy(0, view.getHeight() / 2);
                            }
                        }
                    }
                    mKeepMessageListPosition = false;
                }
            };
            run(runnable, true);
            toggleWelcomeMessage(false);
            // Once the first cell is at or above the top padding, the content fills the list and
            // stacking from the end keeps new items at the bottom.
            if (mMessagesAdapter.getItemCount() > 0) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        View firstCell = mMessagesLayoutManager.getChildAt(0);
                        if (firstCell != null && !mMessagesLayoutManager.getStackFromEnd() && (firstCell.getY() <= mMessagesRecyclerView.getPaddingTop())) {
                            mMessagesLayoutManager.setStackFromEnd(true);
                        }
                    }
                });
            }
        }

        // The item count is taken when the event arrives; the scroll only happens if the count is
        // still the same when the runnable runs, meaning nothing was added or removed in between.
        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            final int scrollPosition = mMessagesAdapter.getItemCount() - 1;
            final Runnable runnable;
            // A single changed item scrolls to the last position plus half an attachment; larger
            // ranges scroll to the last item offset by its height.
            if (itemCount == 1) {
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        mMessagesAdapter.notifyItemRangeChanged(positionStart, itemCount);
                        if (scrollPosition == mMessagesAdapter.getItemCount() - 1) {
                            mMessagesRecyclerView.scrollToPosition(scrollPosition);
                            Message message = mApiInstance.dataManager.getMessagesList().get(scrollPosition);
                            if (message.hasAttachments() || message.hasLocation()) {
                                View view = mMessagesLayoutManager.findViewByPosition(scrollPosition);
                                mMessagesRecyclerView.scrollBy(0, view == null ? 0 : view.getHeight() / 2);
                            }
                        }
                    }
                };
            } else {
                // scrollToPositionWithOffset uses the last item's current height, or 0 when it is
                // not laid out.
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        mMessagesAdapter.notifyItemRangeChanged(positionStart, itemCount);
                        if (scrollPosition == mMessagesAdapter.getItemCount() - 1) {
                            View view = mMessagesLayoutManager.findViewByPosition(scrollPosition);
                            mMessagesLayoutManager.scrollToPositionWithOffset(scrollPosition, view == null ? 0 : view.getHeight());
                        }
                    }

                };
            }
            run(runnable, true);
            toggleWelcomeMessage(false);
        }

        // Before processing, records whether the newest message is an agent rich link that asks
        // for the web view to open automatically.
        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            if (mApiInstance.dataManager.getMessagesList() != null &&
                    mApiInstance.dataManager.getMessagesList().size() > 0) {
                Message lastMessage =
                        mApiInstance.dataManager.getMessagesList().get(mApiInstance.dataManager.getMessagesList().size() - 1);
                directlyOpenSurveyWebView =
                        lastMessage.isAgentRichLinkMessage()
                                && lastMessage.structuredMessage.firstStructuredMessage.autoOpenWebView;
            }
            // With threads disabled and arguments present, the insert is not forwarded to the
            // adapter.
            if (Mitanix.getInstance().isThreadsEnabled() || getArguments() == null) {
                processOnItemRangeInserted(positionStart, itemCount);
                toggleWelcomeMessage(false);
            }
        }

        // Removals are passed straight to the adapter, without the received-message listener call.
        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            processOnItemRangeRemoved(positionStart, itemCount);
            toggleWelcomeMessage(false);
        }

        // The moved row is also marked changed, so it rebinds at its new position.
        @Override
        public void onItemRangeMoved(final int fromPosition, final int toPosition, final int itemCount) {
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    mMessagesAdapter.notifyItemMoved(fromPosition, toPosition);
                    mMessagesAdapter.notifyItemChanged(toPosition);
                }
            };
            run(runnable, false);
            toggleWelcomeMessage(false);
        }
    };

    /**
     * Runs an adapter update on the main thread. RecyclerView throws if notified while computing
     * layout, so in that case the update is posted to the next main loop turn; runOnUiThread runs
     * at once when already on the UI thread.
     */
    private void run(final Runnable viewUpdater, final boolean messageReceived) {
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Skipped once the chat is destroyed, since the adapter and data manager may be
                // gone.
                if (isChatDestroyed()) return;
                final Mitanix.MitanixListener listener = Mitanix.getInstance().getMitanixListener();
                if (messageReceived && listener != null) {
                    listener.mitanixChatDidReceiveNewMessages();
                }
                viewUpdater.run();
                // Debounces mark-as-read: each update cancels the pending mark and posts a new one
                // 500 ms later. Updates at 0, 200 and 400 ms lead to a single mark at 900 ms.
                if (markMessagesHandler == null) {
                    markMessagesHandler = new Handler(Looper.getMainLooper());
                }
                // Only one mark request is ever pending.
                if (markMessagesRunnable != null) {
                    markMessagesHandler.removeCallbacks(markMessagesRunnable);
                }
                markMessagesRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (getView() == null) return;
                        if (isChatVisible() && mApiInstance.dataManager.getUserDatas().getNumberMessageUnread() > 0) {
                            mApiInstance.dataManager.markMessagesAsRead(
                                    threadUuid
                            );
                        }
                        markMessagesRunnable = null;
                    }
                };
                // Messages are marked read only if the view still exists, the chat is visible and
                // the unread count is positive.
                markMessagesHandler.postDelayed(markMessagesRunnable, 500);
            }
        };

        // isComputingLayout tells whether a notification right now would be rejected.
        if (mMessagesRecyclerView.isComputingLayout()) {
            Handler h = new Handler(Looper.getMainLooper());
            h.post(runnable);
        } else {
            getActivity().runOnUiThread(runnable);
        }
    }

    /**
     * Handler and pending runnable shared by every run() call for the debounced mark-as-read.
     */
    Handler markMessagesHandler;
    Runnable markMessagesRunnable;

    /**
     * Notifies inserted items and scrolls only when the insertion reaches the end. With 10 items
     * and one inserted at 9, 9 + 1 exceeds 9, so it scrolls to 9. With 25 items after an older
     * page of 5 inserted at 0, the position is 5, so no scroll happens and the reading position is
     * kept.
     */
    private void processOnItemRangeInserted(final int positionStart, final int itemCount) {
        // A new auto-open rich link from polling opens the survey, while one loaded by the resume
        // fetch does not.
        if (directlyOpenSurveyWebView && !appDidBecomeActive) {
            openSurveyRichLink();
        }
        final int scrollPosition;
        if (positionStart + itemCount > mMessagesAdapter.getItemCount() - 1) {
            scrollPosition = mMessagesAdapter.getItemCount() - 1;
        } else {
            scrollPosition = positionStart + itemCount;
        }
        final Runnable runnable;
        // A single insertion scrolls to it plus half an attachment; larger ranges scroll to the
        // last item with an offset.
        if (itemCount == 1) {
            runnable = new Runnable() {
                @Override
                public void run() {
                    mMessagesAdapter.notifyItemInserted(positionStart);
                    // While the chat is not visible, keep the list scrolled to the bottom
                    if (!isChatVisible()) {
                        mMessagesRecyclerView.scrollToPosition(mMessagesAdapter.getItemCount() - 1);
                        return;
                    }
                    // Scrolls only when the new item is at the end, so insertions in the middle
                    // leave the position alone.
                    if (scrollPosition == mMessagesAdapter.getItemCount() - 1) {
                        mMessagesRecyclerView.scrollToPosition(scrollPosition);
                        Message message = mApiInstance.dataManager.getMessagesList().get(scrollPosition);
                        if (message.hasAttachments() || message.hasLocation()) {
                            View view = mMessagesLayoutManager.findViewByPosition(scrollPosition);
                            mMessagesRecyclerView.scrollBy(0, view == null ? 0 : view.getHeight() / 2);
                        }
                    }
                }
            };
        } else {
            // Multi-item inserts at the end scroll to the last item offset by its laid-out height.
            runnable = new Runnable() {
                @Override
                public void run() {
                    mMessagesAdapter.notifyItemRangeInserted(positionStart, itemCount);
                    if (scrollPosition == mMessagesAdapter.getItemCount() - 1) {
                        View view = mMessagesLayoutManager.findViewByPosition(scrollPosition);
                        mMessagesLayoutManager.scrollToPositionWithOffset(scrollPosition, view == null ? 0 : view.getHeight());
                    }
                }

            };
        }
        run(runnable, true);
    }

    /**
     * Notifies the removal without calling the received-messages listener.
     */
    private void processOnItemRangeRemoved(final int positionStart, final int itemCount) {
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                mMessagesAdapter.notifyItemRangeRemoved(positionStart, itemCount);
            }
        };
        run(runnable, false);
    }

    /**
     * Callback for polling, resume and post-send fetches. It blocks notification consumption while
     * running, updates the toolbar title, badge and input state, and then either pages back for
     * more unread messages or marks read and restarts polling.
     */
    private final DataManager.MessageViewUpdaterCallback requestMissedMessageCallback = new DataManager.MessageViewUpdaterCallback() {
        @Override
        public void onStartWaiting() {
            //wait
        }

        // Notifications are not consumed while the fetch runs; success and error both allow it
        // again.
        @Override
        public void onPreExecute() {
            Mitanix.getInstance().preventNotificationConsumption();
        }

        // since and until delimit the fetched range; moreMessage says more messages exist before
        // it.
        @Override
        public void onSuccess(final List<Message> newMessages, final long since, final long until, final boolean moreMessage, final boolean threadClosed) {

            if (isChatDestroyed()) return;

            // A fetch can turn an empty list into a filled one, so the welcome message is checked
            // first.
            toggleWelcomeMessage(false);
            if (Mitanix.getInstance().isThreadsEnabled()) {

                if (mApiInstance.dataManager.getMessagesList() != null &&
                        mApiInstance.dataManager.getMessagesList().size() > 0) {
                    String title = "";
                    // Every agent message overwrites the title, so the last agent's userName wins;
                    // an empty result leaves the title unchanged.
                    for (Message message : mApiInstance.dataManager.getMessagesList()) {
                        if (message.sender.equals("agent")) {
                            title = message.userName;
                        }
                    }

                    if (fromThreadActivity && titleView != null && !title.isEmpty()) {
                        titleView.setText(title);
                    }

                    // Skipped when the chat was opened from a notification. The badge is the
                    // global unread count minus this thread's unread, unless new messages equal
                    // the thread count, in which case the new count is subtracted. Example: global
                    // 7, thread 3, new 2 gives 4; global 3, thread 3, new 3 gives 0.
                    if (Mitanix.getThreadUuidFromNotif() == null) {
                        int globalUnreadMessagesCount = mApiInstance.dataManager.getUserDatas().getNumberMessageUnread();
                        int currentThreadUnreadMessagesCount = mApiInstance.dataManager.getMessages().getUnreadMessages(threadUuid).size();
                        if (newMessages != null) {
                            // The first branch requires global at least equal to thread unread, so
                            // the subtraction cannot go below zero on that path.
                            if (globalUnreadMessagesCount >= currentThreadUnreadMessagesCount &&
                                    newMessages.size() != currentThreadUnreadMessagesCount) {
                                globalUnreadMessagesCount -= currentThreadUnreadMessagesCount;
                            } else {
                                if (newMessages.size() > 0) {
                                    globalUnreadMessagesCount -= newMessages.size();
                                }
                            }
                        }
                        updateUnreadCountLabel(globalUnreadMessagesCount);
                    }
                    // The closed state from the server drives the input bar, with the same
                    // quick-replies exception as in onViewCreated.
                    threadIsClosed = threadClosed;
                    if (!mApiInstance.dataManager.getMessagesList().isEmpty()) {
                        if (mApiInstance.dataManager.getMessagesList()
                                .get(mApiInstance.dataManager.getMessagesList().size() - 1)
                                .isAgentQuickRepliesMessage() &&
                                mApiInstance.dataManager.getMessagesList()
                                        .get(mApiInstance.dataManager.getMessagesList().size() - 1)
                                        .structuredMessage.firstStructuredMessage.isTextInputDisabled) {
                        } else {
                            updateKeyboardVisibility(threadIsClosed);
                        }
                    } else {
                        updateKeyboardVisibility(threadIsClosed);
                    }

                    // Tells the registered ThreadStatus listener the current closed state after
                    // each fetch.
                    if (threadStatus != null) {
                        threadStatus.getThreadStatus(threadIsClosed);
                    }

                }
            }

            // While unread messages remain and the server reports more, fetches the range between
            // since and the date of the oldest new message with this same callback. Polling
            // restarts only when the paging ends.
            if (mApiInstance.dataManager.getUserDatas().getNumberMessageUnread() > 0
                    && moreMessage
                    && newMessages != null
                    && !newMessages.isEmpty()) {
                if (Mitanix.getInstance().isThreadsEnabled()) {
                    requestMessagesBetween(
                            since,
                            newMessages.get(0).date,
                            MESSAGE_LIMIT,
                            threadUuid
                    );
                } else {
                    requestMessagesBetween(
                            since,
                            newMessages.get(0).date,
                            MESSAGE_LIMIT, null
                    );
                }
            } else {
                // With paging done, messages are marked read here only for a visible chat nested
                // in a parent fragment, with a non-empty store and unread messages; the callback
                // ignores the outcome.
                if (!mApiInstance.dataManager.getMessages().isEmpty() &&
                        getParentFragment() != null &&
                        mApiInstance.dataManager.getUserDatas().getNumberMessageUnread() > 0 &&
                        isChatVisible()) {
                    mApiInstance.dataManager.markMessagesAsRead(
                            threadUuid,
                            new DataManager.ViewUpdaterCallback<Boolean>() {
                                @Override
                                public void onStartWaiting() {
                                }

                                @Override
                                public void onPreExecute() {
                                }

                                @Override
                                public void onSuccess(Boolean data) {
                                }

                                @Override
                                public void onError(MitanixConnection.MitanixError error) {
                                }
                            }
                    );
                }
                // Polling and notification handling resume after the last page.
                Mitanix.getInstance().allowNotificationConsumption();
                startRefreshMessageTask();
            }
        }

        // On error, notification consumption and polling resume; nothing retries the fetch before
        // the next tick.
        @Override
        public void onError(MitanixConnection.MitanixError error) {
            if (isChatDestroyed()) return;

            Mitanix.getInstance().allowNotificationConsumption();
            startRefreshMessageTask();
        }
    };

    /**
     * Fetches at most limit messages between since and until, with the missed-message callback so
     * paging continues.
     */
    void requestMessagesBetween(long since, long until, int limit, String threadUuid) {
        mApiInstance.dataManager.refreshMessages(
                limit,
                since,
                until,
                threadUuid,
                requestMissedMessageCallback
        );
    }

    /**
     * Callback for the newest page and older pages: after a successful load or an error, it only
     * updates the welcome message and restarts polling.
     */
    private final DataManager.MessageViewUpdaterCallback requestMessageCallback = new DataManager.MessageViewUpdaterCallback() {
        @Override
        public void onStartWaiting() {
        }

        @Override
        public void onPreExecute() {
        }

        // newMessages is not read; the observer has already applied the changes.
        @Override
        public void onSuccess(final List<Message> newMessages, final long since, final long until, final boolean moreMessage, final boolean threadClosed) {

            if (isChatDestroyed()) return;

            toggleWelcomeMessage(false);
            startRefreshMessageTask();
        }

        // Polling restarts even after a failed load, so a later tick fetches again.
        @Override
        public void onError(MitanixConnection.MitanixError error) {
            if (isChatDestroyed()) return;

            startRefreshMessageTask();
        }
    };

    /**
     * After 5 ms, stacks from the end if the first visible item is not the first one, which keeps
     * a scrolled list pinned to the bottom.
     */
    public void scrollToTheBottomIfNeeded() {
        mMessagesRecyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                final LinearLayoutManager layoutManager = (LinearLayoutManager) mMessagesRecyclerView.getLayoutManager();
                if (layoutManager.findFirstVisibleItemPosition() > 0) {
                    layoutManager.setStackFromEnd(true);
                }
            }
        }, 5);
    }

    /**
     * Callback for every send. It pauses polling while the send runs, then resumes it, fetches
     * missed messages and tells the listener about failures.
     */
    private final DataManager.AddMessageViewUpdaterCallback<Void> sendMessageCallback = new DataManager.AddMessageViewUpdaterCallback<Void>() {
        @Override
        public void onTaskStartWaiting() {
            //wait
        }

        // Pausing polling keeps a tick from overlapping the send; sending also allows back and
        // shows a hidden toolbar.
        @Override
        public void onPreExecute() {
            if (polling != null)
                polling.preventFutureTasks();
            backDisabled = false;
            showFragmentNavigationBarAndEnableClick();
        }

        // After a send in thread mode the thread exists, so isNewThread becomes false and drafts
        // from then on use threadUuid.
        @Override
        public void onSuccess(final Void message) {
            if (getActivity() != null) {
                if (Mitanix.getInstance().isThreadsEnabled()) {
                    isNewThread = false;
                    requestMissedMessages(threadUuid);
                } else {
                    requestMissedMessages(null);
                }
            }
            if (polling != null)
                polling.allowFutureTasks();

            // A sent file clears the whole cache directory; the path is cleared only if deletion
            // does not throw.
            if (selectedFilePath != null) {
                try {
                    DMXUtils.deleteDir(getContext().getCacheDir());
                    selectedFilePath = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Without a connection, no missed-message fetch is made; polling still resumes and the
        // listener gets the error.
        @Override
        public void onError(final Message message, final MitanixConnection.MitanixError error) {
            if (error.statusCode != MitanixConnection.MitanixError.NO_CONNECTION_ERROR && getActivity() != null) {
                if (Mitanix.getInstance().isThreadsEnabled()) {
                    requestMissedMessages(threadUuid);
                } else {
                    requestMissedMessages(null);
                }
            }
            if (polling != null)
                polling.allowFutureTasks();

            final Mitanix.MitanixListener listener = Mitanix.getInstance().getMitanixListener();
            if (listener != null) {
                listener.mitanixChatMessageSendFail(error);
            }
        }
    };

    /**
     * Set by package code to receive the closed state after each missed-message fetch.
     */
    ThreadStatus threadStatus;

    /**
     * Callback that receives the thread's closed state.
     */
    interface ThreadStatus {
        void getThreadStatus(boolean threadIsClosed);
    }

    /**
     * Called when the keyboard opens or closes; only opening acts. It closes the footer, stays at
     * the bottom if the last item was fully visible, and recalculates stacking from the end.
     */
    public void keyboardToggle(boolean isOpen) {
        if (isOpen) {
            // close footer if is open
            hideFooterIfNeeded();
            // Only a list already at the bottom is moved, so reading older messages is not
            // interrupted.
            if (mMessagesLayoutManager.findLastCompletelyVisibleItemPosition() == mMessagesAdapter.getItemCount() - 1) {
                mMessagesRecyclerView.scrollToPosition(mMessagesAdapter.getItemCount() - 1);
            }
            if (mMessagesAdapter.getItemCount() > 0) {
                View firstCell = mMessagesLayoutManager.getChildAt(0);
                if (firstCell != null && !mMessagesLayoutManager.getStackFromEnd() && firstCell.getY() != mMessagesRecyclerView.getPaddingTop()) {
                    mMessagesLayoutManager.setStackFromEnd(true);
                } else {
                    mMessagesLayoutManager.setStackFromEnd(false);
                }
            }
        }
    }

    /**
     * Replays the action that asked for the permission once it is granted; denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {

        // The request code is read as an index into MitanixPermission.Permission.values(), so the
        // code used when asking must be that constant's ordinal.
        MitanixPermission.Permission permission = MitanixPermission.Permission.values()[requestCode];

        // Only the first result is checked, since each request asks for a single permission.
        Boolean permissionGranted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);

        if (!permissionGranted) {
            return;
        }

        // Location and camera rerun their click listeners with a null view; either media
        // permission rebuilds the footer options so the gallery appears.
        switch (permission) {
            case LOCATION:
                openMyLocationListener.onClick(null);
                break;
            case CAMERA:
                openPhotoCameraListener.onClick(null);
                break;
            case READ_EXTERNAL_STORAGE: // fallthrough
            case READ_MEDIA_IMAGES:     // fallthrough
                setupAttachmentSelectionToolbarButtons(getView());
        }
    }

    /**
     * Runs before each send, in thread mode only. It removes the welcome message in a new thread
     * that holds only it, puts identity_initiated_thread = true in the message context for the
     * first send after the create button, and removes a true flag on later sends.
     */
    protected void setIdentityInitiatedThread() {
        if (!Mitanix.getInstance().isThreadsEnabled()) {
            return;
        }
        removeWelcomeMessageIfNeeded(isNewThread);
        // Creates the context object when none exists; a JSONException leaves the flag as it was.
        if (fromCreateThreadButton) {
            try {
                if (Mitanix.getInstance().getMessageContextInfo() != null) {
                    Mitanix.getInstance().getMessageContextInfo().put(IDENTITY_INITIATED_THREAD, true);
                } else {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put(IDENTITY_INITIATED_THREAD, true);
                    Mitanix.getInstance().setMessageContextInfo(jsonObject);
                }
                // Cleared after setting, so only the first message of the created thread carries
                // the flag.
                fromCreateThreadButton = false;
            } catch (JSONException e) {

            }
        } else if (Mitanix.getInstance().getMessageContextInfo() != null &&
                Mitanix.getInstance().getMessageContextInfo().has(IDENTITY_INITIATED_THREAD) &&
                Mitanix.getInstance().getMessageContextInfo().optBoolean(IDENTITY_INITIATED_THREAD)) {
            // A true flag left in the shared context from an earlier thread is removed, so later
            // messages do not carry it.
            Mitanix.getInstance().getMessageContextInfo().remove(IDENTITY_INITIATED_THREAD);
        }
    }

    /**
     * With fromNewThread true and a list that is empty or holds only the welcome message, removes
     * that message from both the message store and the list. In all other cases nothing changes.
     */
    private void removeWelcomeMessageIfNeeded(boolean fromNewThread) {
        if (hasEmptyMessagesListOrOnlyWelcomeMessage() && fromNewThread) {
            Message welcomeMessage = mApiInstance.dataManager.getMessages().getWelcomeMessage();
            if (welcomeMessage != null && mApiInstance.dataManager.getMessagesList().contains(welcomeMessage)) {
                mApiInstance.dataManager.getMessages().remove(welcomeMessage);
                mApiInstance.dataManager.getMessagesList().remove(welcomeMessage);
            } else {
                return;
            }
        } else {
            return;
        }
    }

    /**
     * Rotation changes the available height, so an open web view dialog is resized.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateWebViewDialogHeight();
    }

    /**
     * Resizes an open web view dialog without animation. It does nothing without a dialog, a root
     * view or a known target.
     */
    private void updateWebViewDialogHeight() {
        RcWebViewDialog currentWebViewDialog = (RcWebViewDialog) getActivity().getSupportFragmentManager().findFragmentByTag("rc_web_view_dialog");
        // target is null until web content has been requested at least once.
        if (root == null || target == null || currentWebViewDialog == null) return;
        showWebViewDialog(currentWebViewDialog, false, null);
    }

    /**
     * Called from the cancel callbacks so that webViewDialog does not keep the closed dialog.
     */
    void resetWebViewDialogInstance() {
        webViewDialog = null;
    }

    /**
     * Auto-opens the last message's rich link when it asks for it and no web view dialog is
     * showing.
     */
    public void openSurveyRichLink() {
        if (getActivity() != null && getActivity().getSupportFragmentManager() != null) {
            RcWebViewDialog currentWebViewDialog = (RcWebViewDialog) getActivity().getSupportFragmentManager().findFragmentByTag("rc_web_view_dialog");
            // A dialog that is already open is not opened again.
            if (currentWebViewDialog != null) return;
        }
        if (mApiInstance.dataManager.getMessagesList() != null &&
                mApiInstance.dataManager.getMessagesList().size() > 0) {
            final Message lastMessage =
                    mApiInstance.dataManager.getMessagesList().get(mApiInstance.dataManager.getMessagesList().size() - 1);
            // Only the newest message is checked, so an auto-open link opens only while it is the
            // last message.
            if (lastMessage.isAgentRichLinkMessage() && lastMessage.structuredMessage.firstStructuredMessage.autoOpenWebView) {
                didClickTemplateAgent(lastMessage.structuredMessage.firstStructuredMessage, new RcWebViewDialog.CancelCallback() {
                    @Override
                    public void onCancel() {
                        // Cancelling turns autoOpenWebView off on that message, so later inserts
                        // do not reopen it.
                        lastMessage.structuredMessage.firstStructuredMessage.autoOpenWebView = false;
                        resetWebViewDialogInstance();
                        if (mMessagesAdapter != null) {
                            ((MitanixChatAdapter) mMessagesAdapter).setTemplateAgentOrTemplateAgentItemClicked(false);
                        }
                    }
                });
            }
        }
    }

    /**
     * Set on each insertion from the newest message; read by processOnItemRangeInserted to decide
     * on the survey auto-open.
     */
    boolean directlyOpenSurveyWebView;
    /**
     * True after onResume starts a fetch and false once a polling tick fetches, so only polled
     * messages can auto-open a survey.
     */
    boolean appDidBecomeActive;
}
