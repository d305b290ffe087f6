package com.mitanix.dimelosdk.main;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import androidx.annotation.ColorRes;
import androidx.annotation.DimenRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.mitanix.dimelosdk.R;

import java.text.DateFormat;

/**
 * Base of the fragments handed to host apps (Chat and ThreadsListFragment). It holds the
 * fragment's Customization.
 */
public abstract class RcFragment extends Fragment {

    /**
     * Read and replaced by the subclasses when their view is created. May still be null before
     * that, unless getCustomization() was called.
     */
    protected Customization mCustomization;

    /**
     * Never null: the customization is created here on first use, without defaults. Defaults come
     * from Customization.init, which the fragment calls itself when its view is created.
     */
    public Customization getCustomization() {
        if (mCustomization == null) {
            mCustomization = new Customization(null);
        }
        return mCustomization;
    }

    /**
     * Called by the hosting activity before it handles the back button itself.
     *
     * @return true if the fragment consumed the event. The base fragment never does.
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Appearance of the chat, the threads list and the web view. Host apps set the public fields
     * directly (see Mitanix.OnActivitySetupAppearanceListener).
     * <p>
     * Units: colors are color ints, text sizes and paddings are pixels, quick replies spacings are
     * dp, images are drawable resource ids. A value of -2 or null means "not set": for
     * backgroundColor, sendButtonEnabledColor, bottomSheetIconsEnabledColor and
     * threadsListBackgroundColor it keeps the layout's or the host's own resource; everywhere it
     * is skipped by {@link #setCustomization(Customization)}.
     */
    public static class Customization {

        /**
         * Value of an int field that was never set.
         */
        private static final int NOT_SET = -2;

        // Navigation bar
        public int navigationBarTitleColor = NOT_SET;
        public Typeface navigationBarTitleFont;
        public int navigationBarItemTintColor = NOT_SET;

        // Chat view and input bar
        public int fragmentHeaderColor = NOT_SET;
        public int backgroundColor = NOT_SET;
        public int inputbarBackgroundColor = NOT_SET;
        public int messageFieldTextSize = NOT_SET;
        public int sendButtonEnabledColor = NOT_SET;
        public int sendButtonDisabledColor = NOT_SET;

        // Attachment button and bottom sheet
        @DrawableRes
        public int attachmentIcon = NOT_SET;
        @DrawableRes
        public int attachmentDocumentIcon = NOT_SET;
        public int bottomSheetIconsEnabledColor = NOT_SET;
        public int bottomSheetIconsDisabledColor = NOT_SET;
        @DrawableRes
        public int openGalleryIcon = NOT_SET;
        public int openGalleryIconColor = NOT_SET;
        public int openGalleryBackgroundColor = NOT_SET;

        // Video call
        @DrawableRes
        public int videoCallRequestButtonImage = NOT_SET;
        public int videoCallRequestButtonTintColor = NOT_SET;
        public int videoCallRequestedStatusMessageTextColor = NOT_SET;
        public int videoCallRequestedStatusMessageTextSize = NOT_SET;
        public Typeface videoCallRequestedStatusMessageTextFont;

        // Back to all chats (threads mode) and unread badge
        @DrawableRes
        public int backToAllChatsImage = NOT_SET;
        public int backToAllChatsTextSize = NOT_SET;
        public Typeface backToAllChatsFont;
        public int badgeTextColor = NOT_SET;
        public int badgeBackgroundColor = NOT_SET;
        public int badgeTextSize = NOT_SET;
        public Typeface badgeFont;

        // Messages
        public int messageTextSize = NOT_SET;
        public Typeface messageFont;
        public int userMessageTextColor = NOT_SET;
        public int userMessageBackgroundColor = NOT_SET;
        public Rect userMessageBubblePadding;
        public Rect userAttachmentBubblePadding;
        public int agentMessageTextColor = NOT_SET;
        public int agentMessageBackgroundColor = NOT_SET;
        public Rect agentMessageBubblePadding;
        public Rect agentAttachmentBubblePadding;
        public int systemMessageTextColor = NOT_SET;
        public int systemMessageBackgroundColor = NOT_SET;
        public int systemMessageTextSize = NOT_SET;
        public Typeface systemMessageFont;
        public Rect systemMessageBubblePadding;
        public Rect systemAttachmentBubblePadding;
        public int welcomeMessageTextColor = NOT_SET;
        public int errorIconColor = NOT_SET;

        /**
         * Custom bubble backgrounds (drawable resource ids). Unset, the SDK's own bubble shapes
         * are used and colored with the background colors above.
         */
        @DrawableRes
        public int userMessageBubbleDrawable = NOT_SET;
        @DrawableRes
        public int userAttachmentBubbleDrawable = NOT_SET;
        @DrawableRes
        public int agentMessageBubbleDrawable = NOT_SET;
        @DrawableRes
        public int agentAttachmentBubbleDrawable = NOT_SET;
        @DrawableRes
        public int systemMessageBubbleDrawable = NOT_SET;
        @DrawableRes
        public int systemAttachmentBubbleDrawable = NOT_SET;

