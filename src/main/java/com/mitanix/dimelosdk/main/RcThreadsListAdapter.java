/*
 * Adapts a list of conversation threads into RecyclerView rows, styling every view from a
 * Customization object on each bind. The row at position 0 can instead show a company message
 * banner when its thread carries a title or subtitle. Typefaces and spans are built lazily on the
 * first bind that needs them and kept in fields reused by later binds. update refills the held
 * list and redraws everything, setCompanyMessageViewHeight caps the banner height and rebinds row
 * 0, and clicks on thread rows go to the listener with their position.
 */
package com.mitanix.dimelosdk.main;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.mitanix.dimelosdk.Models.RcThread;
import com.mitanix.dimelosdk.R;
import com.mitanix.dimelosdk.utilities.DMXCustomTypefaceSpan;
import com.mitanix.dimelosdk.utilities.DMXEllipsizeTextView;
import com.mitanix.dimelosdk.utilities.DMXMaxHeightLinearLayout;
import com.mitanix.dimelosdk.utilities.DMXUtils;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/**
 * Rows are inflated from a single layout; the bind decides per row whether the thread part or the
 * banner part is visible.
 */
public class RcThreadsListAdapter extends RecyclerView.Adapter<RcThreadsListAdapter.ViewHolder> {

    /**
     * This is the same list object passed to the constructor, so update clears and refills the
     * caller's list.
     */
    private List<RcThread> threads;
    private Mitanix.RecyclerViewClickListener itemListener;
    private RcFragment.Customization customization;
    /**
     * Pixel cap for the banner height. It stays 0 until setCompanyMessageViewHeight is called, and
     * it is applied on every bind.
     */
    private int companyMessageViewHeight;
    /**
     * The cached typefaces and spans below start null and are created once, from the message
     * view's typeface at that moment, then reused for all later rows.
     */
    private Typeface companyMessageTitleDefaultFont;
    private Typeface italicFont;
    private DMXCustomTypefaceSpan customItalicFontSpan;
    private Typeface normalFont;
    private DMXCustomTypefaceSpan customNormalFontSpan;

