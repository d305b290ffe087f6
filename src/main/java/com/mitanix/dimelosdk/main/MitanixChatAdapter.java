/*
 * Turns a list of chat messages into RecyclerView rows. It picks one row layout per message and
 * fills in text, date headers, attachments, avatars, locations and structured content (quick
 * replies, templates, rich links, carousels), styled from the customization object.
 * getItemViewType maps each message to a row code through senderToRowType and adds 10 for location
 * messages. onCreateViewHolder inflates the matching holder, and onBindViewHolder calls its
 * bindViewHolder, then sets row spacing, the refresh callback, keyboard visibility and carousel
 * scroll state. Template, rich-link and carousel cards share bindView, and several adapter fields
 * are shared by all rows: the template click flag, the quick-replies input flag, one cached avatar
 * request, the last location address and saved carousel scroll states.
 */
package com.mitanix.dimelosdk.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mitanix.dimelosdk.Models.Attachment;
import com.mitanix.dimelosdk.Models.Message;
import com.mitanix.dimelosdk.Models.RCStructuredMessageContentItem;
import com.mitanix.dimelosdk.Models.RCStructuredMessageItem;
import com.mitanix.dimelosdk.R;
import com.mitanix.dimelosdk.helpers.DimeLog;
import com.mitanix.dimelosdk.helpers.Image.ImageData;
import com.mitanix.dimelosdk.utilities.DMXBetterLinkMovementMethod;
import com.mitanix.dimelosdk.utilities.DMXCollectionPicker.DMXCollectionPicker;
import com.mitanix.dimelosdk.utilities.DMXCollectionPicker.DMXItem;
import com.mitanix.dimelosdk.utilities.DMXCustomLinearLayoutManager;
import com.mitanix.dimelosdk.utilities.DMXShapesImage;
import com.mitanix.dimelosdk.utilities.DMXSnappyRecyclerView.DMXGravitySnapHelper;
import com.mitanix.dimelosdk.utilities.DMXUtils;
import com.mitanix.dimelosdk.utilities.DeepLinksTextView;
import com.mitanix.dimelosdk.utilities.MapUtil;
import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MitanixChatAdapter extends RecyclerView.Adapter<MitanixChatAdapter.MitanixViewHolder> {

    /**
     * Gap in seconds above which toggleDate shows a new date header; message dates are in seconds.
     * Example: previous message at 1000 and this one at 1300 gives 300, which is not above the
     * limit, so no header; this one at 1301 gives 301 and a header.
     */
    private static final int DATE_TIME_BETWEEN_MESSAGES = 300; // seconds
    /**
     * Offset added to the sender row code for location messages. None of the codes from 10 up has
     * a case in onCreateViewHolder, so they all reach the default branch and get a
     * LocationViewHolder. Example: a user message with a location gives 0 + 10 = 10, and an agent
     * one gives 1 + 10 = 11.
     */
    private static final int MESSAGE_ROW_TO_LOCATION_ROW = 10;

    /**
     * Row codes returned by senderToRowType and matched in onCreateViewHolder. They stay below
     * MESSAGE_ROW_TO_LOCATION_ROW, so adding that offset never turns a plain code into another
     * plain code.
     */
    private static final int USER_ROW = 0;
    private static final int AGENT_ROW = 1;
    private static final int SYSTEM_ROW = 2;
    private static final int AGENT_QUICK_REPLIES_ROW = 3;
    private static final int AGENT_TEMPLATE_ROW = 4;
    private static final int AGENT_CAROUSEL_ROW = 5;
    private static final int AGENT_RICH_LINK_ROW = 6;
    /**
     * Video call requests use two layouts. The second is chosen when the message directly before
     * is also a video call request; both are bound by the same holder class.
     */
    private static final int VIDEO_CALL_REQUEST_MESSAGE_ROW = 8;
    private static final int VIDEO_CALL_REQUEST_MESSAGE_SECOND_ROW = 9;

    /**
     * Divisors for the attachment size label: 1024 bytes to a kilobyte and 1024 × 1024 = 1048576
     * bytes to a megabyte.
     */
    private static final int BYTE_TO_KO = 1024;
    private static final int BYTE_TO_MO = 1048576;

    /**
     * The list passed to the constructor is kept as is, not copied. Positions given to the bind
     * methods and to toggleDate index straight into it, so the list and the adapter's
     * notifications must stay in step.
     */
    private final List<Message> mDataset;
    /**
     * Optional and may be null. Run whenever the first row is bound while the list holds more than
     * one message.
     */
    private final Runnable mRefreshLayout;
    private final Mitanix.MitanixInternal mApiInstance;
    private final RcFragment.Customization mCustomization;
    private final Chat mChat;

    /**
     * Inner scroll state of each carousel row, keyed by the outer row's layout position.
     * onViewRecycled writes it and onBindViewHolder reads it back. A saved entry stays under its
     * position until another recycled carousel at that position overwrites it.
     */
    private Map<Integer, Parcelable> carouselAgentScrollStates;
    /**
     * Mirrors whether the thread is closed. bindView seeds it from the message and then updates it
     * through the Chat's threadStatus callback. While true, taps on template items of type reply
     * do nothing.
     */
    private boolean preventClickTemplateReply;
    /**
     * One flag for the whole adapter, not one per card. A template header, image or item tap sets
     * it when it opens something. The web view dialog's cancel callback, onResume and the public
     * setter clear it. While it is set, further taps on any template card are ignored.
     */
    private boolean isTemplateAgentOrTemplateAgentItemClicked;
    /**
     * Taken from the last bound quick-replies message's isTextInputDisabled and cleared when a
     * quick reply is picked. While true and the list's last message is a quick-replies message,
     * template item taps of any type but url only switch off their click sound.
     */
    private boolean isInputTextQuickRepliesDisabled;
    /**
     * Built once, from the first message with an avatar attachment seen while avatars are shown.
     * After that every avatar row loads this same request.
     */
    private BitmapRequestBuilder avatarBitmapRequestBuilder;
    /**
     * Most recent static map request; each location row that receives a map image replaces it.
     */
    private BitmapRequestBuilder mapBitmapRequestBuilder;
    /**
     * Written by the location row bound most recently and read by displayLocationAsUrl rather than
     * the message. The link fallback therefore shows the address of the latest location bind,
     * including when the fallback runs later from a failed download.
     */
    private String encodedAddress;
    private String address;

    /**
     * Base of every row holder the outer adapter creates. onBindViewHolder passes bindViewHolder
     * the message and its adapter position, and toggleDate uses that position to look at the
     * message before.
     */
    public abstract static class MitanixViewHolder extends RecyclerView.ViewHolder {

        public MitanixViewHolder(View itemView) {
            super(itemView);
        }

        protected abstract void bindViewHolder(Message message, int position);

        /**
         * Uses setBackgroundDrawable below API 16 (JELLY_BEAN) and setBackground from API 16 on,
         * where setBackground replaced it.
         */
        @SuppressWarnings("deprecation")
        protected void applyBackground(View view, Drawable drawable){
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.setBackgroundDrawable(drawable);
            }else{
                view.setBackground(drawable);
            }
        }
    }

    /**
     * Row for a video call request made by the user. It shows a fixed localized status line in the
     * configured colour, size and font, plus the date header. Both video row layouts bind through
     * this holder.
     */
    private class VideoCallRequestMessageViewHolder extends MitanixViewHolder {

        protected final TextView mDateTextView;
        protected final TextView hourTextView;
        protected final TextView videoCallRequestedStatusMessage;
        protected final LinearLayout dateContainer;

        public VideoCallRequestMessageViewHolder(View itemView) {
            super(itemView);
            videoCallRequestedStatusMessage = itemView.findViewById(R.id.video_text_view);
            mDateTextView = itemView.findViewById(R.id.date);
            hourTextView = itemView.findViewById(R.id.hour);
            dateContainer = itemView.findViewById(R.id.date_container);
        }

        @Override
        protected void bindViewHolder(Message message, int position) {

            videoCallRequestedStatusMessage.setText(videoCallRequestedStatusMessage.getContext().getResources().getString(R.string.rc_video_call_requested_status_message));

            videoCallRequestedStatusMessage.setTextColor(mCustomization.videoCallRequestedStatusMessageTextColor);
            videoCallRequestedStatusMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCustomization.videoCallRequestedStatusMessageTextSize);

            // A font is set only when one is configured and it isn't already the same Typeface
            // object, so rebinding a recycled row skips a needless setTypeface. The same check
            // guards each font in this adapter.
            if (mCustomization.videoCallRequestedStatusMessageTextFont != null && videoCallRequestedStatusMessage.getTypeface() != mCustomization.videoCallRequestedStatusMessageTextFont) {
                videoCallRequestedStatusMessage.setTypeface(mCustomization.videoCallRequestedStatusMessageTextFont);
            }

            toggleDate(message, mDateTextView, hourTextView, dateContainer, position);
        }
    }

    /**
     * Row for a location message. With a static maps key of exactly 39 characters it downloads a
     * map image centred on a bounding box around the point. Without such a key, or when the
     * download fails, it shows the address as a link to a maps search instead.
     */
    private class LocationViewHolder extends MitanixViewHolder {

        /**
         * Static map request pattern. The arguments go in this order: centre latitude and
         * longitude, width and height in pixels, marker latitude and longitude, API key and
         * language code. Each coordinate is printed with six decimals.
         */
        private final String STATIC_MAP_URL = "https://maps.googleapis.com/maps/api/staticmap?center=%.6f,%.6f&size=%dx%d&markers=color:red|%.6f,%.6f&key=%s&language=%s";

        protected final View mMessageTextViewPlaceholder;
        protected final TextView mMessageTextView;
        protected final TextView mDateTextView;
        protected final TextView hourTextView;
        protected final View mStaticMapContainer;
        protected final LinearLayout dateContainer;
        protected final ImageView mMessageMapImageView;
        protected final ImageView mLocationMessageErrorIcon;

        public LocationViewHolder(View itemView) {
            super(itemView);
            mMessageTextViewPlaceholder = itemView.findViewById(R.id.text_placeholder);
            mMessageTextView = itemView.findViewById(R.id.text);
            mMessageMapImageView = itemView.findViewById(R.id.map_container);
            mStaticMapContainer = itemView.findViewById(R.id.static_map_container);
            mDateTextView = itemView.findViewById(R.id.date);
            hourTextView = itemView.findViewById(R.id.hour);
            dateContainer = itemView.findViewById(R.id.date_container);

            // Mutating the drawable before tinting keeps the error colour on this icon alone
            // instead of on every view built from the same resource state.
            mLocationMessageErrorIcon = itemView.findViewById(R.id.mitanix_user_location_message_error_icon);
            Drawable locationErrorIconDrawable = mLocationMessageErrorIcon.getDrawable();
            locationErrorIconDrawable.mutate();
            locationErrorIconDrawable.setColorFilter(mCustomization.errorIconColor, PorterDuff.Mode.SRC_IN);
        }

        @Override
        protected void bindViewHolder(final Message message, int position) {
            toggleDate(message, mDateTextView, hourTextView, dateContainer, position);

            // With no address, the fixed label Google Maps stands in, and its encoded form becomes
            // the search query. Both values go into the adapter-wide fields, not into this holder.
            address = message.location.address != null ? message.location.address : "Google Maps";
            encodedAddress = Uri.encode(address);

            // If encoding yields null, the search query falls back to the raw coordinates joined
            // by a comma, for example 48.5,2.25.
            if (encodedAddress == null) {
                encodedAddress = message.location.lat + "," + message.location.lng;
            }

            // A failed send shows the error icon and wires it to the retry dialog. No spinner is
            // passed, so a retry from this row shows none.
            if (message.isErrored) {
                mLocationMessageErrorIcon.setVisibility(View.VISIBLE);
                addRetryDialogToMessage(message, mLocationMessageErrorIcon, null);
            } else {
                mLocationMessageErrorIcon.setVisibility(View.GONE);
            }

            // The map image path needs a non-null key of exactly 39 characters. Any other key goes
            // straight to the address link.
            if(Mitanix.getInstance().getStaticMapsApiKey() != null && Mitanix.getInstance().getStaticMapsApiKey().length() == 39) {
                mMessageTextViewPlaceholder.setVisibility(View.GONE);
                mStaticMapContainer.setVisibility(View.VISIBLE);

                Mitanix.disableGlideModules();
                // The result of getBoundingBox is read here as two corners, [lat1, lng1, lat2,
                // lng2]. The bounds built from them give the map centre, while the marker stays on
                // the exact point of the message.
                double[] boundingBox = MapUtil.getBoundingBox(message.location.lat, message.location.lng, message.location.d);
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                builder.include(new LatLng(boundingBox[0], boundingBox[1]));
                builder.include(new LatLng(boundingBox[2], boundingBox[3]));

                double centerLat = builder.build().getCenter().latitude;
                double centerLng = builder.build().getCenter().longitude;

                // Asks for a fixed 500 x 500 image, with labels in the device's default language.
                // Locale.US keeps the decimal point in the coordinates whatever that language.
                String staticMapsUrl = String.format(Locale.US, STATIC_MAP_URL, centerLat, centerLng, 500, 500, message.location.lat, message.location.lng, Mitanix.getInstance().getStaticMapsApiKey(), Locale.getDefault().getLanguage());

                // The download is asynchronous. On success the raw image is handed to Glide,
                // decoded as a centre-cropped bitmap with its source cached on disk, and shown in
                // the map view. On error the row switches to the address link.
                mApiInstance.dataManager.getStaticMaps(staticMapsUrl, new MitanixConnection.ImageDownloadCallback<ImageData>() {
                    @Override
                    public void onStartWaiting() {
                    }

                    @Override
                    public void onPreExecute() {
                    }

                    @Override
                    public void onPostExecute(ImageData result, boolean takenFromCache) {
                        mStaticMapContainer.setVisibility(View.VISIBLE);
                        mapBitmapRequestBuilder = Glide.with(mMessageMapImageView.getContext()).load(result.raw).asBitmap().diskCacheStrategy(DiskCacheStrategy.SOURCE).centerCrop();
                        if(mapBitmapRequestBuilder != null)
                            mapBitmapRequestBuilder.into(mMessageMapImageView);
                    }

                    @Override
                    public void onPostExecuteError(MitanixConnection.MitanixError error) {
                        displayLocationAsUrl();
                    }
                });
            } else {
                displayLocationAsUrl();
            }

            // Tapping the map opens a geo URI at the point, with the address as the query. It does
            // so only if some installed app can handle that intent; otherwise the tap does
            // nothing.
            mMessageMapImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri gmmIntentUri = Uri.parse("geo:" + message.location.lat + "," + message.location.lng + "?q=" + message.location.address);
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    if (mapIntent.resolveActivity(mMessageMapImageView.getContext().getPackageManager()) != null) {
                        mMessageMapImageView.getContext().startActivity(mapIntent);
                    }
                }
            });
        }

        /**
         * Hides the map and shows a user-style bubble with a link to a maps search for the encoded
         * address, styled like a user text message. It reads the adapter-wide address fields, not
         * the bound message.
         */
        private void displayLocationAsUrl() {
            mMessageTextViewPlaceholder.setVisibility(View.VISIBLE);
            mStaticMapContainer.setVisibility(View.GONE);

            // Example: the address 10 Main St gives a query of 10%20Main%20St, and the underlined
            // link text reads 10 Main St.
            String hyperlinkText = "<a href='https://www.google.com/maps/search/?api=1&query=" + encodedAddress + "'><u>" + address + "</u></a>";

            Spanned spannedText;

            // FROM_HTML_MODE_COMPACT exists from API 24 (N). Older devices use the one-argument
            // form, deprecated from that level on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                spannedText = Html.fromHtml(hyperlinkText, Html.FROM_HTML_MODE_COMPACT);
            } else {
                //noinspection deprecation
                spannedText = Html.fromHtml(hyperlinkText);
            }

            // The default bubble is a GradientDrawable resource whose fill is replaced with the
            // configured user colour. A custom bubble drawable is applied as supplied.
            if (mCustomization.isDefaultUserMessageBubble()) {
                mMessageTextViewPlaceholder.setBackgroundResource(R.drawable.rc_user_message_bubble);
                GradientDrawable placeholderDrawable = (GradientDrawable) mMessageTextViewPlaceholder.getBackground();
                placeholderDrawable.setColor(mCustomization.userMessageBackgroundColor);
                mMessageTextViewPlaceholder.setBackground(placeholderDrawable);
            } else {
                applyBackground(mMessageTextViewPlaceholder, mCustomization.getUserMessageBubbleDrawable(itemView.getContext()));
            }

            if (mCustomization.messageFont != null && mMessageTextView.getTypeface() != mCustomization.messageFont) {
                mMessageTextView.setTypeface(mCustomization.messageFont);
            }

            if (mCustomization.userMessageBubblePadding != null) {
                mMessageTextViewPlaceholder.setPadding(mCustomization.userMessageBubblePadding.left, mCustomization.userMessageBubblePadding.top, mCustomization.userMessageBubblePadding.right, mCustomization.userMessageBubblePadding.bottom);
            }

            // Auto-link is switched off before the text is set, because the mask is applied when
            // text is set. Only the anchor from the HTML stays clickable, and LinkMovementMethod
            // lets it receive taps.
            mMessageTextView.setAutoLinkMask(0);
            mMessageTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCustomization.messageTextSize);
            mMessageTextView.setTextColor(mCustomization.userMessageTextColor);
            mMessageTextView.setLinkTextColor(mCustomization.userMessageTextColor);
            mMessageTextView.setMovementMethod(LinkMovementMethod.getInstance());
            mMessageTextView.setText(spannedText);
        }
    }

    /**
     * Row for an agent message with quick reply buttons. senderToRowType picks it only while the
     * message is the last in the list. An older quick-replies message is bound with whichever
     * other row type its content gives.
     */
    private class QuickRepliesViewHolder extends MitanixViewHolder {

        protected final TextView mDateTextView;
        protected final TextView hourTextView;
        protected final TextView mMessageTextView;
        protected final LinearLayout dateContainer;
        protected final DMXCollectionPicker quickRepliesCollectionPicker;
        protected final View mMessageTextViewPlaceholder;
        protected final View mProgressSpinner;
        protected final ImageView avatarImageView;
        protected final CardView avatarImageViewContainer;

        public QuickRepliesViewHolder(View itemView) {
            super(itemView);
            mMessageTextViewPlaceholder = itemView.findViewById(R.id.text_placeholder);
            mMessageTextView = itemView.findViewById(R.id.text);
            mProgressSpinner = itemView.findViewById(R.id.progress_spinner);
            mDateTextView = itemView.findViewById(R.id.date);
            hourTextView = itemView.findViewById(R.id.hour);
            dateContainer = itemView.findViewById(R.id.date_container);

            // Picker styling doesn't depend on the message, so it is applied once when the holder
            // is created.
            quickRepliesCollectionPicker = itemView.findViewById(R.id.quick_replies);
            quickRepliesCollectionPicker.setTextSize(mCustomization.quickRepliesTextSize);
            quickRepliesCollectionPicker.setTextColor(mCustomization.quickRepliesTextColor);
            quickRepliesCollectionPicker.setSelectedTextColor(mCustomization.quickRepliesTappedTextColor);
            quickRepliesCollectionPicker.setBorderWidth(mCustomization.quickRepliesBorderWidth);
            quickRepliesCollectionPicker.setBorderColor(mCustomization.quickRepliesBorderColor);
            quickRepliesCollectionPicker.setSelectedBorderColor(mCustomization.quickRepliesTappedBorderColor);
            quickRepliesCollectionPicker.setLayoutBackgroundColorNormal(mCustomization.quickRepliesBackgroundColor);
            quickRepliesCollectionPicker.setLayoutBackgroundColorPressed(mCustomization.quickRepliesTappedBackgroundColor);
            quickRepliesCollectionPicker.setItemHorizontalMargin(mCustomization.quickRepliesHorizontalSpacing);
            quickRepliesCollectionPicker.setItemVerticalMargin(mCustomization.quickRepliesVerticalSpacing);
            quickRepliesCollectionPicker.setTextPaddingLeft(mCustomization.quickRepliesItemPadding.left);
            quickRepliesCollectionPicker.setTextPaddingRight(mCustomization.quickRepliesItemPadding.right);
            quickRepliesCollectionPicker.setTextPaddingTop(mCustomization.quickRepliesItemPadding.top);
            quickRepliesCollectionPicker.setTexPaddingBottom(mCustomization.quickRepliesItemPadding.bottom);
            quickRepliesCollectionPicker.setTextFont(mCustomization.quickRepliesTextFont);

            avatarImageView = itemView.findViewById(R.id.avatar_img);
            avatarImageViewContainer = itemView.findViewById(R.id.avatar_img_container);
        }

        @Override
        protected void bindViewHolder(final Message message, int position) {

            // Each structured item becomes one picker item carrying its uuid and title, in list
            // order. A click position in the picker therefore indexes the same structured item in
            // the message.
            final List<DMXItem> items = new ArrayList<>();

            for (RCStructuredMessageItem item : message.structuredMessage.firstStructuredMessage.structuredContentItems) {
                DMXItem quickRepliesItem = new DMXItem(item.uuid, item.title);
                if (quickRepliesItem != null) {
                    items.add(quickRepliesItem);
                }
            }

            // Items are centred when the message asks for centred items, otherwise aligned right.
            quickRepliesCollectionPicker.setGravity(message.structuredMessage.firstStructuredMessage.isStructuredMessageCenterItems ? Gravity.CENTER_HORIZONTAL : Gravity.RIGHT);
            quickRepliesCollectionPicker.setItems(items);

            mChat.scrollToTheBottomIfNeeded();

            // A pick marks the structured item at that index as a reply to this message, then
            // disables the picker so it can't be picked again. It then hands the item to the Chat,
            // re-enables text input, calls updateKeyboardVisibility with false and clears the
            // checked state.
            quickRepliesCollectionPicker.setOnItemClickListener(new DMXCollectionPicker.OnItemClickListener() {
                @Override
                public void onClick(DMXItem item, int position) {

                    RCStructuredMessageItem structuredMessageItem = message.structuredMessage.firstStructuredMessage.structuredContentItems.get(position);
                    structuredMessageItem.inReplyToUuid = message.uuid;
                    quickRepliesCollectionPicker.setEnabled(false);

                    mChat.didClickQuickRepliesAgentItem(structuredMessageItem);

                    isInputTextQuickRepliesDisabled = false;
                    mChat.updateKeyboardVisibility(false);
                    quickRepliesCollectionPicker.clearCheckedItems();
                }
            });

            // Read from the message and passed to the Chat on every bind. A later pick clears it
            // again.
            isInputTextQuickRepliesDisabled = message.structuredMessage.firstStructuredMessage.isTextInputDisabled;

            mChat.updateKeyboardVisibility(isInputTextQuickRepliesDisabled);

            // Quick replies may come without text; the bubble is then hidden and only the buttons
            // show.
            if (message.text.isEmpty()) {
                mMessageTextViewPlaceholder.setVisibility(View.GONE);
            } else {
                mMessageTextViewPlaceholder.setVisibility(View.VISIBLE);
                mMessageTextView.setText(message.text);
                new DeepLinksTextView().gatherLinksForTextViewAsync(mMessageTextView);
            }

            toggleDate(message, mDateTextView, hourTextView, dateContainer, position);

            if (mCustomization.isDefaulAgentMessageBubble()) {
                mMessageTextViewPlaceholder.setBackgroundResource(R.drawable.rc_agent_message_bubble);
                GradientDrawable placeholderDrawable = (GradientDrawable)mMessageTextViewPlaceholder.getBackground();
                placeholderDrawable.setColor(mCustomization.agentMessageBackgroundColor);
                mMessageTextViewPlaceholder.setBackground(placeholderDrawable);
            } else {
                applyBackground(mMessageTextViewPlaceholder, mCustomization.getAgentMessageBubbleDrawable(itemView.getContext()));
            }

            displayAvatar(message, this);

            customizeMessageView(this);

            // Replaces the Chat's single threadStatus callback. Only the row bound most recently,
            // among quick-replies rows and structured cards, reacts to thread changes. Here a
            // closed thread hides the buttons and an open one shows them.
            mChat.threadStatus = new Chat.ThreadStatus() {
                @Override
                public void getThreadStatus(boolean threadIsClosed) {
                    quickRepliesCollectionPicker.setVisibility(threadIsClosed ? View.GONE :  View.VISIBLE);
                }
            };
        }
    }

    /**
     * Row for a single template or rich-link card. It has an agent name and time line, the date
     * header and the avatar, while the card itself is drawn by the shared bindView.
     */
    private class TemplateAgentViewHolder extends MitanixViewHolder {

        protected final TextView mUserName;
        protected final LinearLayout containerUrl;
        protected final TextView mDateTextView;
        protected final TextView hourTextView;
        protected final TextView hourTimeTextView;
        protected final View shadingView;
        protected final ImageView playGif;
        protected final TextView titleTextView;
        protected final TextView subTitleTextView;
        protected final TextView urlTextView;
        protected final LinearLayout containerOptionsView;
        protected final View firstSeparator;
        protected final DMXShapesImage imageView;
        protected final RelativeLayout imageViewContainer;
        protected final LinearLayout rowPlaceHolder;
        protected final LinearLayout dateContainer;
        protected final ImageView avatarImageView;
        protected final CardView avatarImageViewContainer;
        protected final LinearLayout headerContainer;
        protected final LinearLayout itemsContainer;

        public TemplateAgentViewHolder(View itemView) {
            super(itemView);
            mUserName = itemView.findViewById(R.id.agent_name);
            hourTextView = itemView.findViewById(R.id.hour_text_view);
            mDateTextView = itemView.findViewById(R.id.date);
            hourTimeTextView = itemView.findViewById(R.id.hour);
            dateContainer = itemView.findViewById(R.id.date_container);
            rowPlaceHolder = itemView.findViewById(R.id.row_place_holder);
            titleTextView = itemView.findViewById(R.id.title_text_view);
            subTitleTextView = itemView.findViewById(R.id.sub_title_text_view);
            containerUrl = itemView.findViewById(R.id.container_url);
            urlTextView = itemView.findViewById(R.id.url_text_view);
            containerOptionsView = itemView.findViewById(R.id.container_options_view);
            imageView = itemView.findViewById(R.id.image_view);
            // The image is clipped by the rounded-corner shape drawable set once at creation.
            imageView.setShapeDrawable(itemView.getResources().getDrawable(R.drawable.mitanix_round_corner));
            playGif = itemView.findViewById(R.id.play_gif);
            shadingView = itemView.findViewById(R.id.shading_view);
            imageViewContainer = itemView.findViewById(R.id.image_view_container);
            headerContainer = itemView.findViewById(R.id.header_container);
            itemsContainer = itemView.findViewById(R.id.items_container);
            firstSeparator = itemView.findViewById(R.id.first_separator);
            avatarImageView = itemView.findViewById(R.id.avatar_img);
            avatarImageViewContainer = itemView.findViewById(R.id.avatar_img_container);
        }

        @Override
        protected void bindViewHolder(Message message, int position) {
            // Name and short time show only for a non-empty user name. The time comes from
            // message.date in seconds times 1000, since Date takes milliseconds; for example a
            // date of 60 becomes 60000 ms.
            if (message.userName != null && !message.userName.equals("")) {
                mUserName.setVisibility(View.VISIBLE);
                mUserName.setText(message.userName);

                mUserName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCustomization.agentNameTextSize);
                mUserName.setTextColor(mCustomization.agentNameColor);

                hourTextView.setVisibility(View.VISIBLE);
                hourTextView.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(message.date * 1000L)));

                hourTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCustomization.agentTimeTextSize);
                hourTextView.setTextColor(mCustomization.agentTimeColor);
            }
            else {
                mUserName.setVisibility(View.GONE);
                hourTextView.setVisibility(View.GONE);
            }

            // Paddings and fonts for the name and time lines are applied even when those lines are
            // hidden, so they are already in place when a later message shows them.
            if (mCustomization.agentNamePadding != null) {
                mUserName.setPadding(mCustomization.agentNamePadding.left, mCustomization.agentNamePadding.top, mCustomization.agentNamePadding.right, mCustomization.agentNamePadding.bottom);
            }

            if (mCustomization.agentTimePadding != null) {
                hourTextView.setPadding(mCustomization.agentTimePadding.left, mCustomization.agentTimePadding.top, mCustomization.agentTimePadding.right, mCustomization.agentTimePadding.bottom);
            }

            if (mCustomization.agentNameFont != null && mUserName.getTypeface() != mCustomization.agentNameFont) {
                mUserName.setTypeface(mCustomization.agentNameFont);
            }

            if (mCustomization.agentTimeFont != null && hourTextView.getTypeface() != mCustomization.agentTimeFont) {
                hourTextView.setTypeface(mCustomization.agentTimeFont);
            }

            // toggleDate gets the hour view with id hour, which sits in the date header. It is a
            // different view from hourTextView, which holds the time beside the agent name.
            toggleDate(message, mDateTextView, hourTimeTextView, dateContainer, position);

            displayAvatar(message, this);

            // A single card is the message's first structured message, bound with no first item,
            // so its image height comes from its own attachment.
            bindView(message, message.structuredMessage.firstStructuredMessage, null, this);
        }
    }

    /**
     * Draws one structured card, for the template row and for each carousel card alike. It takes
     * its views from whichever holder it gets. It styles the title, subtitle and URL, then sets
     * the header shape, width and colour and loads the image. Last, it rebuilds the option list,
     * one tappable text per item. All tap handlers share
     * isTemplateAgentOrTemplateAgentItemClicked, so one opened item blocks taps on every card
     * until its cancel callback clears the flag.
     */
    private void bindView(final Message message, final RCStructuredMessageContentItem mitanixStructuredMessageContentItem, final RCStructuredMessageContentItem mitanixFirstStructuredMessageContentItem, RecyclerView.ViewHolder viewHolder) {
        // Any holder that isn't a carousel card is cast to TemplateAgentViewHolder, so only these
        // two holder types may be passed in.
        boolean isCarousel = viewHolder instanceof CarouselAgentViewHolder.CarouselAdapter.CarouselViewHolder;
        TextView titleTextView = isCarousel ? ((CarouselAgentViewHolder.CarouselAdapter.CarouselViewHolder) viewHolder).titleTextView : ((TemplateAgentViewHolder) viewHolder).titleTextView;
        TextView subTitleTextView = isCarousel ? ((CarouselAgentViewHolder.CarouselAdapter.CarouselViewHolder) viewHolder).subTitleTextView : ((TemplateAgentViewHolder) viewHolder).subTitleTextView;
        TextView urlTextView = isCarousel ? ((CarouselAgentViewHolder.CarouselAdapter.CarouselViewHolder) viewHolder).urlTextView : ((TemplateAgentViewHolder) viewHolder).urlTextView;
        LinearLayout containerUrl = isCarousel ? ((CarouselAgentViewHolder.CarouselAdapter.CarouselViewHolder) viewHolder).containerUrl : ((TemplateAgentViewHolder) viewHolder).containerUrl;
        LinearLayout containerOptionsView = isCarousel ? ((CarouselAgentViewHolder.CarouselAdapter.CarouselViewHolder) viewHolder).containerOptionsView : ((TemplateAgentViewHolder) viewHolder).containerOptionsView;
        final DMXShapesImage imageView = isCarousel ? ((CarouselAgentViewHolder.CarouselAdapter.CarouselViewHolder) viewHolder).imageView : ((TemplateAgentViewHolder) viewHolder).imageView;
        final ImageView playGif = isCarousel ? ((CarouselAgentViewHolder.CarouselAdapter.CarouselViewHolder) viewHolder).playGif : ((TemplateAgentViewHolder) viewHolder).playGif;
        final View shadingView = isCarousel ? ((CarouselAgentViewHolder.CarouselAdapter.CarouselViewHolder) viewHolder).shadingView : ((TemplateAgentViewHolder) viewHolder).shadingView;
        RelativeLayout imageViewContainer = isCarousel ? ((CarouselAgentViewHolder.CarouselAdapter.CarouselViewHolder) viewHolder).imageViewContainer : ((TemplateAgentViewHolder) viewHolder).imageViewContainer;
        final LinearLayout headerContainer = isCarousel ? ((CarouselAgentViewHolder.CarouselAdapter.CarouselViewHolder) viewHolder).headerContainer : ((TemplateAgentViewHolder) viewHolder).headerContainer;
        final LinearLayout rowPlaceHolder = isCarousel ? ((CarouselAgentViewHolder.CarouselAdapter.CarouselViewHolder) viewHolder).rowPlaceHolder : ((TemplateAgentViewHolder) viewHolder).rowPlaceHolder;
        final LinearLayout itemsContainer = isCarousel ? ((CarouselAgentViewHolder.CarouselAdapter.CarouselViewHolder) viewHolder).itemsContainer : ((TemplateAgentViewHolder) viewHolder).itemsContainer;
        View firstSeparator = isCarousel ? ((CarouselAgentViewHolder.CarouselAdapter.CarouselViewHolder) viewHolder).firstSeparator : ((TemplateAgentViewHolder) viewHolder).firstSeparator;
        View itemView = isCarousel ? ((CarouselAgentViewHolder.CarouselAdapter.CarouselViewHolder) viewHolder).itemView : ((TemplateAgentViewHolder) viewHolder).itemView;

        // Seeded from the message, then kept in step with thread changes through the Chat's
        // callback. Each card bound replaces that callback with its own.
        preventClickTemplateReply = message.threadIsClosed;
        mChat.threadStatus = new Chat.ThreadStatus() {
            @Override
            public void getThreadStatus(boolean threadIsClosed) {
                preventClickTemplateReply = threadIsClosed;
            }
        };

        titleTextView.setTextColor(mCustomization.agentStructuredMessageTitleColor);
        subTitleTextView.setTextColor(mCustomization.agentStructuredMessageSubtitleColor);
        urlTextView.setTextColor(mCustomization.agentStructuredMessageUrlColor);

        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCustomization.agentStructuredMessageTitleTextSize);
        subTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCustomization.agentStructuredMessageSubTitleTextSize);
        urlTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCustomization.agentStructuredMessageUrlTextSize);

        if (mCustomization.agentStructuredMessageTitleFont != null && titleTextView.getTypeface() != mCustomization.agentStructuredMessageTitleFont) {
            titleTextView.setTypeface(mCustomization.agentStructuredMessageTitleFont);
        }

        if (mCustomization.agentStructuredMessageSubTitleFont != null && subTitleTextView.getTypeface() != mCustomization.agentStructuredMessageSubTitleFont) {
            subTitleTextView.setTypeface(mCustomization.agentStructuredMessageSubTitleFont);
        }

        if (mCustomization.agentStructuredMessageUrlFont != null && urlTextView.getTypeface() != mCustomization.agentStructuredMessageUrlFont) {
            urlTextView.setTypeface(mCustomization.agentStructuredMessageUrlFont);
        }

        // The row background must be a GradientDrawable. Its stroke is redrawn at the template
        // border width in the configured border colour.
        GradientDrawable agentTemplateBorderDrawable = (GradientDrawable)rowPlaceHolder.getBackground();
        agentTemplateBorderDrawable.setStroke(itemView.getContext().getResources().getDimensionPixelSize(R.dimen.rc_chat_template_border_width), mCustomization.agentTemplateBorderColor);
        rowPlaceHolder.setBackground(agentTemplateBorderDrawable);

        firstSeparator.setBackgroundColor(mCustomization.agentTemplateBorderColor);

        // While the item background colour is still the resource default, the item area uses the
        // body colour for cards with images. Any customized item colour is used as it is.
        boolean isMessageItemDefaultBackgroundColor = (mCustomization.agentStructuredMessageItemBackgroundColor ==  ContextCompat.getColor(itemView.getContext(), R.color.rc_agent_structured_message_item_background_color));

        final GradientDrawable itemsContainerDrawable = (GradientDrawable)itemsContainer.getBackground();
        itemsContainerDrawable.setColor(isMessageItemDefaultBackgroundColor ? mCustomization.agentTemplateWithImageBodyBackgroundColor : mCustomization.agentStructuredMessageItemBackgroundColor);
        itemsContainer.setBackground(itemsContainerDrawable);

        if (mitanixStructuredMessageContentItem.title != null && mitanixStructuredMessageContentItem.title.length() > 0) {
            titleTextView.setVisibility(View.VISIBLE);
            titleTextView.setText(mitanixStructuredMessageContentItem.title);

        }
        else {
            titleTextView.setVisibility(View.GONE);
        }

        // The subtitle's top margin comes from the customization and is applied only when a
        // subtitle is shown.
        if (mitanixStructuredMessageContentItem.subtitle != null && mitanixStructuredMessageContentItem.subtitle.length() > 0) {
            subTitleTextView.setVisibility(View.VISIBLE);
            subTitleTextView.setText(mitanixStructuredMessageContentItem.subtitle);

            LinearLayout.LayoutParams subTitleTextViewParameter =  (LinearLayout.LayoutParams) subTitleTextView.getLayoutParams();
            subTitleTextViewParameter.setMargins(0, mCustomization.agentStructuredMessageSubtitleMarginTop, 0, 0);

            subTitleTextView.setLayoutParams(subTitleTextViewParameter);
        }
        else {
            subTitleTextView.setVisibility(View.GONE);
        }

        // Finds the card's attachment by uuid. A null result means the card has no image, which
        // changes the header shape, width, margin and colour further down.
        final Attachment attachment = message.structuredAttachments.getAttachmentByUUID(mitanixStructuredMessageContentItem.attachmentUuid);

        // A card with a URL gets a link label and makes its header, and a still image, open the
        // link. Without a URL those listeners are cleared, so a recycled view doesn't keep the
        // action of the card it showed before.
        if (mitanixStructuredMessageContentItem.url != null && mitanixStructuredMessageContentItem.url.length() > 0) {
            containerUrl.setVisibility(View.VISIBLE);

            // The label prefers urlText. Failing that, it shows only the host part of the URL,
            // without scheme or path.
            if (mitanixStructuredMessageContentItem.urlText != null && mitanixStructuredMessageContentItem.urlText.length() > 0) {
                urlTextView.setText(mitanixStructuredMessageContentItem.urlText);
            } else {
                try {
                    URL url = new URL(mitanixStructuredMessageContentItem.url);
                    urlTextView.setText(url.getHost());
                } catch (MalformedURLException e) {
                    // Without a host to show, the label shows the URL as given, not the text of an
                    // earlier binding.
                    urlTextView.setText(mitanixStructuredMessageContentItem.url);
                }
            }

            // A header tap hands the card to the Chat with autoOpenWebView set false, then sets
            // the shared flag. The cancel callback resets the Chat's web view dialog and clears
            // the flag. While the flag is set, a tap does nothing beyond switching the header's
            // click sound off.
            headerContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    headerContainer.setSoundEffectsEnabled(isTemplateAgentOrTemplateAgentItemClicked ? false : true);

                    if (!isTemplateAgentOrTemplateAgentItemClicked) {

                        mitanixStructuredMessageContentItem.autoOpenWebView = false;

                        mChat.didClickTemplateAgent(mitanixStructuredMessageContentItem, new RcWebViewDialog.CancelCallback() {

                            @Override
                            public void onCancel() {
                                mChat.resetWebViewDialogInstance();
                                isTemplateAgentOrTemplateAgentItemClicked = false;
                            }
                        });
                        isTemplateAgentOrTemplateAgentItemClicked = true;
                    }
                }
            });

            // Only a still image opens the link. A GIF keeps its image for the play button
            // instead.
            if (attachment != null && !attachment.isGif()) {
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!isTemplateAgentOrTemplateAgentItemClicked) {

                            mitanixStructuredMessageContentItem.autoOpenWebView = false;
                            mChat.didClickTemplateAgent(mitanixStructuredMessageContentItem, new RcWebViewDialog.CancelCallback() {

                                @Override
                                public void onCancel() {
                                    mChat.resetWebViewDialogInstance();
                                    isTemplateAgentOrTemplateAgentItemClicked = false;
                                }
                            });
                            isTemplateAgentOrTemplateAgentItemClicked = true;
                        }
                    }
                });
            }

            LinearLayout.LayoutParams containerUrlParameter =  (LinearLayout.LayoutParams) containerUrl.getLayoutParams();
            containerUrlParameter.setMargins(0, mCustomization.agentStructuredMessageUrlMarginTop, 0, 0);

            containerUrl.setLayoutParams(containerUrlParameter);
        }
        else {
            containerUrl.setVisibility(View.GONE);

            // The image listener is cleared only for still images, matching the case where one was
            // set.
            headerContainer.setOnClickListener(null);
            if (attachment != null && !attachment.isGif()) {
                imageView.setOnClickListener(null);
            }
        }

        // One of four header backgrounds is chosen from two facts: whether option items follow the
        // header and whether an image sits above it.
        if (mitanixStructuredMessageContentItem.structuredContentItems != null && mitanixStructuredMessageContentItem.structuredContentItems.size() > 0) {
            headerContainer.setBackgroundResource(attachment == null ? R.drawable.mitanix_round_corner : R.drawable.mitanix_header_view_without_top_corner);
        }
        else {
            headerContainer.setBackgroundResource(attachment == null ? R.drawable.mitanix_header_view_round_corner :  R.drawable.mitanix_header_view_without_top_round_corner);
        }

        // headerContainerParameter and headerContainerLayoutParams are the same object read
        // through two types. Margins set on one and the width set on the other both land on the
        // header.
        LinearLayout.LayoutParams headerContainerParameter = (LinearLayout.LayoutParams)headerContainer.getLayoutParams();

        // The background chosen just above must be a GradientDrawable, since its fill colour is
        // set below.
        GradientDrawable drawableHeaderContainer = (GradientDrawable)headerContainer.getBackground();
        ViewGroup.LayoutParams headerContainerLayoutParams = headerContainer.getLayoutParams();
        ViewGroup.LayoutParams rowPlaceHolderLayoutParams = rowPlaceHolder.getLayoutParams();

        if (attachment != null && attachment.dataURL != null && attachment.dataURL.length() > 0) {
            imageViewContainer.setVisibility(View.VISIBLE);

            ViewGroup.LayoutParams imageViewContainerLayoutParams = imageViewContainer.getLayoutParams();

            // Every carousel card takes its image height from the first card's attachment, so all
            // cards in one carousel share the same height. A first card without an image leaves
            // each card its own.
            if (isCarousel && mitanixFirstStructuredMessageContentItem != null) {
                Attachment firstAttachment = message.structuredAttachments.getAttachmentByUUID(mitanixFirstStructuredMessageContentItem.attachmentUuid);

                // The height is one of two dimension values: the horizontal one when the chosen
                // attachment is a horizontal image, otherwise the vertical one. If the first
                // card's attachment can't be found, the card's own attachment decides.
                imageViewContainerLayoutParams.height = (firstAttachment != null ? firstAttachment : attachment).isHorizontalImage() ?
                        itemView.getContext().getResources().getDimensionPixelSize(R.dimen.rc_chat_template_image_height_horizontal) :
                        itemView.getContext().getResources().getDimensionPixelSize(R.dimen.rc_chat_template_image_height_vertical);
            }
            else {
                imageViewContainerLayoutParams.height = attachment.isHorizontalImage() ?
                        itemView.getContext().getResources().getDimensionPixelSize(R.dimen.rc_chat_template_image_height_horizontal) :
                        itemView.getContext().getResources().getDimensionPixelSize(R.dimen.rc_chat_template_image_height_vertical);
            }

            // Kept in a final variable so the GIF play handler reloads at the same height.
            final int imageViewHeight = imageViewContainerLayoutParams.height;
            imageViewContainer.setLayoutParams(imageViewContainerLayoutParams);

            Mitanix.disableGlideModules();
            // The URL carries the value of getJwt as a jwt query parameter. Glide decodes it as a
            // still bitmap at the template width by the chosen height, centre-cropped, with the
            // placeholder shown until it loads. A GIF also first appears as a still frame.
            Glide.with(itemView.getContext())
                    .load(attachment.dataURL + "?jwt=" + Mitanix.getInstance().getJwt())
                    .asBitmap()
                    .override(itemView.getContext().getResources().getDimensionPixelSize(R.dimen.rc_chat_template_width), imageViewHeight)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .placeholder(R.drawable.placeholder)
                    .centerCrop()
                    .into(imageView);

            drawableHeaderContainer.setColor(mCustomization.agentTemplateWithImageBodyBackgroundColor);
            // The header is the template width less one border on each side, so it fits inside the
            // bordered row. Example: a 260 px template with 1 px borders gives 258 px.
            headerContainerLayoutParams.width = itemView.getContext().getResources().getDimensionPixelSize(R.dimen.rc_chat_template_width) - (2 * itemView.getContext().getResources().getDimensionPixelSize(R.dimen.rc_chat_template_border_width));
            headerContainer.setLayoutParams(headerContainerLayoutParams);

            rowPlaceHolderLayoutParams.width = itemView.getContext().getResources().getDimensionPixelSize(R.dimen.rc_chat_template_width);
            rowPlaceHolder.setLayoutParams(rowPlaceHolderLayoutParams);

            // For a GIF, a shading overlay and a play button cover the still frame until the
            // button is tapped.
            shadingView.setVisibility(attachment.isGif() ? View.VISIBLE : View.GONE);
            playGif.setVisibility(attachment.isGif() ? View.VISIBLE : View.GONE);

            // Play hides the overlay and button, then reloads the same URL as an animated GIF at
            // the same size and crop into the same image view.
            playGif.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    playGif.setVisibility(View.GONE);
                    shadingView.setVisibility(View.GONE);

                    Mitanix.disableGlideModules();
                    Glide.with(itemView.getContext())
                            .load(attachment.dataURL + "?jwt=" + Mitanix.getInstance().getJwt())
                            .asGif()
                            .override(itemView.getContext().getResources().getDimensionPixelSize(R.dimen.rc_chat_template_width), imageViewHeight)
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .centerCrop()
                            .into(imageView);
                }
            });

            // With an image the header sits flush under it with a top margin of 0. Without an
            // image the top margin is 1 dp instead.
            headerContainerParameter.setMargins(headerContainerParameter.leftMargin, 0, headerContainerParameter.rightMargin, headerContainerParameter.bottomMargin);
        }
        else {
            // Without an image, a card with items keeps the fixed template width so its items line
            // up. A card with neither an image nor items shrinks to its content.
            if (mitanixStructuredMessageContentItem != null && mitanixStructuredMessageContentItem.structuredContentItems != null && mitanixStructuredMessageContentItem.structuredContentItems.size() > 0) {
                headerContainerLayoutParams.width = (itemView.getContext().getResources().getDimensionPixelSize(R.dimen.rc_chat_template_width) -  (2 * itemView.getContext().getResources().getDimensionPixelSize(R.dimen.rc_chat_template_border_width)));
                rowPlaceHolderLayoutParams.width = itemView.getContext().getResources().getDimensionPixelSize(R.dimen.rc_chat_template_width);
            } else {
                headerContainerLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                rowPlaceHolderLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            }

            headerContainer.setLayoutParams(headerContainerLayoutParams);
            rowPlaceHolder.setLayoutParams(rowPlaceHolderLayoutParams);
            headerContainerParameter.setMargins(headerContainerParameter.leftMargin, DMXUtils.dpToPx(1), headerContainerParameter.rightMargin, headerContainerParameter.bottomMargin);

            drawableHeaderContainer.setColor(mCustomization.agentStructuredMessageBodyBackgroundColor);

            imageViewContainer.setVisibility(View.GONE);
        }

        headerContainer.setBackground(drawableHeaderContainer);

        // Options are rebuilt on every bind, since a recycled card still holds the item views of
        // the card it showed before.
        containerOptionsView.removeAllViews();

        if (mitanixStructuredMessageContentItem.structuredContentItems != null && mitanixStructuredMessageContentItem.structuredContentItems.size() > 0) {
            itemsContainer.setVisibility(View.VISIBLE);

            // Each item gets a text view styled from the customization. A separator one border
            // width high follows each item except the last. Only the last item gets a rounded
            // background drawable, in its carousel or template variant.
            for (final RCStructuredMessageItem item : mitanixStructuredMessageContentItem.structuredContentItems) {

                View separatorView = new View(containerOptionsView.getContext());
                separatorView.setBackgroundColor(mCustomization.agentTemplateBorderColor);
                separatorView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemView.getContext().getResources().getDimensionPixelSize(R.dimen.rc_chat_template_border_width)));

                final TextView itemTextView = new TextView(containerOptionsView.getContext());

                if (mCustomization.agentStructuredMessageItemFont != null && itemTextView.getTypeface() != mCustomization.agentStructuredMessageItemFont) {
                    itemTextView.setTypeface(mCustomization.agentStructuredMessageItemFont);
                }

                itemTextView.setTextColor(mCustomization.agentStructuredMessageItemColor);

                itemTextView.setText(item.title);
                itemTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
                itemTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCustomization.agentStructuredMessageItemTextSize);
                itemTextView.setPadding(mCustomization.agentStructuredMessageItemPadding.left, mCustomization.agentStructuredMessageItemPadding.top, mCustomization.agentStructuredMessageItemPadding.right, mCustomization.agentStructuredMessageItemPadding.bottom);

                itemsContainer.setBackground(itemsContainerDrawable);

                // The last item is recognised by its index in the list, the same test used in the
                // tap handler and for separators.
                if (mitanixStructuredMessageContentItem.structuredContentItems.indexOf(item) == mitanixStructuredMessageContentItem.structuredContentItems.size() - 1) {
                    itemTextView.setBackgroundResource(isCarousel ? R.drawable.mitanix_item_text_view_round_corner_carousel : R.drawable.mitanix_item_text_view_round_corner);

                    GradientDrawable itemTextViewDrawable = (GradientDrawable) itemTextView.getBackground();
                    itemTextView.setBackground(itemTextViewDrawable);
                }

                // A tap runs three checks in order. First, in a closed thread, reply items are
                // ignored. Next, while quick-replies input is disabled and the last message offers
                // quick replies, items other than url only lose their click sound. Otherwise, if
                // nothing is open, the item is highlighted and handed to the Chat 400 ms later.
                itemTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (preventClickTemplateReply && item.type.equals("reply")) {
                            return;
                        }
                        else if (isInputTextQuickRepliesDisabled && mDataset.get(mDataset.size() - 1).isAgentQuickRepliesMessage() && !item.type.equals("url")) {
                            itemTextView.setSoundEffectsEnabled(false);
                        }
                        else {
                            itemTextView.setSoundEffectsEnabled(isTemplateAgentOrTemplateAgentItemClicked ? false : true);
                            if (!isTemplateAgentOrTemplateAgentItemClicked) {

                                // The item is marked as a reply to this message before it reaches
                                // the Chat.
                                item.inReplyToUuid = message.uuid;

                                itemTextView.setTextColor(mCustomization.agentStructuredMessageItemTappedColor);

                                // The last item's background is its rounded GradientDrawable, so
                                // its fill is recoloured in place. Other items just get a flat
                                // colour.
                                if (mitanixStructuredMessageContentItem.structuredContentItems.indexOf(item) == mitanixStructuredMessageContentItem.structuredContentItems.size() - 1) {

                                    GradientDrawable drawable = (GradientDrawable) itemTextView.getBackground();
                                    drawable.setColor(mCustomization.agentStructuredMessageItemTappedBackgroundColor);
                                    itemTextView.setBackground(drawable);

                                } else {
                                    itemTextView.setBackgroundColor(mCustomization.agentStructuredMessageItemTappedBackgroundColor);
                                }

                                // After 400 ms on the main thread the text and background go back
                                // to normal, and only then does the Chat receive the item, so the
                                // tapped colours show briefly first. The cancel callback resets
                                // the Chat's web view dialog and clears the shared flag.
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        itemTextView.setTextColor(mCustomization.agentStructuredMessageItemColor);

                                        if (mitanixStructuredMessageContentItem.structuredContentItems.indexOf(item) == mitanixStructuredMessageContentItem.structuredContentItems.size() - 1) {

                                            GradientDrawable drawable = (GradientDrawable) itemTextView.getBackground();
                                            drawable.setColor(ContextCompat.getColor(itemView.getContext(), R.color.transparent));
                                            itemTextView.setBackground(drawable);

                                        } else {
                                            itemTextView.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.transparent));
                                        }

                                        mChat.didClickTemplateAgentItem(item, new RcWebViewDialog.CancelCallback() {

                                            @Override
                                            public void onCancel() {
                                                mChat.resetWebViewDialogInstance();
                                                isTemplateAgentOrTemplateAgentItemClicked = false;
                                            }
                                        });
                                    }
                                }, 400);

                                // Here only a url item can set the shared flag at once, and only
                                // when the app's listener exists and declines to open that URL
                                // itself. With no listener, or with a delegated URL, the flag is
                                // left alone. A malformed URL is logged and also leaves it
                                // unchanged.
                                try {
                                    if (item.type.equals("url") && Mitanix.getInstance() != null) {
                                        if (Mitanix.getInstance().getMitanixListener() != null) {
                                            if (!Mitanix.getInstance().getMitanixListener().rcShouldDelegateUrlOpening(new URI(item.url))) {
                                                isTemplateAgentOrTemplateAgentItemClicked = true;
                                            }
                                        }
                                    }
                                } catch (URISyntaxException e) {
                                    DimeLog.d(e.getMessage());
                                }
                            }
                        }
                    }
                });

                // Separators go between items, never after the last one.
                containerOptionsView.addView(itemTextView);
                if (mitanixStructuredMessageContentItem.structuredContentItems.indexOf(item) != mitanixStructuredMessageContentItem.structuredContentItems.size() - 1) {
                    containerOptionsView.addView(separatorView);
                }
            }

            // With items below, the header's bottom margin is 0. Without items it is 1 dp and the
            // item area is hidden.
            headerContainerParameter.setMargins(headerContainerParameter.leftMargin, headerContainerParameter.topMargin, headerContainerParameter.rightMargin, 0);
        }
        else {
            headerContainerParameter.setMargins(headerContainerParameter.leftMargin, headerContainerParameter.topMargin, headerContainerParameter.rightMargin, DMXUtils.dpToPx(1));

            itemsContainer.setVisibility(View.GONE);
        }

        // Body padding is applied last, on every bind, whatever branch was taken above.
        headerContainer.setPadding(mCustomization.agentStructuredMessageBodyPadding.left, mCustomization.agentStructuredMessageBodyPadding.top, mCustomization.agentStructuredMessageBodyPadding.right, mCustomization.agentStructuredMessageBodyPadding.bottom);
    }

    /**
     * Row for a carousel: agent name, time, date header and avatar, plus a horizontal list of
     * cards, each drawn by bindView. Cards snap to the start edge of the list.
     */
    private class CarouselAgentViewHolder extends MitanixViewHolder {

        protected final TextView hourTextView;
        protected ArrayList<RCStructuredMessageContentItem> items;
        protected final RecyclerView recyclerViewHorizontal;
        protected final RecyclerView.RecycledViewPool recycledViewPool;
        protected final TextView mUserName;
        protected final TextView mDateTextView;
        protected final TextView hourTimeTextView;
        protected final ImageView avatarImageView;
        protected final CardView avatarImageViewContainer;
        protected final LinearLayout dateContainer;
        protected final LinearLayout avatarAgentNameContainer;

        public CarouselAgentViewHolder(View itemView) {
            super(itemView);
            // Each carousel holder owns a pool of card views that it reuses across its own
            // rebinds.
            recycledViewPool = new RecyclerView.RecycledViewPool();
            mUserName = itemView.findViewById(R.id.agent_name);
            hourTextView = itemView.findViewById(R.id.hour_text_view);
            dateContainer = itemView.findViewById(R.id.date_container);
            avatarImageView = itemView.findViewById(R.id.avatar_img);
            avatarImageViewContainer = itemView.findViewById(R.id.avatar_img_container);
            avatarAgentNameContainer = itemView.findViewById(R.id.avatar_agent_name_container);
            mDateTextView = itemView.findViewById(R.id.date);
            hourTimeTextView = itemView.findViewById(R.id.hour);
            recyclerViewHorizontal = itemView.findViewById(R.id.horizontal_recycler_view);
            // The inner list may change size with its content. Item animations are off, so
            // swapping adapters doesn't animate.
            recyclerViewHorizontal.setHasFixedSize(false);
            DMXCustomLinearLayoutManager horizontalManager = new DMXCustomLinearLayoutManager(itemView.getContext(), recyclerViewHorizontal, LinearLayoutManager.HORIZONTAL, false);
            recyclerViewHorizontal.setLayoutManager(horizontalManager);
            recyclerViewHorizontal.setItemAnimator(null);

            // Snapping aligns a card with the start edge, counting the list's left padding, which
            // displayAvatar sets to make room for the avatar.
            DMXGravitySnapHelper snapHelper = new DMXGravitySnapHelper(Gravity.START);
            snapHelper.setMaxFlingDistance(50);
            snapHelper.setMaxFlingSizeFraction(1f);
            snapHelper.setSnapToPadding(true);
            snapHelper.attachToRecyclerView(recyclerViewHorizontal);
        }

        @Override
        protected void bindViewHolder(Message message, int position) {
            // A new inner adapter is made on every bind over the message's item list. The outer
            // onBindViewHolder then restores the saved scroll position or returns to the first
            // card.
            items = message.structuredMessage.items;

            recyclerViewHorizontal.setAdapter(new CarouselAdapter(items, message));
            recyclerViewHorizontal.setRecycledViewPool(recycledViewPool);

            if (message.userName != null && !message.userName.equals("")) {
                mUserName.setVisibility(View.VISIBLE);
                mUserName.setText(message.userName);

                mUserName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCustomization.agentNameTextSize);
                mUserName.setTextColor(mCustomization.agentNameColor);

                hourTextView.setVisibility(View.VISIBLE);
                hourTextView.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(message.date * 1000L)));

                hourTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCustomization.agentTimeTextSize);
                hourTextView.setTextColor(mCustomization.agentTimeColor);
            }
            else {
                mUserName.setVisibility(View.GONE);
                hourTextView.setVisibility(View.GONE);
            }

            if (mCustomization.agentNamePadding != null) {
                mUserName.setPadding(mCustomization.agentNamePadding.left, mCustomization.agentNamePadding.top, mCustomization.agentNamePadding.right, mCustomization.agentNamePadding.bottom);
            }

            if (mCustomization.agentTimePadding != null) {
                hourTextView.setPadding(mCustomization.agentTimePadding.left, mCustomization.agentTimePadding.top, mCustomization.agentTimePadding.right, mCustomization.agentTimePadding.bottom);
            }

            if (mCustomization.agentNameFont != null && mUserName.getTypeface() != mCustomization.agentNameFont) {
                mUserName.setTypeface(mCustomization.agentNameFont);
            }

            if (mCustomization.agentTimeFont != null && hourTextView.getTypeface() != mCustomization.agentTimeFont) {
                hourTextView.setTypeface(mCustomization.agentTimeFont);
            }

            toggleDate(message, mDateTextView, hourTimeTextView, dateContainer, position);

            displayAvatar(message, this);
        }

        /**
         * Adapter for one carousel's cards. It keeps the item list and the message as given. An
         * empty list shows no cards, because onBindViewHolder only runs for existing positions.
         */
        private class CarouselAdapter extends RecyclerView.Adapter<CarouselAdapter.CarouselViewHolder> {

            private List<RCStructuredMessageContentItem> itemList;
            private Message message;

            public CarouselAdapter(List<RCStructuredMessageContentItem> itemList, Message message) {
                this.itemList = itemList;
                this.message = message;
            }

            @Override
            public CarouselViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mitanix_row_agent_carousel_item, parent, false);
                return new CarouselViewHolder(view);
            }

            @Override
            public void onBindViewHolder(CarouselViewHolder holder, int position) {
                // bind data
                RCStructuredMessageContentItem mitanixStructuredMessageContentItem = itemList.get(position);
                // Item 0 goes with each card so bindView can give every card the first card's
                // image height.
                RCStructuredMessageContentItem mitanixFirstStructuredMessageContentItem = itemList.get(0);


                bindView(message, mitanixStructuredMessageContentItem, mitanixFirstStructuredMessageContentItem, holder);
            }

            @Override
            public int getItemCount() {
                return itemList.size();
            }

            /**
             * Holds the same card views under the same ids as TemplateAgentViewHolder, which
             * bindView relies on when it reads either type.
             */
            private class CarouselViewHolder extends RecyclerView.ViewHolder {

                protected final TextView titleTextView;
                protected final TextView subTitleTextView;
                protected final TextView urlTextView;
                protected final LinearLayout containerUrl;
                protected final LinearLayout containerOptionsView;
                protected final DMXShapesImage imageView;
                protected final ImageView playGif;
                protected final View shadingView;
                protected final LinearLayout rowPlaceHolder;
                protected final RelativeLayout imageViewContainer;
                protected final LinearLayout headerContainer;
                protected final LinearLayout itemsContainer;
                protected final View firstSeparator;

                public CarouselViewHolder(View itemView) {
                    super(itemView);
                    rowPlaceHolder = itemView.findViewById(R.id.row_place_holder);
                    titleTextView = itemView.findViewById(R.id.title_text_view);
                    subTitleTextView = itemView.findViewById(R.id.sub_title_text_view);
                    containerUrl = itemView.findViewById(R.id.container_url);
                    urlTextView = itemView.findViewById(R.id.url_text_view);
                    containerOptionsView = itemView.findViewById(R.id.container_options_view);
                    imageView = itemView.findViewById(R.id.image_view);
                    imageView.setShapeDrawable(itemView.getResources().getDrawable(R.drawable.mitanix_round_corner));
                    playGif = itemView.findViewById(R.id.play_gif);
                    shadingView = itemView.findViewById(R.id.shading_view);
                    imageViewContainer = itemView.findViewById(R.id.image_view_container);
                    headerContainer = itemView.findViewById(R.id.header_container);
                    itemsContainer = itemView.findViewById(R.id.items_container);
                    firstSeparator = itemView.findViewById(R.id.first_separator);
                }
            }
        }
    }

    /**
     * Shared base for user, agent and system rows. It holds the message text with clickable links,
     * an attachment area and the date header. The attachment ViewFlipper shows child 0 while
     * loading, 1 when shown and 2 on error. Subclasses call super.bindViewHolder first and then
     * apply their own bubble styling.
     */
    private abstract class MessageViewHolder extends MitanixViewHolder {

        /**
         * Message last bound; the location touch handler reads it.
         */
        protected Message mMessage;

        protected final ViewFlipper mAttachmentLayout;
        protected final CardView cardViewImage;
        protected final View big_cell_view;
        protected final View small_cell_view;
        protected final ImageView mAttachmentImageView;
        protected final View mAttachmentBackgroundLayout;
        protected final ImageView mAttachmentReloadImageView;
        protected final View mMessageTextViewPlaceholder;
        protected final TextView mMessageTextView;
        protected final TextView mDateTextView;
        protected final View mProgressSpinner;
        protected final TextView fileNameTextView;
        protected final TextView secondFileNameTextView;
        protected final TextView sizeTextView;
        protected final LinearLayout footerView;
        protected final ImageView iconImageView;
        protected final TextView hourTextView;
        protected final TextView gifLabel;
        protected final LinearLayout gifView;
        protected final LinearLayout rowRoot;
        protected final LinearLayout dateContainer;
        protected final ImageView second_icon;
        /**
         * A bitmap that setBitmap received from the cache; the next setBitmap call recycles it.
         */
        protected Bitmap bitmapToRecycle;

        public MessageViewHolder(View itemView) {
            super(itemView);
            mMessageTextViewPlaceholder = itemView.findViewById(R.id.text_placeholder);
            mMessageTextView = itemView.findViewById(R.id.text);
            mAttachmentLayout = itemView.findViewById(R.id.attachment_layout);
            big_cell_view = itemView.findViewById(R.id.big_cell_view);
            small_cell_view = itemView.findViewById(R.id.small_cell_view);
            mAttachmentBackgroundLayout = itemView.findViewById(R.id.image_bubble_background);
            mAttachmentImageView = itemView.findViewById(R.id.image);
            cardViewImage = itemView.findViewById(R.id.card_view_image);
            mAttachmentReloadImageView = itemView.findViewById(R.id.reload_image);
            mAttachmentImageView.setContentDescription(Mitanix.getInstance().getString(mAttachmentImageView.getContext(), "attachment_img", R.string.rc_attachment_img));
            mAttachmentReloadImageView.setContentDescription(Mitanix.getInstance().getString(mAttachmentImageView.getContext(), "reload_img", R.string.rc_reload_img));
            mProgressSpinner = itemView.findViewById(R.id.progress_spinner);
            mDateTextView = itemView.findViewById(R.id.date);
            hourTextView = itemView.findViewById(R.id.hour);
            dateContainer = itemView.findViewById(R.id.date_container);
            fileNameTextView = itemView.findViewById(R.id.file_name);

            gifView = itemView.findViewById(R.id.gif_view);
            gifLabel = itemView.findViewById(R.id.gif_label);
            // The GIF label font is read from the app's assets each time a holder is created.
            Typeface face = Typeface.createFromAsset(itemView.getContext().getAssets(),
                    "TrebuchetBold.ttf");
            gifLabel.setTypeface(face);

            // With a custom agent bubble, the GIF label's bottom margin is that bubble's bottom
            // padding less 8 px. For example a padding of 20 gives a margin of 12.
            if (!mCustomization.isDefaulAgentMessageBubble()) {
                LinearLayout.LayoutParams parameter = (LinearLayout.LayoutParams) gifLabel.getLayoutParams();
                parameter.setMargins(0, 0, 0, mCustomization.agentMessageBubblePadding.bottom - 8);

                gifLabel.setLayoutParams(parameter);
            }

            secondFileNameTextView = itemView.findViewById(R.id.second_file_name);
            sizeTextView = itemView.findViewById(R.id.size);
            footerView = itemView.findViewById(R.id.footerView);
            iconImageView = itemView.findViewById(R.id.icon);
            second_icon = itemView.findViewById(R.id.second_icon);
            rowRoot = itemView.findViewById(R.id.row_root);
            mMessage = null;
        }

        /**
         * Sizes the image view by the attachment's known dimensions through resizeThumbnailImage.
         * Without dimensions it keeps its width and takes the fixed attachment height. The
         * background layout then wraps its content in both directions.
         */
        private void resizeLayoutIfNeeded(Attachment attachment) {
            ViewGroup.LayoutParams imageLayoutParams = mAttachmentImageView.getLayoutParams();
            ViewGroup.LayoutParams attachmentBackgroundLayoutLayoutParams = mAttachmentBackgroundLayout.getLayoutParams();

            if (attachment.imageSize != null) {
                resizeThumbnailImage(imageLayoutParams, attachment.imageSize[0], attachment.imageSize[1], true);
            } else {
                imageLayoutParams.height = itemView.getContext().getResources().getDimensionPixelSize(R.dimen.rc_chat_attachment_height);
            }

            attachmentBackgroundLayoutLayoutParams.width = FrameLayout.LayoutParams.WRAP_CONTENT;
            attachmentBackgroundLayoutLayoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;

            mAttachmentImageView.setLayoutParams(imageLayoutParams);
            mAttachmentBackgroundLayout.setLayoutParams(attachmentBackgroundLayoutLayoutParams);
        }

        /**
         * Landscape or square sizes (w >= h) take the maximum bubble width and wrap their height.
         * Portrait sizes take the fixed attachment height and wrap their width. Example: 800 × 600
         * gets the bubble width, and 600 × 800 gets the attachment height.
         */
        private void resizeThumbnailImage(ViewGroup.LayoutParams imageLayoutParams, int w, int h, boolean isImage) {
            if (w >= h) {
                imageLayoutParams.width = itemView.getContext().getResources().getDimensionPixelSize(R.dimen.mitanix_message_bubble_max_width);
                imageLayoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
            } else if (w < h) {
                imageLayoutParams.height = itemView.getContext().getResources().getDimensionPixelSize(R.dimen.rc_chat_attachment_height);
                imageLayoutParams.width = FrameLayout.LayoutParams.WRAP_CONTENT;
            }
        }

        /**
         * Shows a document or video preview. It sets the bitmap and sizes both the image and the
         * footer by the bitmap's shape, crops to the centre, flips to the shown child and hides
         * the spinner. A null bitmap leaves the sizes as they were but still switches the display.
         */
        private void resizePreviewImageIfNeeded(Bitmap result, boolean takenFromCache, boolean notSyncedWithServer) {
            ViewGroup.LayoutParams imageLayoutParams = mAttachmentImageView.getLayoutParams();
            ViewGroup.LayoutParams footerViewLayoutLayoutParams = footerView.getLayoutParams();
            ViewGroup.LayoutParams attachmentBackgroundLayoutLayoutParams = mAttachmentBackgroundLayout.getLayoutParams();

            if (result != null) {
                setBitmap(result, mAttachmentImageView, takenFromCache, notSyncedWithServer);

                resizeThumbnailImage(imageLayoutParams, result.getWidth(), result.getHeight(), true);
                resizeThumbnailImage(footerViewLayoutLayoutParams, result.getWidth(), result.getHeight(), false);
            }

            mAttachmentImageView.setLayoutParams(imageLayoutParams);
            mAttachmentImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            footerView.setLayoutParams(footerViewLayoutLayoutParams);

            mAttachmentLayout.setDisplayedChild(1);

            mProgressSpinner.setVisibility(View.GONE);

            attachmentBackgroundLayoutLayoutParams.width = FrameLayout.LayoutParams.WRAP_CONTENT;
            attachmentBackgroundLayoutLayoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;

            mAttachmentBackgroundLayout.setLayoutParams(attachmentBackgroundLayoutLayoutParams);
        }

        /**
         * Copies a bitmap into a new ARGB_8888 bitmap of the same size through an int array of
         * width × height pixels; 100 × 50 needs 5000 ints. The source bitmap is left untouched.
         */
        private Bitmap RGB565toARGB888(Bitmap img) {
            int numPixels = img.getWidth() * img.getHeight();
            int[] pixels = new int[numPixels];


            img.getPixels(pixels, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());

            Bitmap result = Bitmap.createBitmap(img.getWidth(), img.getHeight(), Bitmap.Config.ARGB_8888);

            result.setPixels(pixels, 0, result.getWidth(), 0, 0, result.getWidth(), result.getHeight());

            return result;
        }

        /**
         * Halves both sides by integer division with filtering, so 801 × 600 becomes 400 × 300.
         * The source is recycled whenever a new bitmap comes back. Both sides need at least 2
         * pixels, since 1 halves to 0 and createScaledBitmap rejects a zero size.
         */
        private Bitmap scaleDownIfNeeded(Bitmap bitmap) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            height /= 2;
            width /= 2;

            Bitmap b = Bitmap.createScaledBitmap(bitmap, width, height, true);

            if (b != bitmap) {
                bitmap.recycle();
            }

            return b;
        }

        /**
         * Recycles the cached bitmap kept by the previous call before showing the new one. It
         * keeps the new one only if it also came from the cache; other bitmaps are never recycled
         * here.
         */
        private void setBitmap(Bitmap bitmap, ImageView imageView, boolean takenFromCache, boolean notSyncedWithServer) {
            if (bitmapToRecycle != null) {
                bitmapToRecycle.recycle();
                bitmapToRecycle = null;
            }

            if (takenFromCache) {
                bitmapToRecycle = bitmap;
            }
            imageView.setImageBitmap(bitmap);
        }


        /**
         * Goes through every attachment with the same set of views, so a later attachment
         * overwrites the name, size and display set for an earlier one. An image loads a preview
         * into the big cell. A document or video with a preview URL loads a thumbnail into the big
         * cell. Anything else shows the small cell with a tinted file icon.
         */
        private void manageAttachmentDisplay(final Message message) {

            footerView.setVisibility(View.VISIBLE);

            for (final Attachment attachment : message.attachments.getList()) {

                // The size label uses at most two fraction digits in the default locale: megabytes
                // from 1048576 bytes up, kilobytes below that. Examples: 1572864 bytes gives 1.5
                // MB, 2560 bytes gives 2.5 KB and 500 bytes gives 0.49 KB, each with its localized
                // unit.
                NumberFormat formatter = NumberFormat.getInstance();
                formatter.setMaximumFractionDigits(2);

                String lengthFile = "";

                if (attachment.length >= BYTE_TO_MO) {
                    lengthFile = (formatter.format(attachment.length / (double) BYTE_TO_MO)) + " " + itemView.getContext().getResources().getString(R.string.rc_attachment_size_label_megabyte_unit);
                } else {
                    lengthFile = (formatter.format(attachment.length / (double) BYTE_TO_KO)) + " " + itemView.getContext().getResources().getString(R.string.rc_attachment_size_label_kilobyte_unit);

                }

                secondFileNameTextView.setText(attachment.fileName);
                sizeTextView.setText(lengthFile);
                fileNameTextView.setText(attachment.fileName + " - " + lengthFile);

                fileNameTextView.setVisibility(View.VISIBLE);

                iconImageView.setImageResource(attachment.icon);

                // Only user rows recolour the name and size text; agent and system rows keep the
                // colours of their layout.
                if (message.isSenderUser()) {
                    secondFileNameTextView.setTextColor(mCustomization.userMessageTextColor);
                    sizeTextView.setTextColor(mCustomization.userMessageTextColor);
                }

                mAttachmentImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mChat.displayAttachementFullScreen(v, attachment);
                    }
                });

                // A GIF shows a badge. Any image hides the name line and footer and uses the big
                // image cell.
                if (attachment.isImage()) {
                    if (attachment.isGif()) {
                        gifView.setVisibility(View.VISIBLE);

                    } else {
                        gifView.setVisibility(View.GONE);
                    }

                    fileNameTextView.setVisibility(View.GONE);
                    big_cell_view.setVisibility(View.VISIBLE);
                    small_cell_view.setVisibility(View.GONE);
                    footerView.setVisibility(View.GONE);

                    // onPreExecute flips to the loading child. onSuccess sizes the view from the
                    // attachment, shows the bitmap and keeps the spinner and icon visible until
                    // the message is synced with the server. onError flips to the error child.
                    mApiInstance.dataManager.getAttachmentPreview(message, attachment, itemView.getContext(), new DataManager.AttachmentViewUpdaterCallback() {
                        @Override
                        public void onTaskStartWaiting() {

                        }

                        @Override
                        public void onPreExecute() {
                            mAttachmentLayout.setDisplayedChild(0);
                        }

                        @Override
                        public void onSuccess(ImageData result, boolean takenFromCache) {
                            resizeLayoutIfNeeded(attachment);

                            setBitmap(result.bitmap, mAttachmentImageView, takenFromCache, !message.syncedWithServer);

                            mAttachmentLayout.setDisplayedChild(1);

                            mProgressSpinner.setVisibility(message.syncedWithServer ? View.GONE : View.VISIBLE);

                            iconImageView.setVisibility(message.syncedWithServer ? View.GONE : View.VISIBLE);

                            mAttachmentImageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    mChat.displayAttachementFullScreen(v, attachment);
                                }
                            });
                        }

                        @Override
                        public void onError(MitanixConnection.MitanixError error) {
                            mAttachmentLayout.setDisplayedChild(2);
                        }
                    });
                }
                else if (attachment.previewURL != null && (attachment.isDoc() || attachment.isVideo())) {
                    // Documents and videos show the bundled placeholder first, and again on error,
                    // sized by its own shape; a successful preview replaces it.
                    mApiInstance.dataManager.getAttachmentPreview(message, attachment, itemView.getContext(), new DataManager.AttachmentViewUpdaterCallback() {
                        @Override
                        public void onTaskStartWaiting() {

                        }

                        @Override
                        public void onPreExecute() {
                            big_cell_view.setVisibility(View.VISIBLE);
                            small_cell_view.setVisibility(View.GONE);

                            // Passed with takenFromCache set to true, so setBitmap keeps the
                            // placeholder and recycles it on its next call.
                            Bitmap bitmap = BitmapFactory.decodeResource(itemView.getContext().getResources(), R.drawable.placeholder);

                            resizePreviewImageIfNeeded(bitmap, true, true);
                        }

                        @Override
                        public void onSuccess(ImageData result, boolean takenFromCache) {
                            mAttachmentLayout.setDisplayedChild(1);

                            mProgressSpinner.setVisibility(message.syncedWithServer ? View.GONE : View.VISIBLE);

                            big_cell_view.setVisibility(View.VISIBLE);
                            small_cell_view.setVisibility(View.GONE);

                            resizePreviewImageIfNeeded(result.bitmap, takenFromCache, !message.syncedWithServer);
                        }

                        @Override
                        public void onError(MitanixConnection.MitanixError error) {
                            big_cell_view.setVisibility(View.VISIBLE);
                            small_cell_view.setVisibility(View.GONE);

                            Bitmap bitmap = BitmapFactory.decodeResource(itemView.getContext().getResources(), R.drawable.placeholder);

                            resizePreviewImageIfNeeded(bitmap, true, true);
                        }
                    });
                } else {
                    // The fallback icon is tinted with the sender's text colour through a
                    // LightingColorFilter that uses that colour both to multiply and to add.
                    big_cell_view.setVisibility(View.GONE);
                    small_cell_view.setVisibility(View.VISIBLE);

                    setColorIcon(attachment.icon, message.isSenderUser() ? mCustomization.userMessageTextColor : mCustomization.agentMessageTextColor);

                    mAttachmentLayout.setDisplayedChild(1);
                    mProgressSpinner.setVisibility(View.GONE);

                    small_cell_view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mChat.displayAttachementFullScreen(v, attachment);
                        }
                    });
                }

            }
        }

        @Override
        protected void bindViewHolder(Message message, int position) {
            mMessage = message;

            // An empty text hides the bubble, which leaves attachment-only messages.
            if (message.text.isEmpty()) {
                mMessageTextViewPlaceholder.setVisibility(View.GONE);
            } else {
                mMessageTextViewPlaceholder.setVisibility(View.VISIBLE);

                mMessageTextView.setText(message.text);
                new DeepLinksTextView().gatherLinksForTextViewAsync(mMessageTextView);

                mMessageTextView.setMovementMethod(DMXBetterLinkMovementMethod.newInstance().setOnLinkClickListener(new DMXBetterLinkMovementMethod.OnLinkClickListener() {
                    @Override
                    public boolean onClick(TextView textView, String url) {
                        try {
                            URI uri = new URI(url);
                            if (uri.getScheme() == null) {
                                uri = new URI("https://" + url);
                            }

                            if (Mitanix.getInstance() != null) {
                                if (Mitanix.getInstance().getMitanixListener() != null) {
                                    if (Mitanix.getInstance().getMitanixListener().rcShouldDelegateUrlOpening(uri)) {
                                        return false;
                                    }
                                }
                            }

                            mChat.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri.toString())));
                        }
                        catch (Exception e) {
                            DimeLog.d("Invalid URL");
                        }
                        return true;
                    }
                }));

                // Web URLs in the text are turned into link spans, which the movement method set
                // above reacts to.
                Linkify.addLinks(mMessageTextView, Linkify.WEB_URLS);

            }

            // The attachment area is visible only when the message has attachments.
            if (message.hasAttachments()) {
                mAttachmentLayout.setVisibility(View.VISIBLE);

                manageAttachmentDisplay(message);

            } else {
                mAttachmentLayout.setVisibility(View.GONE);
            }

            toggleDate(message, mDateTextView, hourTextView, dateContainer, position);
        }

        private void setColorIcon(int icon, int color) {
            ColorFilter filter = new LightingColorFilter(color, color);
            second_icon.setColorFilter(filter);
            second_icon.setImageResource(icon);
        }
    }

    /**
     * Shows the date header when the row is first or comes more than DATE_TIME_BETWEEN_MESSAGES
     * seconds after the previous message in the list, and hides it otherwise. With a custom
     * dateFormatter only the date line is filled and the hour is set empty. Without one, the date
     * reads a localized today, a date without year within this year, or a full date in other
     * years, and the hour is a short time.
     */
    void toggleDate(Message message, TextView dateTextView, TextView hourTextView, LinearLayout dateContainer, int position) {
        // Example: previous message at 1000 s, this one at 1400 s gives 400 > 300, so the header
        // shows; at 1200 s the gap is 200 and it is hidden.
        if (position == 0 || message.date - mDataset.get(position - 1).date > DATE_TIME_BETWEEN_MESSAGES) {
            String dateString = "";
            String hourString = "";

            Date date = new Date(message.date * 1000L);

            if (mCustomization.dateFormatter != null) {
                dateString = mCustomization.dateFormatter.format(date);
            }
            else {
                // The default look resets the date text appearance to the medium font style; a
                // configured dateFont still replaces its typeface below.
                TextViewCompat.setTextAppearance(dateTextView, R.style.rc_medium_font);

                if (DateUtils.isToday(date.getTime())) {
                    dateString = dateTextView.getContext().getResources().getString(R.string.rc_today);
                }
                else {
                    if (DMXUtils.isSameYear(date)) {
                        dateString = android.text.format.DateUtils.formatDateTime(dateTextView.getContext(), date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR);
                    }
                    else {
                        dateString = android.text.format.DateUtils.formatDateTime(dateTextView.getContext(), date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
                    }
                }

                hourString = DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
            }

            dateTextView.setText(dateString);
            hourTextView.setText(hourString);

            if (mCustomization.dateFont != null && dateTextView.getTypeface() != mCustomization.dateFont) {
                dateTextView.setTypeface(mCustomization.dateFont);
            }

            dateTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCustomization.dateTextSize);
            dateTextView.setTextColor(mCustomization.dateTextColor);

            if (mCustomization.hourTimeFont != null && hourTextView.getTypeface() != mCustomization.hourTimeFont) {
                hourTextView.setTypeface(mCustomization.hourTimeFont);
            }

            hourTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCustomization.hourTimeTextSize);
            hourTextView.setTextColor(mCustomization.hourTimeTextColor);

            dateTextView.setVisibility(View.VISIBLE);
            hourTextView.setVisibility(View.VISIBLE);
            dateContainer.setVisibility(View.VISIBLE);
        } else {
            dateTextView.setVisibility(View.GONE);
            hourTextView.setVisibility(View.GONE);
            dateContainer.setVisibility(View.GONE);
        }
    }

    /**
     * User row: a text or attachment bubble with either a sending spinner or an error icon that
     * offers a retry. Location messages take their text from the location and open a maps app on
     * tap.
     */
    private class UserMessageViewHolder extends MessageViewHolder implements View.OnTouchListener {

        final ImageView mTextMessageErrorIcon;
        final ImageView mImageMessageErrorIcon;
        final View mSpinner;

        public UserMessageViewHolder(View itemView) {
            super(itemView);
            mSpinner = itemView.findViewById(R.id.mitanix_user_row_spinner);
            mTextMessageErrorIcon = itemView.findViewById(R.id.mitanix_user_text_message_error_icon);
            mImageMessageErrorIcon = itemView.findViewById(R.id.mitanix_user_image_message_error_icon);

            // As in the location row, each icon drawable is mutated before tinting so the colour
            // stays on this view.
            Drawable textErrorIconDrawable =  mTextMessageErrorIcon.getDrawable();
            textErrorIconDrawable.mutate();
            textErrorIconDrawable.setColorFilter(mCustomization.errorIconColor, PorterDuff.Mode.SRC_IN);

            Drawable imageErrorIconDrawable =  mImageMessageErrorIcon.getDrawable();
            imageErrorIconDrawable.mutate();
            imageErrorIconDrawable.setColorFilter(mCustomization.errorIconColor, PorterDuff.Mode.SRC_IN);
        }

        @Override
        protected void bindViewHolder(Message message, int position) {
            super.bindViewHolder(message, position);

            if (message.hasLocation()) {
                // The location text replaces the message text on the model itself, after the base
                // bind has already filled the text view. The new text is seen by the empty check
                // below and by later binds.
                message.text = message.location.toString();
                mMessageTextView.setOnTouchListener(this);
            } else {
                mMessageTextView.setOnTouchListener(null);
            }

            if (message.hasAttachments()) {
                display_attachment(message);
            }

            // Empty text marks an attachment-only message, whose spinner and error icon sit on the
            // image. Otherwise the text row's spinner and icon are used. Each branch hides the
            // other pair's indicators so a recycled row shows only the right ones.
            if (message.text.isEmpty()) {
                if (message.isErrored) {
                    mProgressSpinner.setVisibility(View.GONE);

                    mImageMessageErrorIcon.setVisibility(View.VISIBLE);

                    // A retry here shows the attachment spinner again while the message is resent.
                    addRetryDialogToMessage(message, mImageMessageErrorIcon, mProgressSpinner);
                } else {
                    mProgressSpinner.setVisibility(message.syncedWithServer ? View.GONE : View.VISIBLE);

                    mImageMessageErrorIcon.setVisibility(View.GONE);
                }

                mSpinner.setVisibility(View.GONE);
                mTextMessageErrorIcon.setVisibility(View.GONE);

            } else {
                if (message.isErrored) {
                    mSpinner.setVisibility(View.GONE);
                    mTextMessageErrorIcon.setVisibility(View.VISIBLE);
                    addRetryDialogToMessage(message, mTextMessageErrorIcon, mSpinner);
                }
                else {
                    mSpinner.setVisibility(message.syncedWithServer ? View.GONE : View.VISIBLE);
                    mTextMessageErrorIcon.setVisibility(View.GONE);
                }

                mImageMessageErrorIcon.setVisibility(View.GONE);

                display_text(message);
            }
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Opens a maps app with a labelled pin once, when the finger lifts. Returning true
            // consumes every touch, so the text view does nothing else with it.
            if (motionEvent.getAction() != MotionEvent.ACTION_UP) return true;
            // Unlike the location row's URI, this one is centred at 0,0 and puts the point and the
            // address in the query as a labelled pin, e.g. q=1.5,2.5(Main St).
            Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + mMessage.location.lat + "," + mMessage.location.lng + "(" + mMessage.location.address + ")");
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            if (mapIntent.resolveActivity(mMessageTextView.getContext().getPackageManager()) != null) {
                mMessageTextView.getContext().startActivity(mapIntent);
            }
            return true;
        }

        /**
         * Default bubble: 20 dp rounded card corners. Custom bubble: square corners with the
         * default margin on every side of the image. Either way the user attachment bubble
         * drawable from the customization is then applied, along with its padding if one is set.
         */
        private void display_attachment(Message message) {
            if (mCustomization.isDefaultUserAttachmentBubble()) {
                mAttachmentBackgroundLayout.setBackgroundResource(R.drawable.rc_attachment_bubble);
                mAttachmentBackgroundLayout.setBackground((GradientDrawable)mAttachmentBackgroundLayout.getBackground());
                cardViewImage.setRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, cardViewImage.getResources().getDisplayMetrics()));
            }
            else {
                RelativeLayout.LayoutParams attachmentLayoutParams = (RelativeLayout.LayoutParams) mAttachmentImageView.getLayoutParams();
                attachmentLayoutParams.setMargins(mAttachmentImageView.getContext().getResources().getDimensionPixelSize(R.dimen.rc_image_default_margin),
                        mAttachmentImageView.getContext().getResources().getDimensionPixelSize(R.dimen.rc_image_default_margin),
                        mAttachmentImageView.getContext().getResources().getDimensionPixelSize(R.dimen.rc_image_default_margin),
                        mAttachmentImageView.getContext().getResources().getDimensionPixelSize(R.dimen.rc_image_default_margin));

                mAttachmentImageView.setLayoutParams(attachmentLayoutParams);
                cardViewImage.setRadius(0);
            }

            applyBackground(mAttachmentBackgroundLayout, mCustomization.getUserAttachmentBubbleDrawable(itemView.getContext()));

            if (mCustomization.userAttachmentBubblePadding != null) {
                mAttachmentBackgroundLayout.setPadding(mCustomization.userAttachmentBubblePadding.left, mCustomization.userAttachmentBubblePadding.top, mCustomization.userAttachmentBubblePadding.right, mCustomization.userAttachmentBubblePadding.bottom);
            }
        }

        /**
         * Default bubble: the bubble resource's fill takes the user background colour; otherwise
         * the custom drawable is used. Font, padding, size and the text and link colours then
         * follow the user message settings.
         */
        private void display_text(Message message) {
            if (mCustomization.isDefaultUserMessageBubble()) {
                mMessageTextViewPlaceholder.setBackgroundResource(R.drawable.rc_user_message_bubble);
                GradientDrawable placeholderDrawable = (GradientDrawable) mMessageTextViewPlaceholder.getBackground();
                placeholderDrawable.setColor(mCustomization.userMessageBackgroundColor);
                mMessageTextViewPlaceholder.setBackground(placeholderDrawable);
            }
            else {
                applyBackground(mMessageTextViewPlaceholder, mCustomization.getUserMessageBubbleDrawable(itemView.getContext()));
            }

            if (mCustomization.messageFont != null && mMessageTextView.getTypeface() != mCustomization.messageFont) {
                mMessageTextView.setTypeface(mCustomization.messageFont);
            }

            if (mCustomization.userMessageBubblePadding != null) {
                mMessageTextViewPlaceholder.setPadding(mCustomization.userMessageBubblePadding.left, mCustomization.userMessageBubblePadding.top, mCustomization.userMessageBubblePadding.right, mCustomization.userMessageBubblePadding.bottom);
            }

            mMessageTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCustomization.messageTextSize);
            mMessageTextView.setTextColor(mCustomization.userMessageTextColor);
            mMessageTextView.setLinkTextColor(mCustomization.userMessageTextColor);
        }
    }

    /**
     * Agent row: base text and attachment display plus agent name, time, avatar and agent bubble
     * styling.
     */
    private class AgentMessageViewHolder extends MessageViewHolder {

        protected final TextView mUserName;
        protected final TextView hourTextView;
        protected final ImageView avatarImageView;
        protected final CardView avatarImageViewContainer;

        public AgentMessageViewHolder(View itemView) {
            super(itemView);
            mUserName = itemView.findViewById(R.id.agent_name);
            hourTextView = itemView.findViewById(R.id.hour_text_view);
            avatarImageView = itemView.findViewById(R.id.avatar_img);
            avatarImageViewContainer = itemView.findViewById(R.id.avatar_img_container);
        }

        @Override
        protected void bindViewHolder(Message message, int position) {
            super.bindViewHolder(message, position);

            if (message.userName != null && !message.userName.equals("")) {
                mUserName.setVisibility(View.VISIBLE);
                mUserName.setText(message.userName);

                mUserName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCustomization.agentNameTextSize);
                mUserName.setTextColor(mCustomization.agentNameColor);

                hourTextView.setVisibility(View.VISIBLE);
                hourTextView.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(message.date * 1000L)));

                hourTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCustomization.agentTimeTextSize);
                hourTextView.setTextColor(mCustomization.agentTimeColor);
            }
            else {
                mUserName.setVisibility(View.GONE);
                hourTextView.setVisibility(View.GONE);
            }

            if (mCustomization.agentNamePadding != null) {
                mUserName.setPadding(mCustomization.agentNamePadding.left, mCustomization.agentNamePadding.top, mCustomization.agentNamePadding.right, mCustomization.agentNamePadding.bottom);
            }

            if (mCustomization.agentTimePadding != null) {
                hourTextView.setPadding(mCustomization.agentTimePadding.left, mCustomization.agentTimePadding.top, mCustomization.agentTimePadding.right, mCustomization.agentTimePadding.bottom);
            }

            if (message.hasAttachments()) {

                // Default attachment bubble: 20 dp rounded corners on the agent bubble colour.
                // Custom: square, transparent card with the default margin around the image.
                if (mCustomization.isDefaultAgentAttachmentBubble()) {
                    cardViewImage.setRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, cardViewImage.getResources().getDisplayMetrics()));
                    cardViewImage.setCardBackgroundColor(mCustomization.getDefaulAgentMessageBubbleBackgroundColor());
                }
                else {
                    RelativeLayout.LayoutParams attachmentLayoutParams = (RelativeLayout.LayoutParams) mAttachmentImageView.getLayoutParams();
                    attachmentLayoutParams.setMargins(mAttachmentImageView.getContext().getResources().getDimensionPixelSize(R.dimen.rc_image_default_margin),
                            mAttachmentImageView.getContext().getResources().getDimensionPixelSize(R.dimen.rc_image_default_margin),
                            mAttachmentImageView.getContext().getResources().getDimensionPixelSize(R.dimen.rc_image_default_margin),
                            mAttachmentImageView.getContext().getResources().getDimensionPixelSize(R.dimen.rc_image_default_margin));

                    mAttachmentImageView.setLayoutParams(attachmentLayoutParams);
                    cardViewImage.setRadius(0);
                    cardViewImage.setCardBackgroundColor(Color.TRANSPARENT);
                }

                applyBackground(mAttachmentBackgroundLayout, mCustomization.getAgentAttachmentBubbleDrawable(itemView.getContext()));

                if (mCustomization.agentAttachmentBubblePadding != null) {
                    mAttachmentBackgroundLayout.setPadding(mCustomization.agentAttachmentBubblePadding.left, mCustomization.agentAttachmentBubblePadding.top, mCustomization.agentAttachmentBubblePadding.right, mCustomization.agentAttachmentBubblePadding.bottom);
                }
            }

            // Default agent bubble: the resource's fill takes the agent background colour. Custom:
            // the configured drawable. customizeMessageView then sets the bubble padding and text
            // styling.
            if (mCustomization.isDefaulAgentMessageBubble()) {
                mMessageTextViewPlaceholder.setBackgroundResource(R.drawable.rc_agent_message_bubble);
                GradientDrawable placeholderDrawable = (GradientDrawable)mMessageTextViewPlaceholder.getBackground();
                placeholderDrawable.setColor(mCustomization.agentMessageBackgroundColor);
                mMessageTextViewPlaceholder.setBackground(placeholderDrawable);
            }
            else {
                applyBackground(mMessageTextViewPlaceholder, mCustomization.getAgentMessageBubbleDrawable(itemView.getContext()));
            }

            customizeMessageView(this);

            if (mCustomization.agentNameFont != null && mUserName.getTypeface() != mCustomization.agentNameFont) {
                mUserName.setTypeface(mCustomization.agentNameFont);
            }

            if (mCustomization.agentTimeFont != null && hourTextView.getTypeface() != mCustomization.agentTimeFont) {
                hourTextView.setTypeface(mCustomization.agentTimeFont);
            }

            // With both text and an attachment, the attachment area gets 4 dp of top padding;
            // otherwise it gets none.
            if (message.hasAttachments() && !message.text.isEmpty()) {
                mAttachmentLayout.setPadding(0, DMXUtils.dpToPx(4), 0, 0);

            } else {
                mAttachmentLayout.setPadding(0, 0, 0, 0);
            }

            displayAvatar(message, this);
        }
    }

    /**
     * System row. Welcome messages are centred, with no bubble, time or date header. Other system
     * messages use a start-aligned bubble with time and date.
     */
    private class SystemMessageViewHolder extends MessageViewHolder {

        protected final LinearLayout rowRoot;
        protected final TextView mUserName;
        protected final RelativeLayout parentContainer;
        protected final TextView hourTextView;
        protected final ImageView avatarImageView;
        protected final CardView avatarImageViewContainer;

        public SystemMessageViewHolder(View itemView) {
            super(itemView);
            rowRoot = itemView.findViewById(R.id.row_root);
            parentContainer = itemView.findViewById(R.id.parent_container);
            mUserName = itemView.findViewById(R.id.agent_name);
            mUserName.setVisibility(View.GONE);
            hourTextView = itemView.findViewById(R.id.hour_text_view);

            // The time line's margins are cleared once, when the holder is created.
            LinearLayout.LayoutParams hourTextViewParameter =  (LinearLayout.LayoutParams) hourTextView.getLayoutParams();
            hourTextViewParameter.setMargins(0, 0, 0, 0);
            hourTextView.setLayoutParams(hourTextViewParameter);

            avatarImageView = itemView.findViewById(R.id.avatar_img);
            avatarImageViewContainer = itemView.findViewById(R.id.avatar_img_container);
        }

        @Override
        protected void bindViewHolder(Message message, int position) {
            super.bindViewHolder(message, position);

            hourTextView.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(message.date * 1000L)));

            hourTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCustomization.agentTimeTextSize);
            hourTextView.setTextColor(mCustomization.agentTimeColor);

            if (mCustomization.agentTimePadding != null) {
                hourTextView.setPadding(mCustomization.agentTimePadding.left, mCustomization.agentTimePadding.top, mCustomization.agentTimePadding.right, mCustomization.agentTimePadding.bottom);
            }

            ViewGroup.LayoutParams rootParam = rowRoot.getLayoutParams();

            LinearLayout.LayoutParams placeholderParams = (LinearLayout.LayoutParams) mMessageTextViewPlaceholder.getLayoutParams();

            // A message counts as the welcome message only when its text equals the source's
            // welcome text exactly.
            if (message.text.equals(mApiInstance.dataManager.getSourceInfo().getWelcomeMessage())) {
                parentContainer.setGravity(Gravity.CENTER);

                mMessageTextViewPlaceholder.setBackgroundResource(0);

                placeholderParams.gravity = Gravity.CENTER;
                placeholderParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
                rootParam.height = LinearLayout.LayoutParams.MATCH_PARENT;

                hourTextView.setVisibility(View.GONE);
                // The welcome branch hides the date container after toggleDate has run, so no date
                // header shows. The other branch forces the container visible even when toggleDate
                // hid its date and hour.
                dateContainer.setVisibility(View.GONE);

                mMessageTextView.setGravity(Gravity.CENTER);
                mMessageTextView.setTextColor(mCustomization.welcomeMessageTextColor);

            }
            else {
                parentContainer.setGravity(Gravity.START);

                placeholderParams.gravity = Gravity.START;
                placeholderParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                rootParam.height = LinearLayout.LayoutParams.WRAP_CONTENT;

                hourTextView.setVisibility(View.VISIBLE);
                dateContainer.setVisibility(View.VISIBLE);

                mMessageTextView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                mMessageTextView.setTextColor(mCustomization.systemMessageTextColor);

                if (mCustomization.isDefaulSystemMessageBubble()) {
                    mMessageTextViewPlaceholder.setBackgroundResource(R.drawable.rc_agent_message_bubble);
                    GradientDrawable placeholderDrawable = (GradientDrawable) mMessageTextViewPlaceholder.getBackground();
                    placeholderDrawable.setColor(mCustomization.systemMessageBackgroundColor);
                    mMessageTextViewPlaceholder.setBackground(placeholderDrawable);
                }
                else {
                    applyBackground(mMessageTextViewPlaceholder, mCustomization.getSystemMessageBubbleDrawable(itemView.getContext()));
                }
            }

            // The edited layout params take effect only once they are set back on the views.
            mMessageTextViewPlaceholder.setLayoutParams(placeholderParams);
            rowRoot.setLayoutParams(rootParam);

            if (message.hasAttachments()) {

                if (mCustomization.isDefaultSystemAttachmentBubble()) {
                    cardViewImage.setRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, cardViewImage.getResources().getDisplayMetrics()));
                } else {
                    cardViewImage.setRadius(0);
                }

                applyBackground(mAttachmentBackgroundLayout, mCustomization.getSystemAttachmentBubbleDrawable(itemView.getContext()));

                if (mCustomization.systemAttachmentBubblePadding != null) {
                    mAttachmentBackgroundLayout.setPadding(mCustomization.systemAttachmentBubblePadding.left, mCustomization.systemAttachmentBubblePadding.top, mCustomization.systemAttachmentBubblePadding.right, mCustomization.systemAttachmentBubblePadding.bottom);
                }
            }

            if (mCustomization.systemMessageBubblePadding != null) {
                mMessageTextViewPlaceholder.setPadding(mCustomization.systemMessageBubblePadding.left, mCustomization.systemMessageBubblePadding.top, mCustomization.systemMessageBubblePadding.right, mCustomization.systemMessageBubblePadding.bottom);
            }

            mMessageTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCustomization.systemMessageTextSize);
            mMessageTextView.setLinkTextColor(mCustomization.systemMessageTextColor);

            if (mCustomization.systemMessageFont != null && mMessageTextView.getTypeface() != mCustomization.systemMessageFont) {
                mMessageTextView.setTypeface(mCustomization.systemMessageFont);
            }

            displayAvatar(message, this);
        }
    }

    /**
     * Picks the avatar views by holder type: carousel, template, quick replies or system, else
     * agent, and any other type fails the last cast. When avatars are shown it loads the shared
     * avatar request and adjusts carousel paddings so cards start after the avatar column. The
     * avatar stays hidden for the welcome message and for messages without hasAvatar.
     */
    private void displayAvatar(Message message, RecyclerView.ViewHolder viewHolder) {
        boolean isCarousel = viewHolder instanceof CarouselAgentViewHolder;
        boolean isTemplate = viewHolder instanceof TemplateAgentViewHolder;
        boolean isQuickReplies = viewHolder instanceof QuickRepliesViewHolder;
        boolean isSystem = viewHolder instanceof  SystemMessageViewHolder;
        LinearLayout avatarAgentNameContainer = null;
        RecyclerView recyclerViewHorizontal = null;

        CardView avatarImageViewContainer = null;
        ImageView avatarImageView = null;

        if (isCarousel) {
            recyclerViewHorizontal = ((CarouselAgentViewHolder) viewHolder).recyclerViewHorizontal;
            avatarAgentNameContainer = ((CarouselAgentViewHolder) viewHolder).avatarAgentNameContainer;
            avatarImageViewContainer = ((CarouselAgentViewHolder) viewHolder).avatarImageViewContainer;
            avatarImageView = ((CarouselAgentViewHolder) viewHolder).avatarImageView;
        }
        else if (isTemplate) {
            avatarImageViewContainer = ((TemplateAgentViewHolder) viewHolder).avatarImageViewContainer;
            avatarImageView = ((TemplateAgentViewHolder) viewHolder).avatarImageView;
        }
        else if (isQuickReplies) {
            avatarImageViewContainer = ((QuickRepliesViewHolder) viewHolder).avatarImageViewContainer;
            avatarImageView = ((QuickRepliesViewHolder) viewHolder).avatarImageView;
        }
        else if (isSystem) {
            avatarImageViewContainer = ((SystemMessageViewHolder) viewHolder).avatarImageViewContainer;
            avatarImageView = ((SystemMessageViewHolder) viewHolder).avatarImageView;
        }
        else {
            avatarImageViewContainer = ((AgentMessageViewHolder) viewHolder).avatarImageViewContainer;
            avatarImageView = ((AgentMessageViewHolder) viewHolder).avatarImageView;
        }

        if (mCustomization.showAgentAvatarImage) {
            // The request is built once, from the first message that has an avatar attachment.
            // Later messages reuse it even if their attachment differs.
            if (message.avatarAttachment != null && avatarBitmapRequestBuilder == null) {
                Mitanix.disableGlideModules();
                avatarBitmapRequestBuilder = Glide.with(avatarImageView.getContext())
                        .load(message.avatarAttachment.dataURL + "?jwt=" + Mitanix.getInstance().getJwt())
                        .asBitmap()
                        .override(avatarImageView.getContext().getResources().getDimensionPixelSize(R.dimen.rc_avatar_image_size), avatarImageView.getContext().getResources().getDimensionPixelSize(R.dimen.rc_avatar_image_size))
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .centerCrop();
            }

            if (avatarBitmapRequestBuilder != null) {
                if (avatarAgentNameContainer != null) {
                    avatarAgentNameContainer.setPadding(avatarAgentNameContainer.getPaddingLeft(), avatarAgentNameContainer.getContext().getResources().getDimensionPixelSize(R.dimen.rc_avatar_carousel_vertical_spacing), avatarAgentNameContainer.getPaddingRight(), avatarAgentNameContainer.getPaddingBottom());
                }

                avatarBitmapRequestBuilder.into(avatarImageView);

                if (recyclerViewHorizontal != null) {
                    // With an avatar, the carousel's left padding is twice the row padding plus
                    // the avatar size; 16 px padding and a 40 px avatar give 72 px. Without one,
                    // it is just the row padding.
                    recyclerViewHorizontal.setPadding((2 * recyclerViewHorizontal.getContext().getResources().getDimensionPixelSize(R.dimen.rc_list_row_horizontal_padding_left)) + recyclerViewHorizontal.getContext().getResources().getDimensionPixelSize(R.dimen.rc_avatar_image_size), 0, 0, 0);
                }
            }
            else {
                if (avatarAgentNameContainer != null) {
                    avatarAgentNameContainer.setPadding(avatarAgentNameContainer.getPaddingLeft(), 0, avatarAgentNameContainer.getPaddingRight(), avatarAgentNameContainer.getPaddingBottom());
                }

                if (recyclerViewHorizontal != null) {
                    recyclerViewHorizontal.setPadding(recyclerViewHorizontal.getContext().getResources().getDimensionPixelSize(R.dimen.rc_list_row_horizontal_padding_left), 0, 0, 0);
                }
            }

            boolean hideAvatarContainer = message.text.equals(mApiInstance.dataManager.getSourceInfo().getWelcomeMessage()) || !message.hasAvatar;
            avatarImageViewContainer.setVisibility(hideAvatarContainer ? View.GONE : View.VISIBLE);
        }
        else {
            if (avatarAgentNameContainer != null) {
                avatarAgentNameContainer.setPadding(avatarAgentNameContainer.getPaddingLeft(), 0, avatarAgentNameContainer.getPaddingRight(), avatarAgentNameContainer.getPaddingBottom());
            }

            avatarImageViewContainer.setVisibility(View.GONE);

            if (recyclerViewHorizontal != null) {
                recyclerViewHorizontal.setPadding(recyclerViewHorizontal.getContext().getResources().getDimensionPixelSize(R.dimen.rc_list_row_horizontal_padding_left), 0, 0, 0);
            }
        }
    }


    /**
     * Applies agent bubble padding and agent text size, colours and font to the text of a
     * MessageViewHolder or QuickRepliesViewHolder; any other holder fails the cast.
     */
    private void customizeMessageView(MitanixViewHolder viewHolder) {
        TextView messageTextView = viewHolder instanceof MessageViewHolder ? ((MessageViewHolder) viewHolder).mMessageTextView : ((QuickRepliesViewHolder) viewHolder).mMessageTextView;
        View messageTextViewPlaceholder = viewHolder instanceof MessageViewHolder ? ((MessageViewHolder) viewHolder).mMessageTextViewPlaceholder : ((QuickRepliesViewHolder) viewHolder).mMessageTextViewPlaceholder;

        if (mCustomization.agentMessageBubblePadding != null) {
            messageTextViewPlaceholder.setPadding(mCustomization.agentMessageBubblePadding.left, mCustomization.agentMessageBubblePadding.top, mCustomization.agentMessageBubblePadding.right, mCustomization.agentMessageBubblePadding.bottom);
        }

        messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCustomization.messageTextSize);
        messageTextView.setTextColor(mCustomization.agentMessageTextColor);
        messageTextView.setLinkTextColor(mCustomization.agentMessageTextColor);

        if (mCustomization.messageFont != null && messageTextView.getTypeface() != mCustomization.messageFont) {
            messageTextView.setTypeface(mCustomization.messageFont);
        }
    }

    /**
     * Only stores its arguments and creates the empty carousel state map.
     */
    public MitanixChatAdapter(Chat chat, Mitanix.MitanixInternal apiInstance, RcFragment.Customization customization, List<Message> myDataset, @Nullable Runnable refreshLayout) {
        this.mChat = chat;
        this.mApiInstance = apiInstance;
        this.mCustomization = customization;
        this.mDataset = myDataset;
        this.mRefreshLayout = refreshLayout;

        carouselAgentScrollStates = new HashMap<>();
    }

    /**
     * Example: an agent carousel message gives 5, a user text message gives 0, and a user message
     * with a location gives 0 + 10 = 10.
     */
    @Override
    public int getItemViewType(int position) {
        Message message = mDataset.get(position);

        int rowType = senderToRowType(message);

        if (message.hasLocation()) {
            rowType += MESSAGE_ROW_TO_LOCATION_ROW;
        }

        return rowType;
    }

    /**
     * Template and rich-link codes share one layout and holder. The two video codes share a holder
     * with different layouts. Any other code, which means any location code from 10 up, gets the
     * location row.
     */
    @Override
    public MitanixViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case USER_ROW: {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.mitanix_row_user_message, parent, false);
                return new UserMessageViewHolder(v);
            }
            case AGENT_ROW: {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.mitanix_row_agent_message, parent, false);
                return new AgentMessageViewHolder(v);
            }
            case SYSTEM_ROW: {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.mitanix_row_system_message, parent, false);
                return new SystemMessageViewHolder(v);
            }
            case AGENT_QUICK_REPLIES_ROW: {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.mitanix_row_quick_replies_message, parent, false);
                return new QuickRepliesViewHolder(v);
            }
            case AGENT_TEMPLATE_ROW:
            case AGENT_RICH_LINK_ROW:
            {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.mitanix_row_agent_template_message, parent, false);
                return new TemplateAgentViewHolder(v);
            }
            case AGENT_CAROUSEL_ROW: {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.mitanix_row_agent_carousel_message, parent, false);
                return new CarouselAgentViewHolder(v);
            }
            case VIDEO_CALL_REQUEST_MESSAGE_ROW:{
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.rc_row_video_message, parent, false);
                return new VideoCallRequestMessageViewHolder(v);
            }
            case VIDEO_CALL_REQUEST_MESSAGE_SECOND_ROW:{
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.rc_row_second_video_message, parent, false);
                return new VideoCallRequestMessageViewHolder(v);
            }
            default: {
                // location rows
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.mitanix_row_user_location, parent, false);
                return new LocationViewHolder(v);
            }
        }
    }

    /**
     * Agent and system messages are classified by content in a fixed order: quick replies only
     * when last in the list, then template, carousel, rich link, system origin, else plain agent.
     * A user video call request right after another one gets the second video layout. Senders with
     * any other value get the user row. Positions come from indexOf, which scans the list and
     * finds the first equal message.
     */
    private int senderToRowType(Message message) {
        switch (message.sender) {
            case "agent":
            case "system":
                int position = mDataset.indexOf(message);
                // A quick-replies message that is no longer last falls through to the later
                // checks, so it loses its buttons when its row is bound again after a newer
                // message arrives.
                if (message.isAgentQuickRepliesMessage() && position == mDataset.size() - 1) {
                    return AGENT_QUICK_REPLIES_ROW;
                } else if (message.isAgentTemplateMessage()) {
                    return AGENT_TEMPLATE_ROW;
                } else if (message.isAgentCarouselMessage()) {
                    return AGENT_CAROUSEL_ROW;
                } else if (message.isAgentRichLinkMessage()) {
                    return AGENT_RICH_LINK_ROW;
                } else if (message.isFromSystem()) {
                    return SYSTEM_ROW;
                } else {
                    return AGENT_ROW;
                }
            case "user":
                if ((mDataset.indexOf(message) > 0) && mDataset.indexOf(message)< mDataset.size()) {
                    if (mDataset.get(mDataset.indexOf(message) - 1).isVideoCallRequestMessage() && message.isVideoCallRequestMessage()) {
                        return VIDEO_CALL_REQUEST_MESSAGE_SECOND_ROW;
                    }
                }
                return message.isVideoCallRequestMessage() ? VIDEO_CALL_REQUEST_MESSAGE_ROW : USER_ROW;
            default:
                return USER_ROW;
        }
    }

    /**
     * Saves a carousel's inner scroll state under the holder's layout position before the holder
     * is reused for another row.
     */
    @Override
    public void onViewRecycled(MitanixViewHolder holder) {
        super.onViewRecycled(holder);

        if (!(holder instanceof CarouselAgentViewHolder)) {
            return;
        }

        final CarouselAgentViewHolder carouselAgentViewHolder = (CarouselAgentViewHolder)holder;
        carouselAgentScrollStates.put(carouselAgentViewHolder.getLayoutPosition(), carouselAgentViewHolder.recyclerViewHorizontal.getLayoutManager().onSaveInstanceState());
    }

    /**
     * Binds the holder, then sets the top spacing. It is large when the sender side changes from
     * the previous message, user against anyone else, and small otherwise.
     */
    @Override
    public void onBindViewHolder(MitanixViewHolder holder, int position) {
        final Message currentMessage = mDataset.get(position);

        holder.bindViewHolder(currentMessage, position);

        View itemView = holder.itemView;

        if (isPreviousMessageFromDifferentSender(currentMessage, position)) {
            itemView.setPadding(itemView.getPaddingLeft(), itemView.getContext().getResources().getDimensionPixelSize(R.dimen.mitanix_list_row_huge_separation), itemView.getPaddingRight(), itemView.getPaddingBottom());
        }
        else if (currentMessage.isVideoCallRequestMessage()) {
            // Video call request rows keep the top padding they already had.
            itemView.setPadding(itemView.getPaddingLeft(), itemView.getPaddingTop(), itemView.getPaddingRight(), itemView.getPaddingBottom());
        }
        else {
            itemView.setPadding(itemView.getPaddingLeft(), itemView.getContext().getResources().getDimensionPixelSize(R.dimen.mitanix_list_row_small_separation), itemView.getPaddingRight(), itemView.getPaddingBottom());
        }

        if (position == 0 && mDataset.size() > 1 && mRefreshLayout != null) {
            mRefreshLayout.run();
        }

        // The last row calls updateKeyboardVisibility with false unless it offers quick replies.
        // If its thread is closed, a second call with true follows, and that later call is the one
        // left in effect.
        if (position == mDataset.size() - 1 && !currentMessage.isAgentQuickRepliesMessage()) {
            mChat.updateKeyboardVisibility(false);
        }

        if (currentMessage.threadIsClosed && position == mDataset.size() - 1) {
            mChat.updateKeyboardVisibility(true);
        }

        if (!(holder instanceof CarouselAgentViewHolder)) {
            return;
        }

        final CarouselAgentViewHolder carouselAgentViewHolder = (CarouselAgentViewHolder)holder;

        // A saved state is restored. Without one the inner list goes back to its first card, so a
        // reused holder doesn't keep another carousel's scroll position.
        Parcelable parcelable = carouselAgentScrollStates.get(carouselAgentViewHolder.getLayoutPosition());

        if (parcelable != null) {
            carouselAgentViewHolder.recyclerViewHorizontal.getLayoutManager().onRestoreInstanceState(parcelable);
        } else {
            carouselAgentViewHolder.recyclerViewHorizontal.getLayoutManager().scrollToPosition(0);
        }
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * True only when a next message exists and exactly one of the two is from the user. Agent and
     * system messages count as the same side.
     */
    private boolean isNextMessageFromDifferentSender(Message currentMessage, int position) {
        Message nextMessage = position >= mDataset.size() - 1 ? null : mDataset.get(position + 1);
        return nextMessage != null && ((currentMessage.isSenderUser() && !nextMessage.isSenderUser()) || (!currentMessage.isSenderUser() && nextMessage.isSenderUser()));
    }

    /**
     * Same rule as for the next message, applied to the previous one; the first row has no
     * previous message and gets false.
     */
    private boolean isPreviousMessageFromDifferentSender(Message currentMessage, int position) {
        Message prevMessage = position == 0 ? null : mDataset.get(position - 1);
        return prevMessage != null && ((currentMessage.isSenderUser() && !prevMessage.isSenderUser()) || (!currentMessage.isSenderUser() && prevMessage.isSenderUser()));
    }

    /**
     * Makes the error icon open a dialog that can't be dismissed by tapping outside. Retry shows
     * the spinner if one was given and clears the error and sync flags. It then resets the retry
     * count, hides the icon and passes the message to the data manager's sendUnsyncedMessage.
     * Cancel only closes the dialog.
     */
    private void addRetryDialogToMessage(final Message message, final View errorIcon, final View spinner) {
        errorIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(errorIcon.getContext()).setCancelable(false).setMessage(errorIcon.getContext().getResources().getString(R.string.rc_failed_send_message))
                        .setPositiveButton(R.string.rc_retry_button_title, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (spinner != null) {
                                    spinner.setVisibility(View.VISIBLE);
                                }
                                message.isErrored = false;
                                message.syncedWithServer = false;
                                errorIcon.setVisibility(View.GONE);
                                message.retryCount = 0;
                                mApiInstance.dataManager.sendUnsyncedMessage(message);
                            }
                        }).setNegativeButton(R.string.rc_cancel_button_title, null).show();
            }
        });
    }

    /**
     * Clears the shared click flag, so template taps work again after the screen resumes.
     */
    void onResume() {
        isTemplateAgentOrTemplateAgentItemClicked = false;
    }

    /**
     * Public access to the shared flag that blocks template taps while something opened from a
     * card is showing.
     */
    public boolean isTemplateAgentOrTemplateAgentItemClicked() {
        return isTemplateAgentOrTemplateAgentItemClicked;
    }

    public void setTemplateAgentOrTemplateAgentItemClicked(boolean templateAgentOrTemplateAgentItemClicked) {
        isTemplateAgentOrTemplateAgentItemClicked = templateAgentOrTemplateAgentItemClicked;
    }
}