        // Agent name, time and avatar
        public int agentNameColor = NOT_SET;
        public int agentNameTextSize = NOT_SET;
        public Typeface agentNameFont;
        public Rect agentNamePadding;
        public int agentTimeColor = NOT_SET;
        public int agentTimeTextSize = NOT_SET;
        public Typeface agentTimeFont;
        public Rect agentTimePadding;
        public boolean showAgentAvatarImage = true;

        // Date separators
        public int dateTextColor = NOT_SET;
        public int dateTextSize = NOT_SET;
        public Typeface dateFont;
        public int hourTimeTextColor = NOT_SET;
        public int hourTimeTextSize = NOT_SET;
        public Typeface hourTimeFont;
        /**
         * Formats the day of the date separators. Null keeps the SDK's format.
         */
        public DateFormat dateFormatter;

        // Structured messages (templates, carousels, rich links)
        public int agentStructuredMessageTitleColor = NOT_SET;
        public int agentStructuredMessageTitleTextSize = NOT_SET;
        public Typeface agentStructuredMessageTitleFont;
        public int agentStructuredMessageSubtitleColor = NOT_SET;
        public int agentStructuredMessageSubTitleTextSize = NOT_SET;
        public Typeface agentStructuredMessageSubTitleFont;
        public int agentStructuredMessageSubtitleMarginTop = NOT_SET;
        public int agentStructuredMessageUrlColor = NOT_SET;
        public int agentStructuredMessageUrlTextSize = NOT_SET;
        public Typeface agentStructuredMessageUrlFont;
        public int agentStructuredMessageUrlMarginTop = NOT_SET;
        public int agentStructuredMessageBodyBackgroundColor = NOT_SET;
        public Rect agentStructuredMessageBodyPadding;
        public int agentStructuredMessageItemColor = NOT_SET;
        public int agentStructuredMessageItemTextSize = NOT_SET;
        public Typeface agentStructuredMessageItemFont;
        public Rect agentStructuredMessageItemPadding;
        public int agentStructuredMessageItemBackgroundColor = NOT_SET;
        public int agentStructuredMessageItemTappedColor = NOT_SET;
        public int agentStructuredMessageItemTappedBackgroundColor = NOT_SET;
        public int agentTemplateBorderColor = NOT_SET;
        public int agentTemplateWithImageBodyBackgroundColor = NOT_SET;

        // Quick replies
        public int quickRepliesTextSize = NOT_SET;
        public Typeface quickRepliesTextFont;
        public int quickRepliesTextColor = NOT_SET;
        public int quickRepliesTappedTextColor = NOT_SET;
        public int quickRepliesBackgroundColor = NOT_SET;
        public int quickRepliesTappedBackgroundColor = NOT_SET;
        public int quickRepliesBorderWidth = NOT_SET;
        public int quickRepliesBorderColor = NOT_SET;
        public int quickRepliesTappedBorderColor = NOT_SET;
        public int quickRepliesHorizontalSpacing = NOT_SET;
        public int quickRepliesVerticalSpacing = NOT_SET;
        public Rect quickRepliesItemPadding;

        // Threads list
        public int threadsListBackgroundColor = NOT_SET;
        public int threadsListBackgroundColorSelection = NOT_SET;
        public int threadsListSeparatorColor = NOT_SET;
        public int threadsListAgentNameTextColor = NOT_SET;
        public int threadsListAgentNameTextSize = NOT_SET;
        public Typeface threadsListAgentNameFont;
        public int threadsListMessageTextColor = NOT_SET;
        public int threadsListMessageTextSize = NOT_SET;
        public Typeface threadsListMessageFont;
        public int threadsListDateTextColor = NOT_SET;
        public int threadsListDateTextSize = NOT_SET;
        public Typeface threadsListDateFont;
        public int threadsListCompanyMessageBackgroundColor = NOT_SET;
        public int threadsListCompanyMessageTitleTextColor = NOT_SET;
        public int threadsListCompanyMessageTitleTextSize = NOT_SET;
        public Typeface threadsListCompanyMessageTitleFont;
        public int threadsListCompanyMessageSubtitleTextColor = NOT_SET;
        public int threadsListCompanyMessageSubtitleTextSize = NOT_SET;
        public Typeface threadsListCompanyMessageSubtitleFont;
        /**
         * Color resource ids (not color ints) of the pull-to-refresh spinner.
         */
        public int[] threadsListRefreshControlTintColors;
        @DrawableRes
        public int lockedThreadImage = NOT_SET;
        public int lockedThreadImageTintColor = NOT_SET;
        @DrawableRes
        public int createNewThreadImage = NOT_SET;
        public int createNewThreadImageColor = NOT_SET;
        public int createNewThreadBackgroundColor = NOT_SET;