    /**
     * Looks up every child view once per holder. The banner title and description views are
     * null-checked during bind, so a layout may omit them.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        private TextView messageTextView;
        private TextView userNameTextView;
        private TextView dateTextView;
        private TextView badgeTextView;
        private ImageView closeImageView;
        private View separatorView;
        private View rowRoot;
        private DMXEllipsizeTextView companyMessageTitleTextView;
        private DMXEllipsizeTextView companyMessageDescriptionTextView;
        private DMXMaxHeightLinearLayout companyMessageView;
        private View threadView;

        ViewHolder(View itemView) {
            super(itemView);
            messageTextView = itemView.findViewById(R.id.text);
            userNameTextView = itemView.findViewById(R.id.user_name);
            dateTextView = itemView.findViewById(R.id.date);
            badgeTextView = itemView.findViewById(R.id.badge);
            closeImageView = itemView.findViewById(R.id.close);
            separatorView = itemView.findViewById(R.id.separator);
            rowRoot = itemView.findViewById(R.id.row_root);
            companyMessageTitleTextView = itemView.findViewById(R.id.company_message_title);
            companyMessageDescriptionTextView = itemView.findViewById(R.id.company_message_subtitle);
            companyMessageView = itemView.findViewById(R.id.company_message_view);
            threadView = itemView.findViewById(R.id.thread_view);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Using the position as the view type gives each position its own type. A holder is
        // therefore only reused for the same position, so the banner holder at row 0 is never
        // rebound as a thread row elsewhere.
        return position;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.rc_row_thread_message, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Set before the branch below, so thread rows also carry the cap even though their banner
        // view is hidden.
        holder.companyMessageView.setMaxHeightPx(companyMessageViewHeight);
        RcThread currentThread = threads.get(position);
        // The banner is chosen only at position 0. A thread with a title at position 2 still
        // renders as a normal thread row.
        if ((currentThread.companyMessageTitle != null || currentThread.companyMessageSubtitle != null)
                && position == 0) {
            holder.threadView.setVisibility(View.GONE);
            holder.companyMessageView.setVisibility(View.VISIBLE);
            holder.rowRoot.setBackgroundColor(customization.threadsListCompanyMessageBackgroundColor);
            if (holder.companyMessageTitleTextView != null) {
                holder.companyMessageTitleTextView.setTextColor(customization.threadsListCompanyMessageTitleTextColor);
                if (customization.threadsListCompanyMessageTitleFont != null && holder.companyMessageTitleTextView.getTypeface() != customization.threadsListCompanyMessageTitleFont) {
                    holder.companyMessageTitleTextView.setTypeface(customization.threadsListCompanyMessageTitleFont);
                } else {
                    // Fallback title font is the bold variant of the message view's typeface. It
                    // is created on first use and then shared by later binds.
                    if (companyMessageTitleDefaultFont == null) {
                        companyMessageTitleDefaultFont = Typeface.create(holder.messageTextView.getTypeface(), Typeface.BOLD);
                    }
                    holder.companyMessageTitleTextView.setTypeface(companyMessageTitleDefaultFont);
                }
                holder.companyMessageTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, customization.threadsListCompanyMessageTitleTextSize);
                holder.companyMessageTitleTextView.setText(currentThread.companyMessageTitle);
            }
            if (holder.companyMessageDescriptionTextView != null) {
                // A null subtitle hides the description view; a subtitle shows it again.
                holder.companyMessageDescriptionTextView.setVisibility(currentThread.companyMessageSubtitle == null ? View.GONE : View.VISIBLE);
                holder.companyMessageDescriptionTextView.setTextColor(customization.threadsListCompanyMessageSubtitleTextColor);
                if (customization.threadsListCompanyMessageSubtitleFont != null && holder.userNameTextView.getTypeface() != customization.threadsListCompanyMessageSubtitleFont) {
                    holder.companyMessageDescriptionTextView.setTypeface(customization.threadsListCompanyMessageSubtitleFont);
                } else {
                    // The style is applied before the size call below, so the customised pixel
                    // size overrides whatever size the style sets.
                    TextViewCompat.setTextAppearance(holder.companyMessageDescriptionTextView, R.style.rc_medium_font);
                }
                holder.companyMessageDescriptionTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, customization.threadsListCompanyMessageSubtitleTextSize);
                holder.companyMessageDescriptionTextView.setText(currentThread.companyMessageSubtitle);
            }
        } else {
            holder.threadView.setVisibility(View.VISIBLE);
            holder.companyMessageView.setVisibility(View.GONE);

            holder.separatorView.setBackgroundColor(customization.threadsListSeparatorColor);
            holder.userNameTextView.setTextColor(customization.threadsListAgentNameTextColor);
            holder.messageTextView.setTextColor(customization.threadsListMessageTextColor);
            holder.dateTextView.setTextColor(customization.threadsListDateTextColor);
            holder.badgeTextView.setTextColor(customization.badgeTextColor);

            // The badge background must be a GradientDrawable, or this cast throws
            // ClassCastException.
            GradientDrawable badgeTextViewDrawable = (GradientDrawable) holder.badgeTextView.getBackground();
            badgeTextViewDrawable.setColor(customization.badgeBackgroundColor);
            holder.badgeTextView.setBackground(badgeTextViewDrawable);

            if (customization.badgeFont != null && holder.badgeTextView.getTypeface() != customization.badgeFont) {
                holder.badgeTextView.setTypeface(customization.badgeFont);
            }
            if (customization.threadsListAgentNameFont != null && holder.userNameTextView.getTypeface() != customization.threadsListAgentNameFont) {
                holder.userNameTextView.setTypeface(customization.threadsListAgentNameFont);
            }
            if (customization.threadsListMessageFont != null && holder.messageTextView.getTypeface() != customization.threadsListMessageFont) {
                holder.messageTextView.setTypeface(customization.threadsListMessageFont);
            }
            if (customization.threadsListDateFont != null && holder.dateTextView.getTypeface() != customization.threadsListDateFont) {
                holder.dateTextView.setTypeface(customization.threadsListDateFont);
            }

            holder.badgeTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, customization.badgeTextSize);
            holder.userNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, customization.threadsListAgentNameTextSize);
            holder.messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, customization.threadsListMessageTextSize);
            holder.dateTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, customization.threadsListDateTextSize);

            // Null or empty text clears the view, so a recycled row does not keep its previous
            // message.
            if (currentThread.text != null && !currentThread.text.isEmpty()) {
                // Messages sent by the user get a localized prefix in italic, with the text after
                // it in normal weight.
                if (currentThread.sender != null && currentThread.sender.equals("user")) {
                    if (italicFont == null) {
                        italicFont = Typeface.create(holder.messageTextView.getTypeface(), Typeface.ITALIC);
                    }
                    if (normalFont == null) {
                        normalFont = Typeface.create(holder.messageTextView.getTypeface(), Typeface.NORMAL);
                    }
                    if (customItalicFontSpan == null) {
                        customItalicFontSpan = new DMXCustomTypefaceSpan(italicFont);
                    }
                    if (customNormalFontSpan == null) {
                        customNormalFontSpan = new DMXCustomTypefaceSpan(normalFont);
                    }
                    String firstPart = holder.messageTextView.getContext().getResources().getString(R.string.rc_you);
                    String secondPart = " " + currentThread.text;
                    // Worked example: if the prefix is n characters long and the text is 5, the
                    // italic span covers [0, n) and the normal span covers [n, n + 6). The 6
                    // counts the leading space plus the 5 characters.
                    Spannable span = new SpannableString(firstPart + secondPart);
                    span.setSpan(customItalicFontSpan, 0, firstPart.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    span.setSpan(customNormalFontSpan, firstPart.length(), firstPart.length() + secondPart.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.messageTextView.setText(span);
                } else {
                    holder.messageTextView.setText(currentThread.text);
                    // Bold marks unread threads. A null custom font still works here, because
                    // TextView then falls back to the default typeface in the requested style.
                    holder.messageTextView.setTypeface(customization.threadsListMessageFont, currentThread.unreadCount > 0 ? Typeface.BOLD : Typeface.NORMAL);
                }
            } else {
                holder.messageTextView.setText("");
            }
            // A literal "null" string is treated like a missing name and shows the
            // waiting-for-agent text.
            if (currentThread.userName == null || currentThread.userName.isEmpty() || currentThread.userName.equals("null")) {
                holder.userNameTextView.setText(holder.itemView.getContext().getString(R.string.rc_waiting_for_agent));
            } else {
                holder.userNameTextView.setText(currentThread.userName);
            }

            // Set after the text in every case, so the agent name is bold whenever unreadCount is
            // above zero.
            holder.userNameTextView.setTypeface(customization.threadsListAgentNameFont, currentThread.unreadCount > 0 ? Typeface.BOLD : Typeface.NORMAL);

            if (currentThread.date != null) {
                String dateString = "";
                // The stored date is in seconds. The 1000L factor turns it into milliseconds in
                // long arithmetic, for example 86,400 s becomes 86,400,000 ms.
                long currentDateTime = currentThread.date * 1000L;
                // Today's threads show only a short time. Older ones show month and day if they
                // fall in the current year, and otherwise month and year. Both date strings are
                // built, and only one is used.
                if (DateUtils.isToday(currentDateTime)) {
                    dateString = DateFormat.getTimeInstance(DateFormat.SHORT).format(currentDateTime);
                } else {
                    String monthDayDate = DateUtils.formatDateTime(holder.dateTextView.getContext(), currentDateTime, DateUtils.FORMAT_NO_YEAR);
                    String yearMonthDate = DateUtils.formatDateTime(holder.dateTextView.getContext(), currentDateTime, DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_YEAR);
                    dateString = DMXUtils.isSameYear(new Date(currentDateTime)) ? monthDayDate : yearMonthDate;
                }
                holder.dateTextView.setText(dateString);
            } else {
                holder.dateTextView.setText("");
            }

            // Counts above 99 collapse to "99+": 150 shows "99+" and 7 shows "7". A count of 0
            // hides the badge entirely.
            holder.badgeTextView.setText(currentThread.unreadCount > 99 ? "99+" : String.valueOf(currentThread.unreadCount));
            holder.badgeTextView.setVisibility(currentThread.unreadCount == 0 ? View.GONE : View.VISIBLE);
            DMXUtils.resizeBadgeViewSize(holder.badgeTextView, currentThread.unreadCount);

            // If lockedThreadImage does not resolve to a resource, the bundled closed-thread
            // drawable is used instead.
            try {
                holder.closeImageView.setImageDrawable(AppCompatResources.getDrawable(holder.itemView.getContext(), customization.lockedThreadImage));
            } catch (Resources.NotFoundException e) {
                holder.closeImageView.setImageResource(R.drawable.rc_thread_closed);
            }

            Drawable closeImageViewDrawable = holder.closeImageView.getDrawable();
            // mutate() runs before the tint is applied. That keeps the color filter on this
            // drawable instead of on state shared with other drawables loaded from the same
            // resource.
            closeImageViewDrawable.mutate();
            closeImageViewDrawable.setColorFilter(customization.lockedThreadImageTintColor, PorterDuff.Mode.SRC_IN);

            // The row is transparent normally and uses the selection color in the states handled
            // by the state-list drawable.
            holder.rowRoot.setBackground(DMXUtils.getStateListDrawable(Color.TRANSPARENT, customization.threadsListBackgroundColorSelection));

            // The lock icon shows only for closed threads with no unread messages. An unread count
            // takes precedence over the closed flag.
            holder.closeImageView.setVisibility((currentThread.unreadCount <= 0 && currentThread.closed) ? View.VISIBLE : View.GONE);

            // Only thread rows get a click listener, so the banner row does not report clicks.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position captured at bind time is reported. Because each position has
                    // its own view type, that position matches the row this holder shows.
                    itemListener.recyclerViewListClicked(position, true);
                }
            });
        }
    }


    @Override
    public int getItemCount() {
        return threads.size();
    }

    public long getItemId(int position) {
        // IDs equal positions, so they follow a row's place in the list and not a particular
        // thread.
        return position;
    }

    /**
     * The list reference is stored without copying; later update calls change it in place.
     */
    public RcThreadsListAdapter(List<RcThread> threads, Mitanix.RecyclerViewClickListener itemListener, RcFragment.Customization customization) {
        this.threads = threads;
        this.itemListener = itemListener;
        this.customization = customization;
    }

    /**
     * data must be a different list object from the one held, because the held list is cleared
     * before data is copied into it.
     */
    public void update(List<RcThread> data) {
        threads.clear();
        threads.addAll(data);
        // The whole list is redrawn, since no per-item change information is computed.
        notifyDataSetChanged();
    }

    void setCompanyMessageViewHeight(int companyMessageViewHeight) {
        this.companyMessageViewHeight = companyMessageViewHeight;
        // Only position 0 is rebound, because the banner that uses this height can appear only in
        // that row.
        notifyItemRangeChanged(0, 1);
    }
}