        // Web view
        public int webViewHeaderBackgroundColor = NOT_SET;
        public int webViewBodyBackgroundColor = NOT_SET;
        public int webViewTitleTextColor = NOT_SET;
        public int webViewTitleTextSize = NOT_SET;
        public Typeface webViewTitleFont;
        public int webViewProgressBarColor = NOT_SET;
        @DrawableRes
        public int webViewCloseButtonIcon = NOT_SET;
        public int webViewCloseButtonIconColor = NOT_SET;
        @DrawableRes
        public int webViewNextButtonIcon = NOT_SET;
        @DrawableRes
        public int webViewPreviousButtonIcon = NOT_SET;
        public int webViewNextPreviousButtonIconEnabledColor = NOT_SET;
        public int webViewNextPreviousButtonIconDisabledColor = NOT_SET;

        @Nullable
        private Runnable mUpdater;

        /**
         * @param updater re-styles the fragment's views, run by {@link #apply()}. May be null.
         */
        public Customization(@Nullable Runnable updater) {
            mUpdater = updater;
        }

        public void setUpdate(@Nullable Runnable updater) {
            mUpdater = updater;
        }

        /**
         * Re-styles the views of the fragment this customization belongs to, if it has any yet.
         */
        public void apply() {
            if (mUpdater != null) {
                mUpdater.run();
            }
        }

        /**
         * Sets every field to the SDK's default (res/values/rc_customization.xml and the quick
         * replies resources). backgroundColor, sendButtonEnabledColor,
         * bottomSheetIconsEnabledColor, threadsListBackgroundColor and the custom bubbles stay
         * unset; fonts and dateFormatter stay null.
         */
        public void init(Context context, Resources resources) {
            final int primary = color(context, R.color.rc_customization_primary_color);
            final int onPrimary = color(context, R.color.rc_customization_on_primary_color);
            final int background = color(context, R.color.rc_customization_background_color);
            final int lightBackground = color(context, R.color.rc_customization_light_background_color);
            final int text = color(context, R.color.rc_customization_text_color);
            final int secondaryText = color(context, R.color.rc_customization_secondary_text_color);
            final int disabled = color(context, R.color.rc_customization_disabled_color);
            final int divider = color(context, R.color.rc_customization_divider_color);
            final int error = color(context, R.color.rc_customization_error_color);

            final int smallText = resources.getDimensionPixelSize(R.dimen.rc_customization_small_text_size);
            final int mediumText = resources.getDimensionPixelSize(R.dimen.rc_customization_medium_text_size);
            final int largeText = resources.getDimensionPixelSize(R.dimen.rc_customization_large_text_size);
            final int bubbleHorizontal = resources.getDimensionPixelSize(R.dimen.rc_customization_bubble_horizontal_padding);
            final int bubbleVertical = resources.getDimensionPixelSize(R.dimen.rc_customization_bubble_vertical_padding);
            final int smallSpacing = resources.getDimensionPixelSize(R.dimen.rc_customization_small_spacing);

            navigationBarTitleColor = onPrimary;
            navigationBarItemTintColor = onPrimary;

            fragmentHeaderColor = lightBackground;
            inputbarBackgroundColor = background;
            messageFieldTextSize = largeText;
            sendButtonDisabledColor = disabled;

            attachmentIcon = R.drawable.ic_photo_white;
            attachmentDocumentIcon = R.drawable.unknown_icon;
            bottomSheetIconsDisabledColor = secondaryText;
            openGalleryIcon = R.drawable.ic_photo_library_black_24dp;
            openGalleryIconColor = onPrimary;
            openGalleryBackgroundColor = primary;

            videoCallRequestButtonImage = R.drawable.rc_video_call_request_button_image;
            videoCallRequestButtonTintColor = primary;
            videoCallRequestedStatusMessageTextColor = secondaryText;
            videoCallRequestedStatusMessageTextSize = mediumText;

            backToAllChatsImage = R.drawable.rc_back;
            backToAllChatsTextSize = largeText;
            badgeTextColor = onPrimary;
            badgeBackgroundColor = error;
            badgeTextSize = smallText;

            messageTextSize = largeText;
            userMessageTextColor = onPrimary;
            userMessageBackgroundColor = primary;
            userMessageBubblePadding = new Rect(bubbleHorizontal, bubbleVertical, bubbleHorizontal, bubbleVertical);
            userAttachmentBubblePadding = new Rect();
            agentMessageTextColor = text;
            agentMessageBackgroundColor = color(context, R.color.rc_customization_agent_bubble_color);
            agentMessageBubblePadding = new Rect(bubbleHorizontal, bubbleVertical, bubbleHorizontal, bubbleVertical);
            agentAttachmentBubblePadding = new Rect();
            systemMessageTextColor = text;
            systemMessageBackgroundColor = color(context, R.color.rc_customization_system_bubble_color);
            systemMessageTextSize = mediumText;
            systemMessageBubblePadding = new Rect(bubbleHorizontal, bubbleVertical, bubbleHorizontal, bubbleVertical);
            systemAttachmentBubblePadding = new Rect();
            welcomeMessageTextColor = secondaryText;
            errorIconColor = error;

            agentNameColor = secondaryText;
            agentNameTextSize = smallText;
            agentNamePadding = new Rect(smallSpacing, 0, smallSpacing, 0);
            agentTimeColor = secondaryText;
            agentTimeTextSize = smallText;
            agentTimePadding = new Rect(smallSpacing, 0, smallSpacing, 0);
            showAgentAvatarImage = true;

            dateTextColor = secondaryText;
            dateTextSize = smallText;
            hourTimeTextColor = secondaryText;
            hourTimeTextSize = smallText;

            agentStructuredMessageTitleColor = text;
            agentStructuredMessageTitleTextSize = largeText;
            agentStructuredMessageSubtitleColor = secondaryText;
            agentStructuredMessageSubTitleTextSize = mediumText;
            agentStructuredMessageSubtitleMarginTop = smallSpacing;
            agentStructuredMessageUrlColor = primary;
            agentStructuredMessageUrlTextSize = smallText;
            agentStructuredMessageUrlMarginTop = smallSpacing;
            agentStructuredMessageBodyBackgroundColor = background;
            agentStructuredMessageBodyPadding = new Rect(bubbleHorizontal, bubbleVertical, bubbleHorizontal, bubbleVertical);
            agentStructuredMessageItemColor = primary;
            agentStructuredMessageItemTextSize = mediumText;
            agentStructuredMessageItemPadding = new Rect(bubbleHorizontal, bubbleVertical, bubbleHorizontal, bubbleVertical);
            // MitanixChatAdapter recognizes the default item background by this exact color.
            agentStructuredMessageItemBackgroundColor = color(context, R.color.rc_agent_structured_message_item_background_color);
            agentStructuredMessageItemTappedColor = onPrimary;
            agentStructuredMessageItemTappedBackgroundColor = primary;
            agentTemplateBorderColor = divider;
            agentTemplateWithImageBodyBackgroundColor = background;

            quickRepliesTextSize = resources.getDimensionPixelSize(R.dimen.rc_quick_replies_text_size);
            quickRepliesTextColor = color(context, R.color.rc_quick_replies_text_color);
            quickRepliesTappedTextColor = color(context, R.color.rc_quick_replies_tapped_text_color);
            quickRepliesBackgroundColor = color(context, R.color.rc_quick_Replies_background_color);
            quickRepliesTappedBackgroundColor = color(context, R.color.rc_quick_Replies_tapped_background_color);
            quickRepliesBorderWidth = resources.getDimensionPixelSize(R.dimen.rc_quick_replies_border_width);
            quickRepliesBorderColor = color(context, R.color.rc_quick_replies_border_color);
            quickRepliesTappedBorderColor = color(context, R.color.rc_quick_replies_tapped_border_color);
            // DMXCollectionPicker takes the spacings in dp.
            quickRepliesHorizontalSpacing = dp(resources, R.dimen.rc_quick_replies_horizontal_spacing);
            quickRepliesVerticalSpacing = dp(resources, R.dimen.rc_quick_replies_vertical_spacing);
            quickRepliesItemPadding = new Rect(
                    resources.getDimensionPixelSize(R.dimen.rc_quick_replies_item_left_padding),
                    resources.getDimensionPixelSize(R.dimen.rc_quick_replies_item_top_padding),
                    resources.getDimensionPixelSize(R.dimen.rc_quick_replies_item_right_padding),
                    resources.getDimensionPixelSize(R.dimen.rc_quick_replies_item_bottom_padding));

            threadsListBackgroundColorSelection = divider;
            threadsListSeparatorColor = divider;
            threadsListAgentNameTextColor = text;
            threadsListAgentNameTextSize = largeText;
            threadsListMessageTextColor = secondaryText;
            threadsListMessageTextSize = mediumText;
            threadsListDateTextColor = secondaryText;
            threadsListDateTextSize = smallText;
            threadsListCompanyMessageBackgroundColor = lightBackground;
            threadsListCompanyMessageTitleTextColor = text;
            threadsListCompanyMessageTitleTextSize = largeText;
            threadsListCompanyMessageSubtitleTextColor = secondaryText;
            threadsListCompanyMessageSubtitleTextSize = mediumText;
            threadsListRefreshControlTintColors = new int[]{R.color.rc_customization_primary_color};
            lockedThreadImage = R.drawable.rc_thread_closed;
            lockedThreadImageTintColor = secondaryText;
            createNewThreadImage = R.drawable.rc_start;
            createNewThreadImageColor = onPrimary;
            createNewThreadBackgroundColor = primary;

            webViewHeaderBackgroundColor = background;
            webViewBodyBackgroundColor = background;
            webViewTitleTextColor = text;
            webViewTitleTextSize = largeText;
            webViewProgressBarColor = primary;
            webViewCloseButtonIcon = R.drawable.rc_close_web_view;
            webViewCloseButtonIconColor = secondaryText;
            webViewNextButtonIcon = R.drawable.rc_forward;
            webViewPreviousButtonIcon = R.drawable.rc_back;
            webViewNextPreviousButtonIconEnabledColor = secondaryText;
            webViewNextPreviousButtonIconDisabledColor = disabled;
        }

        /**
         * Copies every field that is set in customization (not -2, not null) over this one.
         * Unset fields of customization keep this one's values, so a partly set customization can
         * be laid over an initialized one. showAgentAvatarImage is always copied.
         */
        public void setCustomization(Customization customization) {
            navigationBarTitleColor = merge(customization.navigationBarTitleColor, navigationBarTitleColor);
            navigationBarTitleFont = merge(customization.navigationBarTitleFont, navigationBarTitleFont);
            navigationBarItemTintColor = merge(customization.navigationBarItemTintColor, navigationBarItemTintColor);

            fragmentHeaderColor = merge(customization.fragmentHeaderColor, fragmentHeaderColor);
            backgroundColor = merge(customization.backgroundColor, backgroundColor);
            inputbarBackgroundColor = merge(customization.inputbarBackgroundColor, inputbarBackgroundColor);
            messageFieldTextSize = merge(customization.messageFieldTextSize, messageFieldTextSize);
            sendButtonEnabledColor = merge(customization.sendButtonEnabledColor, sendButtonEnabledColor);
            sendButtonDisabledColor = merge(customization.sendButtonDisabledColor, sendButtonDisabledColor);

            attachmentIcon = merge(customization.attachmentIcon, attachmentIcon);
            attachmentDocumentIcon = merge(customization.attachmentDocumentIcon, attachmentDocumentIcon);
            bottomSheetIconsEnabledColor = merge(customization.bottomSheetIconsEnabledColor, bottomSheetIconsEnabledColor);
            bottomSheetIconsDisabledColor = merge(customization.bottomSheetIconsDisabledColor, bottomSheetIconsDisabledColor);
            openGalleryIcon = merge(customization.openGalleryIcon, openGalleryIcon);
            openGalleryIconColor = merge(customization.openGalleryIconColor, openGalleryIconColor);
            openGalleryBackgroundColor = merge(customization.openGalleryBackgroundColor, openGalleryBackgroundColor);

            videoCallRequestButtonImage = merge(customization.videoCallRequestButtonImage, videoCallRequestButtonImage);
            videoCallRequestButtonTintColor = merge(customization.videoCallRequestButtonTintColor, videoCallRequestButtonTintColor);
            videoCallRequestedStatusMessageTextColor = merge(customization.videoCallRequestedStatusMessageTextColor, videoCallRequestedStatusMessageTextColor);
            videoCallRequestedStatusMessageTextSize = merge(customization.videoCallRequestedStatusMessageTextSize, videoCallRequestedStatusMessageTextSize);
            videoCallRequestedStatusMessageTextFont = merge(customization.videoCallRequestedStatusMessageTextFont, videoCallRequestedStatusMessageTextFont);

            backToAllChatsImage = merge(customization.backToAllChatsImage, backToAllChatsImage);
            backToAllChatsTextSize = merge(customization.backToAllChatsTextSize, backToAllChatsTextSize);
            backToAllChatsFont = merge(customization.backToAllChatsFont, backToAllChatsFont);
            badgeTextColor = merge(customization.badgeTextColor, badgeTextColor);
            badgeBackgroundColor = merge(customization.badgeBackgroundColor, badgeBackgroundColor);
            badgeTextSize = merge(customization.badgeTextSize, badgeTextSize);
            badgeFont = merge(customization.badgeFont, badgeFont);

            messageTextSize = merge(customization.messageTextSize, messageTextSize);
            messageFont = merge(customization.messageFont, messageFont);
            userMessageTextColor = merge(customization.userMessageTextColor, userMessageTextColor);
            userMessageBackgroundColor = merge(customization.userMessageBackgroundColor, userMessageBackgroundColor);
            userMessageBubblePadding = merge(customization.userMessageBubblePadding, userMessageBubblePadding);
            userAttachmentBubblePadding = merge(customization.userAttachmentBubblePadding, userAttachmentBubblePadding);
            agentMessageTextColor = merge(customization.agentMessageTextColor, agentMessageTextColor);
            agentMessageBackgroundColor = merge(customization.agentMessageBackgroundColor, agentMessageBackgroundColor);
            agentMessageBubblePadding = merge(customization.agentMessageBubblePadding, agentMessageBubblePadding);
            agentAttachmentBubblePadding = merge(customization.agentAttachmentBubblePadding, agentAttachmentBubblePadding);
            systemMessageTextColor = merge(customization.systemMessageTextColor, systemMessageTextColor);
            systemMessageBackgroundColor = merge(customization.systemMessageBackgroundColor, systemMessageBackgroundColor);
            systemMessageTextSize = merge(customization.systemMessageTextSize, systemMessageTextSize);
            systemMessageFont = merge(customization.systemMessageFont, systemMessageFont);
            systemMessageBubblePadding = merge(customization.systemMessageBubblePadding, systemMessageBubblePadding);
            systemAttachmentBubblePadding = merge(customization.systemAttachmentBubblePadding, systemAttachmentBubblePadding);
            welcomeMessageTextColor = merge(customization.welcomeMessageTextColor, welcomeMessageTextColor);
            errorIconColor = merge(customization.errorIconColor, errorIconColor);

            userMessageBubbleDrawable = merge(customization.userMessageBubbleDrawable, userMessageBubbleDrawable);
            userAttachmentBubbleDrawable = merge(customization.userAttachmentBubbleDrawable, userAttachmentBubbleDrawable);
            agentMessageBubbleDrawable = merge(customization.agentMessageBubbleDrawable, agentMessageBubbleDrawable);
            agentAttachmentBubbleDrawable = merge(customization.agentAttachmentBubbleDrawable, agentAttachmentBubbleDrawable);
            systemMessageBubbleDrawable = merge(customization.systemMessageBubbleDrawable, systemMessageBubbleDrawable);
            systemAttachmentBubbleDrawable = merge(customization.systemAttachmentBubbleDrawable, systemAttachmentBubbleDrawable);

            agentNameColor = merge(customization.agentNameColor, agentNameColor);
            agentNameTextSize = merge(customization.agentNameTextSize, agentNameTextSize);
            agentNameFont = merge(customization.agentNameFont, agentNameFont);
            agentNamePadding = merge(customization.agentNamePadding, agentNamePadding);
            agentTimeColor = merge(customization.agentTimeColor, agentTimeColor);
            agentTimeTextSize = merge(customization.agentTimeTextSize, agentTimeTextSize);
            agentTimeFont = merge(customization.agentTimeFont, agentTimeFont);
            agentTimePadding = merge(customization.agentTimePadding, agentTimePadding);
            showAgentAvatarImage = customization.showAgentAvatarImage;

            dateTextColor = merge(customization.dateTextColor, dateTextColor);
            dateTextSize = merge(customization.dateTextSize, dateTextSize);
            dateFont = merge(customization.dateFont, dateFont);
            hourTimeTextColor = merge(customization.hourTimeTextColor, hourTimeTextColor);
            hourTimeTextSize = merge(customization.hourTimeTextSize, hourTimeTextSize);
            hourTimeFont = merge(customization.hourTimeFont, hourTimeFont);
            dateFormatter = merge(customization.dateFormatter, dateFormatter);

            agentStructuredMessageTitleColor = merge(customization.agentStructuredMessageTitleColor, agentStructuredMessageTitleColor);
            agentStructuredMessageTitleTextSize = merge(customization.agentStructuredMessageTitleTextSize, agentStructuredMessageTitleTextSize);
            agentStructuredMessageTitleFont = merge(customization.agentStructuredMessageTitleFont, agentStructuredMessageTitleFont);
            agentStructuredMessageSubtitleColor = merge(customization.agentStructuredMessageSubtitleColor, agentStructuredMessageSubtitleColor);
            agentStructuredMessageSubTitleTextSize = merge(customization.agentStructuredMessageSubTitleTextSize, agentStructuredMessageSubTitleTextSize);
            agentStructuredMessageSubTitleFont = merge(customization.agentStructuredMessageSubTitleFont, agentStructuredMessageSubTitleFont);
            agentStructuredMessageSubtitleMarginTop = merge(customization.agentStructuredMessageSubtitleMarginTop, agentStructuredMessageSubtitleMarginTop);
            agentStructuredMessageUrlColor = merge(customization.agentStructuredMessageUrlColor, agentStructuredMessageUrlColor);
            agentStructuredMessageUrlTextSize = merge(customization.agentStructuredMessageUrlTextSize, agentStructuredMessageUrlTextSize);
            agentStructuredMessageUrlFont = merge(customization.agentStructuredMessageUrlFont, agentStructuredMessageUrlFont);
            agentStructuredMessageUrlMarginTop = merge(customization.agentStructuredMessageUrlMarginTop, agentStructuredMessageUrlMarginTop);
            agentStructuredMessageBodyBackgroundColor = merge(customization.agentStructuredMessageBodyBackgroundColor, agentStructuredMessageBodyBackgroundColor);
            agentStructuredMessageBodyPadding = merge(customization.agentStructuredMessageBodyPadding, agentStructuredMessageBodyPadding);
            agentStructuredMessageItemColor = merge(customization.agentStructuredMessageItemColor, agentStructuredMessageItemColor);
            agentStructuredMessageItemTextSize = merge(customization.agentStructuredMessageItemTextSize, agentStructuredMessageItemTextSize);
            agentStructuredMessageItemFont = merge(customization.agentStructuredMessageItemFont, agentStructuredMessageItemFont);
            agentStructuredMessageItemPadding = merge(customization.agentStructuredMessageItemPadding, agentStructuredMessageItemPadding);
            agentStructuredMessageItemBackgroundColor = merge(customization.agentStructuredMessageItemBackgroundColor, agentStructuredMessageItemBackgroundColor);
            agentStructuredMessageItemTappedColor = merge(customization.agentStructuredMessageItemTappedColor, agentStructuredMessageItemTappedColor);
            agentStructuredMessageItemTappedBackgroundColor = merge(customization.agentStructuredMessageItemTappedBackgroundColor, agentStructuredMessageItemTappedBackgroundColor);
            agentTemplateBorderColor = merge(customization.agentTemplateBorderColor, agentTemplateBorderColor);
            agentTemplateWithImageBodyBackgroundColor = merge(customization.agentTemplateWithImageBodyBackgroundColor, agentTemplateWithImageBodyBackgroundColor);

            quickRepliesTextSize = merge(customization.quickRepliesTextSize, quickRepliesTextSize);
            quickRepliesTextFont = merge(customization.quickRepliesTextFont, quickRepliesTextFont);
            quickRepliesTextColor = merge(customization.quickRepliesTextColor, quickRepliesTextColor);
            quickRepliesTappedTextColor = merge(customization.quickRepliesTappedTextColor, quickRepliesTappedTextColor);
            quickRepliesBackgroundColor = merge(customization.quickRepliesBackgroundColor, quickRepliesBackgroundColor);
            quickRepliesTappedBackgroundColor = merge(customization.quickRepliesTappedBackgroundColor, quickRepliesTappedBackgroundColor);
            quickRepliesBorderWidth = merge(customization.quickRepliesBorderWidth, quickRepliesBorderWidth);
            quickRepliesBorderColor = merge(customization.quickRepliesBorderColor, quickRepliesBorderColor);
            quickRepliesTappedBorderColor = merge(customization.quickRepliesTappedBorderColor, quickRepliesTappedBorderColor);
            quickRepliesHorizontalSpacing = merge(customization.quickRepliesHorizontalSpacing, quickRepliesHorizontalSpacing);
            quickRepliesVerticalSpacing = merge(customization.quickRepliesVerticalSpacing, quickRepliesVerticalSpacing);
            quickRepliesItemPadding = merge(customization.quickRepliesItemPadding, quickRepliesItemPadding);

            threadsListBackgroundColor = merge(customization.threadsListBackgroundColor, threadsListBackgroundColor);
            threadsListBackgroundColorSelection = merge(customization.threadsListBackgroundColorSelection, threadsListBackgroundColorSelection);
            threadsListSeparatorColor = merge(customization.threadsListSeparatorColor, threadsListSeparatorColor);
            threadsListAgentNameTextColor = merge(customization.threadsListAgentNameTextColor, threadsListAgentNameTextColor);
            threadsListAgentNameTextSize = merge(customization.threadsListAgentNameTextSize, threadsListAgentNameTextSize);
            threadsListAgentNameFont = merge(customization.threadsListAgentNameFont, threadsListAgentNameFont);
            threadsListMessageTextColor = merge(customization.threadsListMessageTextColor, threadsListMessageTextColor);
            threadsListMessageTextSize = merge(customization.threadsListMessageTextSize, threadsListMessageTextSize);
            threadsListMessageFont = merge(customization.threadsListMessageFont, threadsListMessageFont);
            threadsListDateTextColor = merge(customization.threadsListDateTextColor, threadsListDateTextColor);
            threadsListDateTextSize = merge(customization.threadsListDateTextSize, threadsListDateTextSize);
            threadsListDateFont = merge(customization.threadsListDateFont, threadsListDateFont);
            threadsListCompanyMessageBackgroundColor = merge(customization.threadsListCompanyMessageBackgroundColor, threadsListCompanyMessageBackgroundColor);
            threadsListCompanyMessageTitleTextColor = merge(customization.threadsListCompanyMessageTitleTextColor, threadsListCompanyMessageTitleTextColor);
            threadsListCompanyMessageTitleTextSize = merge(customization.threadsListCompanyMessageTitleTextSize, threadsListCompanyMessageTitleTextSize);
            threadsListCompanyMessageTitleFont = merge(customization.threadsListCompanyMessageTitleFont, threadsListCompanyMessageTitleFont);
            threadsListCompanyMessageSubtitleTextColor = merge(customization.threadsListCompanyMessageSubtitleTextColor, threadsListCompanyMessageSubtitleTextColor);
            threadsListCompanyMessageSubtitleTextSize = merge(customization.threadsListCompanyMessageSubtitleTextSize, threadsListCompanyMessageSubtitleTextSize);
            threadsListCompanyMessageSubtitleFont = merge(customization.threadsListCompanyMessageSubtitleFont, threadsListCompanyMessageSubtitleFont);
            threadsListRefreshControlTintColors = merge(customization.threadsListRefreshControlTintColors, threadsListRefreshControlTintColors);
            lockedThreadImage = merge(customization.lockedThreadImage, lockedThreadImage);
            lockedThreadImageTintColor = merge(customization.lockedThreadImageTintColor, lockedThreadImageTintColor);
            createNewThreadImage = merge(customization.createNewThreadImage, createNewThreadImage);
            createNewThreadImageColor = merge(customization.createNewThreadImageColor, createNewThreadImageColor);
            createNewThreadBackgroundColor = merge(customization.createNewThreadBackgroundColor, createNewThreadBackgroundColor);

            webViewHeaderBackgroundColor = merge(customization.webViewHeaderBackgroundColor, webViewHeaderBackgroundColor);
            webViewBodyBackgroundColor = merge(customization.webViewBodyBackgroundColor, webViewBodyBackgroundColor);
            webViewTitleTextColor = merge(customization.webViewTitleTextColor, webViewTitleTextColor);
            webViewTitleTextSize = merge(customization.webViewTitleTextSize, webViewTitleTextSize);
            webViewTitleFont = merge(customization.webViewTitleFont, webViewTitleFont);
            webViewProgressBarColor = merge(customization.webViewProgressBarColor, webViewProgressBarColor);
            webViewCloseButtonIcon = merge(customization.webViewCloseButtonIcon, webViewCloseButtonIcon);
            webViewCloseButtonIconColor = merge(customization.webViewCloseButtonIconColor, webViewCloseButtonIconColor);
            webViewNextButtonIcon = merge(customization.webViewNextButtonIcon, webViewNextButtonIcon);
            webViewPreviousButtonIcon = merge(customization.webViewPreviousButtonIcon, webViewPreviousButtonIcon);
            webViewNextPreviousButtonIconEnabledColor = merge(customization.webViewNextPreviousButtonIconEnabledColor, webViewNextPreviousButtonIconEnabledColor);
            webViewNextPreviousButtonIconDisabledColor = merge(customization.webViewNextPreviousButtonIconDisabledColor, webViewNextPreviousButtonIconDisabledColor);
        }

        public boolean isDefaultUserMessageBubble() {
            return userMessageBubbleDrawable == NOT_SET;
        }

        public boolean isDefaultUserAttachmentBubble() {
            return userAttachmentBubbleDrawable == NOT_SET;
        }

        public boolean isDefaulAgentMessageBubble() {
            return agentMessageBubbleDrawable == NOT_SET;
        }

        public boolean isDefaultAgentAttachmentBubble() {
            return agentAttachmentBubbleDrawable == NOT_SET;
        }

        public boolean isDefaulSystemMessageBubble() {
            return systemMessageBubbleDrawable == NOT_SET;
        }

        public boolean isDefaultSystemAttachmentBubble() {
            return systemAttachmentBubbleDrawable == NOT_SET;
        }

        /**
         * Background color of the default agent bubble, also used behind agent images.
         */
        public int getDefaulAgentMessageBubbleBackgroundColor() {
            return agentMessageBackgroundColor;
        }

        public Drawable getUserMessageBubbleDrawable(Context context) {
            return bubble(context, userMessageBubbleDrawable, R.drawable.rc_user_message_bubble, userMessageBackgroundColor);
        }

        public Drawable getUserAttachmentBubbleDrawable(Context context) {
            return bubble(context, userAttachmentBubbleDrawable, R.drawable.rc_attachment_bubble, userMessageBackgroundColor);
        }

        public Drawable getAgentMessageBubbleDrawable(Context context) {
            return bubble(context, agentMessageBubbleDrawable, R.drawable.rc_agent_message_bubble, agentMessageBackgroundColor);
        }

        public Drawable getAgentAttachmentBubbleDrawable(Context context) {
            return bubble(context, agentAttachmentBubbleDrawable, R.drawable.rc_agent_message_bubble, agentMessageBackgroundColor);
        }

        public Drawable getSystemMessageBubbleDrawable(Context context) {
            return bubble(context, systemMessageBubbleDrawable, R.drawable.rc_agent_message_bubble, systemMessageBackgroundColor);
        }

        public Drawable getSystemAttachmentBubbleDrawable(Context context) {
            return bubble(context, systemAttachmentBubbleDrawable, R.drawable.rc_agent_message_bubble, systemMessageBackgroundColor);
        }

        /**
         * A new drawable for one view: the custom bubble if set, else a mutable copy of the SDK's
         * bubble shape, filled with color.
         */
        private static Drawable bubble(Context context, @DrawableRes int custom, @DrawableRes int defaultShape, int color) {
            if (custom != NOT_SET) {
                return ContextCompat.getDrawable(context, custom);
            }
            GradientDrawable shape = (GradientDrawable) ContextCompat.getDrawable(context, defaultShape).mutate();
            shape.setColor(color);
            return shape;
        }

        private static int color(Context context, @ColorRes int colorRes) {
            return ContextCompat.getColor(context, colorRes);
        }

        /**
         * A dimension resource in whole dp.
         */
        private static int dp(Resources resources, @DimenRes int dimenRes) {
            return Math.round(resources.getDimension(dimenRes) / resources.getDisplayMetrics().density);
        }

        private static int merge(int value, int current) {
            return value != NOT_SET ? value : current;
        }

        private static <T> T merge(T value, T current) {
            return value != null ? value : current;
        }
    }
}
