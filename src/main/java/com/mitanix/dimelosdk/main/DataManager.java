/*
 * Sits between the app's message screens and the network layer. It builds Message objects, puts
 * them in the Pages cache, sends or fetches them through MitanixConnection, and forwards each
 * connection callback to one of the view callback interfaces declared below. The constructor
 * builds one DataCacheManager and hands it to Pages, UserDatas and SourceInfo, and the invalidate
 * methods reset those caches together. Two fields carry state between calls: refreshMessages
 * updates lastRefreshMessageDate and mHasFetchedMessages. requestNewestMessages and both resend
 * paths read that date so they ask only for messages after it.
 */
package com.mitanix.dimelosdk.main;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mitanix.dimelosdk.Models.Attachment;
import com.mitanix.dimelosdk.Models.Location;
import com.mitanix.dimelosdk.Models.Message;
import com.mitanix.dimelosdk.Models.Pages;
import com.mitanix.dimelosdk.Models.RCStructuredMessage;
import com.mitanix.dimelosdk.Models.RcThread;
import com.mitanix.dimelosdk.Models.SourceInfo;
import com.mitanix.dimelosdk.Models.UserDatas;
import com.mitanix.dimelosdk.helpers.AttachmentData;
import com.mitanix.dimelosdk.helpers.Image.ImageData;
import com.mitanix.dimelosdk.main.MitanixConnection.MitanixError;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connects the cached models (pages, user data, source info) to MitanixConnection and reports
 * request progress to the view through the callback interfaces below.
 */
public class DataManager
{
    /**
     * Message and thread cache. Every add, update and read-mark in this class goes through it, and
     * it receives this manager in its constructor.
     */
    final private Pages mPages;
    final private UserDatas mUserDatas;
    final private SourceInfo mSourceInfo;
    /**
     * Taken from the configuration rather than built here, so sourceIsActive and the registration
     * state are read and written on that shared object.
     */
    final private MitanixConnection mConnection;
    final private DataCacheManager mDataCacheManager;
    /**
     * Date of the newest message taken from a fetch, used as the sinceDate for incremental
     * fetches. 0 means no date is stored yet, and every invalidate method resets it to 0.
     */
    private long lastRefreshMessageDate;
    /**
     * Becomes true after any successful refreshMessages response, even one that returns no
     * messages, and goes back to false in every invalidate method.
     */
    private Boolean mHasFetchedMessages = false;

    /**
     * onStartWaiting and onPreExecute are relayed from the connection callback of the same name
     * before the result, then onSuccess or onError carries the outcome.
     */
    public interface ViewUpdaterCallback<T>
    {
        void onStartWaiting();

        void onPreExecute();

        void onSuccess(T data);

        void onError(MitanixError error);
    }

    /**
     * onSuccess gets the messages returned by Pages.update, plus the since and until dates the
     * request was made with, not dates read from the response.
     */
    public interface MessageViewUpdaterCallback
    {

        void onStartWaiting();

        void onPreExecute();

        void onSuccess(List<Message> data, long currentSinceDate, long currentUntilDate, boolean moreMessages, boolean isClosed);

        void onError(MitanixError error);
    }

    /**
     * takenFromCache is true when the image came from a locally stored thumbnail or when the
     * connection reports it as cached.
     */
    public interface AttachmentViewUpdaterCallback
    {
        void onTaskStartWaiting();

        void onPreExecute();

        void onSuccess(ImageData imageData, boolean takenFromCache);

        void onError(MitanixError error);
    }

    public interface ThreadViewUpdaterCallback
    {
        void onStartWaiting();

        void onPreExecute();

        void onSuccess(List<RcThread> data);

        void onError(MitanixError error);
    }

    /**
     * onError also gets the message that failed, which by then has isErrored set and has been
     * added to the cache again.
     */
    public interface AddMessageViewUpdaterCallback<T>
    {
        void onTaskStartWaiting();

        void onPreExecute();

        void onSuccess(T data);

        void onError(Message errorMessage, MitanixError error);
    }

    /**
     * Package-private. Pages, UserDatas and SourceInfo all share the one cache manager built from
     * the context, so a cache reset affects all three.
     */
    DataManager(final Context context, Mitanix.MitanixInternal configuration)
    {
        mConnection = configuration.connection;
        mDataCacheManager = new DataCacheManager(context);
        mPages = new Pages(this, mDataCacheManager);
        mUserDatas = new UserDatas(mDataCacheManager);
        mSourceInfo = new SourceInfo(mDataCacheManager);
    }

    /**
     * Full reset. Unlike the two invalidate variants at the end, this one also calls
     * udpatePrefFile and clears SourceInfo.
     */
    public void invalidateCacheFile()
    {
        mDataCacheManager.udpatePrefFile();
        mConnection.invalidateData();
        mPages.invalidateData();
        mUserDatas.invalidateData();
        mSourceInfo.invalidateData();
        mHasFetchedMessages = false;
        lastRefreshMessageDate = 0;
    }

    /**
     * Resends waiting messages one at a time. Each successful send triggers a refresh and then
     * another call to this method, so the chain runs until one of the guards below stops it.
     */
    void takeCareOfMessagesWaitingForSync(final String currentThreadUuid)
    {
        // Stops when a send reply marked the source inactive (see sendMessage), when no message is
        // waiting, or when the device is offline after a fresh connectivity check.
        if (!mConnection.sourceIsActive) return;
        List<Message> unsyncMessages = mPages.getUnsyncMessages();
        if (unsyncMessages.isEmpty()) return;
        // Connectivity is refreshed just before it is read, so the check does not depend on an
        // earlier, possibly stale, result.
        mConnection.refreshIsDeviceConnected();
        if (!mConnection.isDeviceConnected()) return;

        // Only the first waiting message is sent in this pass. The others go out through the
        // recursive calls in the callbacks below.
        final Message unsyncMessage = unsyncMessages.get(0);

        sendMessage(unsyncMessage, new AddMessageViewUpdaterCallback<Void>()
        {

            @Override
            public void onTaskStartWaiting()
            {
            }

            @Override
            public void onPreExecute()
            {
            }

            @Override
            public void onSuccess(Void data)
            {
                // Asks for up to 10 messages after lastRefreshMessageDate for the thread. The next
                // pass starts whether the refresh succeeds or fails, so a failed refresh does not
                // block the remaining messages.
                refreshMessages(10, lastRefreshMessageDate, 0, currentThreadUuid, new MessageViewUpdaterCallback()
                {

                    @Override
                    public void onStartWaiting()
                    {

                    }

                    @Override
                    public void onPreExecute()
                    {

                    }

                    @Override
                    public void onSuccess(List<Message> data, long currentSinceDate, long currentUntilDate, boolean moreMessages, boolean isThreadClosed)
                    {
                        takeCareOfMessagesWaitingForSync(currentThreadUuid);
                    }

                    @Override
                    public void onError(MitanixError error)
                    {
                        takeCareOfMessagesWaitingForSync(currentThreadUuid);
                    }

                });
            }

            @Override
            public void onError(Message errorMessage, MitanixError error)
            {
                // A body-processing error ends the chain. Any other send error starts another
                // pass, which can then stop only through the guards at the top of the method.
                if (error.statusCode != MitanixError.BODY_PROCESSING_ERROR)
                {
                    takeCareOfMessagesWaitingForSync(currentThreadUuid);
                }
            }
        });
    }

    public String getDeviceToken()
    {
        // Read from the cache manager on every call; it is not held in a field here.
        return mDataCacheManager.loadDeviceToken();
    }

    public UserDatas getUserDatas()
    {
        return mUserDatas;
    }

    public SourceInfo getSourceInfo()
    {
        return mSourceInfo;
    }

    public ArrayList<Message> getMessagesList()
    {
        return mPages.getMessages();
    }

    public ArrayList<RcThread> getThreadsList()
    {
        return mPages.getThreads();
    }

    /**
     * Searches the list it is given, not the cache, and returns the first thread whose uuid equals
     * the argument, or null when none does. equals is called on each thread's uuid, so every entry
     * needs a non-null uuid, while a null argument simply matches nothing.
     */
    public RcThread getThreadByUuid(String uuid, List<RcThread> arrayList)
    {
        for (ListIterator<RcThread> iter = arrayList.listIterator(); iter.hasNext(); )
        {
            final RcThread currentThread = iter.next();
            if (currentThread.uuid.equals(uuid))
            {
                return currentThread;
            }
        }
        return null;
    }

    /**
     * Returns the whole Pages cache, which the add and send paths use. getMessagesList gives only
     * the message list.
     */
    public Pages getMessages()
    {
        return mPages;
    }

    public void forceSaveData()
    {
        // Passes true to Pages.saveToPref; what that flag changes is decided inside Pages.
        getMessages().saveToPref(true);
    }

    public Boolean hasFetchedMessages()
    {
        return mHasFetchedMessages;
    }

    /****
     * Messages management
     */

    public String addMessage(Location location, String currentThreadUuid, @NonNull AddMessageViewUpdaterCallback<Void> viewUpdater)
    {
        // Location message: goes through the nine-argument overload with no text, no reply links
        // and no attachment, and is not a video call request. Returns the new message's uuid.
        Message m = addMessage(null, null, null, null, null, location, currentThreadUuid, viewUpdater, false);
        return m.uuid;
    }

    /**
     * The only public overload that can set the intro-text flag. It goes through the
     * seven-argument variant, which sets no reply links and has no video-call handling.
     */
    public String addMessage(String currentMessageTextToSend, boolean isWelcomeMessage, String currentThreadUuid, @NonNull AddMessageViewUpdaterCallback<Void> viewUpdater)
    {
        Message m = addMessage(currentMessageTextToSend, null, null, null, currentThreadUuid, isWelcomeMessage, viewUpdater);
        return m.uuid;
    }

    private Message addMessage(@Nullable String currentMessageTextToSend, @Nullable AttachmentData pictureAttachmentToSend, @Nullable String pictureAttachmentPath, @Nullable Location location,  String currentThreadUuid, boolean isIntroTextMessage, @NonNull AddMessageViewUpdaterCallback<Void> viewUpdater)
    {
        // The message is put in the cache before any network result arrives. If the send fails,
        // sendMessage adds this same object again with isErrored set.
        Message m = new Message(currentThreadUuid, isIntroTextMessage, currentMessageTextToSend, pictureAttachmentToSend, pictureAttachmentPath,location);
        getMessages().add(m);
        sendMessage(m, viewUpdater);
        return m;
    }

    /**
     * Picture message whose return value is the uuid of the new message's first attachment, not
     * the message uuid. This depends on the Message constructor having made an attachment from
     * pictureAttachmentToSend.
     */
    public String addMessage(AttachmentData pictureAttachmentToSend, String pictureAttachmentPath, String currentThreadUuid, @NonNull AddMessageViewUpdaterCallback<Void> viewUpdater)
    {
        Message m = addMessage(null, null, null, pictureAttachmentToSend, pictureAttachmentPath, null, currentThreadUuid, viewUpdater, false);
        return m.attachments.getList().get(0).uuid;
    }

    /**
     * Text message that can carry reply links and can be turned into a video call request. Returns
     * the new message's uuid.
     */
    public String addMessage(String currentMessageTextToSend, String directReplyUuid, String inReplyToUuid, String uuidForThread, @NonNull AddMessageViewUpdaterCallback<Void> viewUpdater, boolean isVideoCallRequestMessage)
    {
        Message m = addMessage(currentMessageTextToSend, directReplyUuid,  inReplyToUuid, null, null, null, uuidForThread, viewUpdater, isVideoCallRequestMessage);
        return m.uuid;
    }

    private Message addMessage(@Nullable String currentMessageTextToSend, String directReplyUuid, String inReplyToUuid, @Nullable AttachmentData pictureAttachmentToSend, @Nullable String pictureAttachmentPath, @Nullable Location location, String currentThreadUuid, @NonNull AddMessageViewUpdaterCallback<Void> viewUpdater, boolean isVideoCallRequestMessage)
    {
        Message m = new Message(currentThreadUuid, false, currentMessageTextToSend, pictureAttachmentToSend, pictureAttachmentPath,location);
        // For a video call request, a fixed JSON payload is parsed into the message's structured
        // message. If parsing throws, the stack trace is printed and the message is sent without a
        // structured message.
        if (isVideoCallRequestMessage)
        {
            JSONObject jsonObject = null;
            try
            {
                jsonObject = new JSONObject("{\"type\":\"video_call_select\",\"center_items\":false,\"disable_text_input\":false,\"items\":[{\"action\":\"start_video_call\",\"title\":\"embedded_video.customer_content.replies.accept\"},{\"action\":\"reject_video_call\",\"title\":\"embedded_video.customer_content.replies.reject\"}]}}");
                m.structuredMessage = new RCStructuredMessage(jsonObject, null);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        // Reply links are set before the message is cached and sent, so the cache and the request
        // both carry them.
        m.directReplyUuid = directReplyUuid;
        m.inReplyToUuid = inReplyToUuid;
        getMessages().add(m);
        sendMessage(m, viewUpdater);
        return m;
    }

    /**
     * Send path shared by every addMessage overload and both resend helpers. It relays the waiting
     * and pre-execute events unchanged and turns the server reply into onSuccess or onError.
     */
    void sendMessage(@NonNull final Message message, @NonNull final AddMessageViewUpdaterCallback<Void> viewUpdater)
    {
        mConnection.sendMessages(message, new MitanixConnection.ConnectionCallback<JSONObject>()
        {
            @Override
            public void onTaskStartWaiting()
            {
                viewUpdater.onTaskStartWaiting();
            }

            @Override
            public void onPreExecute()
            {
                viewUpdater.onPreExecute();
            }

            @Override
            public void onPostExecute(JSONObject result)
            {
                // A reply with "active" set to false marks the source inactive, which halts
                // takeCareOfMessagesWaitingForSync, and flags this message as errored. A missing
                // key counts as active. The view still receives onSuccess in this case.
                if (!result.optBoolean("active", true))
                {
                    mConnection.sourceIsActive = false;
                    message.isErrored = true;
                    getMessages().add(message);
                }
                // The unread count is refreshed from every successful reply, including the
                // inactive one, before the view is told.
                getUserDatas().updateNumberMessageUnread(result, Mitanix.getInstance().getUnreadCountChangeCallback());
                viewUpdater.onSuccess(null);
            }

            @Override
            public void onPostExecuteError(MitanixConnection.MitanixError error)
            {
                // The errored flag is set before the message is added back and passed to the view,
                // so both see the errored state.
                message.isErrored = true;
                getMessages().add(message);
                viewUpdater.onError(message, error);
            }
        });
    }


    /**
     * When the app is not registered yet, registration runs first and the send happens only from
     * its success callback. If registration fails, the message is not sent and viewUpdater
     * receives no callback. In any other registration state the message is sent at once.
     */
    void sendMessageAfterRegistrationIfNeeded(@NonNull final Message message, @NonNull final AddMessageViewUpdaterCallback<Void> viewUpdater)
    {
        if (mConnection.getRegisterState() == MitanixConnection.NOT_REGISTERED)
        {
            mConnection.registerApp(new MitanixConnection.ConnectionCallback<JSONObject>()
            {
                @Override
                public void onTaskStartWaiting()
                {
                }

                @Override
                public void onPreExecute()
                {
                }

                @Override
                public void onPostExecute(JSONObject result)
                {
                    sendMessage(message, viewUpdater);
                }

                @Override
                public void onPostExecuteError(MitanixConnection.MitanixError error)
                {
                }
            });
            return;
        }
        sendMessage(message, viewUpdater);
    }

    /**
     * Relays only the result and the error. The waiting and pre-execute events are not passed to
     * viewUpdater.
     */
    void getStaticMaps(String url, @NonNull final MitanixConnection.ImageDownloadCallback<ImageData> viewUpdater)
    {
        mConnection.getStaticMaps(url, new MitanixConnection.ImageDownloadCallback<ImageData>()
        {
            @Override
            public void onStartWaiting()
            {

            }

            @Override
            public void onPreExecute()
            {

            }

            @Override
            public void onPostExecute(ImageData result, boolean takenFromCache)
            {
                viewUpdater.onPostExecute(result, takenFromCache);
            }

            @Override
            public void onPostExecuteError(MitanixError error)
            {
                viewUpdater.onPostExecuteError(error);
            }
        });
    }

    /**
     * Passes 0 for both dates, the same values used as the fallback by requestNewestMessages and
     * requestOldestMessages when the cache is empty.
     */
    public void requestMessages(int numberOfMessages, String currentThreadUuid, @NonNull MessageViewUpdaterCallback viewUpdater)
    {
        refreshMessages(numberOfMessages, 0, 0, currentThreadUuid, viewUpdater);
    }

    /**
     * With an empty cache there is no reference point, so it falls back to requestMessages.
     * Otherwise it asks for messages after lastRefreshMessageDate.
     */
    public void requestNewestMessages(int count, String currentThreadUuid, @NonNull MessageViewUpdaterCallback viewUpdater)
    {
        if (mPages.isEmpty())
        {
            requestMessages(count, currentThreadUuid, viewUpdater);
            return;
        }
        refreshMessages(count, lastRefreshMessageDate, 0, currentThreadUuid, viewUpdater);
    }

    /**
     * Builds an RcThread from each entry of the "threads" array and hands the whole list to the
     * view. Nothing is stored in Pages.
     */
    public void loadThreads(@NonNull final ThreadViewUpdaterCallback viewUpdater)
    {
        mConnection.loadThreads(new MitanixConnection.ConnectionCallback<JSONObject>()
        {
            @Override
            public void onTaskStartWaiting()
            {
                viewUpdater.onStartWaiting();
            }

            @Override
            public void onPreExecute()
            {
                viewUpdater.onPreExecute();
            }

            @Override
            public void onPostExecute(JSONObject result)
            {
                try
                {
                    ArrayList<RcThread> newThreads = new ArrayList<>();
                    // If "threads" is missing or any entry fails to parse, the view gets onError.
                    for( int i= 0;   i < result.getJSONArray("threads").length(); i++)
                    {
                        RcThread newThread = new RcThread(result.getJSONArray("threads").getJSONObject(i));
                        newThreads.add(newThread);
                    }
                    viewUpdater.onSuccess(newThreads);
                }
                catch (JSONException e)
                {
                    // Parse failures are reported as BODY_PROCESSING_ERROR, the same code that
                    // ends the resend chain in takeCareOfMessagesWaitingForSync.
                    viewUpdater.onError(MitanixError.create(MitanixError.BODY_PROCESSING_ERROR, e.getLocalizedMessage()));
                }
            }

            @Override
            public void onPostExecuteError(MitanixError error)
            {
                viewUpdater.onError(error);
            }
        });
    }

    /**
     * Pages backwards by passing the first cached message's date as untilDate. With an empty cache
     * there is no first message to read a date from, so it falls back to requestMessages.
     */
    public void requestOldestMessages(int count, String currentThreadUuid, @NonNull MessageViewUpdaterCallback viewUpdater)
    {
        if (mPages.isEmpty())
        {
            requestMessages(count, currentThreadUuid, viewUpdater);
            return;
        }
        refreshMessages(count, 0, mPages.getFirstMessage().date, currentThreadUuid, viewUpdater);
    }

    /**
     * Fetch used by every request method and by both resend paths. It updates the unread count,
     * merges the response into Pages, reads the paging flags, moves lastRefreshMessageDate forward
     * and then reports to the view.
     */
    public void refreshMessages(int count, final long sinceDate, long untilDate, final String currentThreadUuid, @NonNull final MessageViewUpdaterCallback viewUpdater)
    {
        mConnection.getMessages(count, sinceDate, untilDate, currentThreadUuid, new MitanixConnection.ConnectionCallback<JSONObject>()
        {
            @Override
            public void onTaskStartWaiting()
            {
                viewUpdater.onStartWaiting();
            }

            @Override
            public void onPreExecute()
            {
                viewUpdater.onPreExecute();
            }

            @Override
            public void onPostExecute(JSONObject result)
            {
                // The unread count and the cache are updated before the flags are read, so the new
                // messages are already cached even if reading a flag throws.
                getUserDatas().updateNumberMessageUnread(result, Mitanix.getInstance().getUnreadCountChangeCallback());
                List<Message> newMessages = mPages.update(result);
                boolean moreMessages = false;
                boolean isThreadClosed = false;
                try
                {
                    class JSONField
                    {
                        static final String MORE_MESSAGES = "moreMessages";
                        static final String THREAD_CLOSED = "threadClosed";
                    }
                    // has() guards getBoolean, so a missing key gives false. A value that is not a
                    // boolean throws, is caught, and leaves moreMessages false.
                    moreMessages = result.has(JSONField.MORE_MESSAGES) && result.getBoolean(JSONField.MORE_MESSAGES);
                    // threadClosed is read only when threads are enabled and a thread uuid was
                    // given, and optBoolean gives false for a missing key. sendUnsyncedMessage
                    // passes a null uuid, so its refresh always reports false.
                    if (Mitanix.getInstance().isThreadsEnabled() && null != currentThreadUuid)
                    {
                        isThreadClosed = result.optBoolean(JSONField.THREAD_CLOSED);
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                // A null or empty result leaves lastRefreshMessageDate as it was.
                if (null != newMessages && newMessages.size() > 0)
                {
                    // Stores the date of the last element of newMessages. It is overwritten only
                    // when no date is stored yet (0) or the server reports no more messages, and
                    // never with an older date, so paging back keeps it.
                    // Example: with a stored 1000, a page ending at 2000 with moreMessages true
                    // keeps 1000; the same page with moreMessages false stores 2000.
                    if (lastRefreshMessageDate == 0 || !moreMessages)
                    {
                        lastRefreshMessageDate = Math.max(lastRefreshMessageDate, newMessages.get(newMessages.size() - 1).date);
                    }
                }
                // Set on every successful response, whether or not any messages came back.
                mHasFetchedMessages = true;
                viewUpdater.onSuccess(newMessages, sinceDate, untilDate, moreMessages, isThreadClosed);
            }

            @Override
            public void onPostExecuteError(MitanixError error)
            {
                viewUpdater.onError(error);
            }
        });
    }

    /**
     * Uses a locally stored thumbnail when a context is given and one exists, and otherwise
     * downloads the preview. Without a context the local thumbnail cannot be read, so the preview
     * is always downloaded.
     */
    public void getAttachmentPreview(final Message message, final Attachment attachment, @Nullable Context context, @NonNull final AttachmentViewUpdaterCallback attachmentViewUpdaterCallback)
    {
        if (context != null)
        {
            Bitmap localBitmap = attachment.getLocalThumbnailBitmap(context);
            if (localBitmap != null)
            {
                // Refresh the local thumbnail from the server once the message is synced
                if (message.syncedWithServer && ! attachment.syncedWithServer)
                {
                    // Background refresh with no view callbacks. Its result only replaces the
                    // stored thumbnail and sets syncedWithServer, so later calls skip this
                    // download.
                    mConnection.getAttachmentPreview(attachment, new MitanixConnection.ImageDownloadCallback<ImageData>()
                    {
                        @Override
                        public void onStartWaiting()
                        {

                        }

                        @Override
                        public void onPreExecute()
                        {

                        }

                        @Override
                        public void onPostExecute(ImageData result, boolean takenFromCache)
                        {
                            attachment.setLocalThumnailBitmap(result.bitmap);
                            attachment.syncedWithServer = true;
                        }

                        @Override
                        public void onPostExecuteError(MitanixError error)
                        {

                        }
                    });
                }
                // The local bitmap is returned at once with takenFromCache true, without waiting
                // for the background download above.
                attachmentViewUpdaterCallback.onSuccess(new ImageData(localBitmap, null), true);
                return;
            }
        }
        // With no local thumbnail, the downloaded bitmap is stored as the local thumbnail and the
        // view gets takenFromCache false, whatever the connection reported.
        mConnection.getAttachmentPreview(attachment, new MitanixConnection.ImageDownloadCallback<ImageData>()
        {
            @Override
            public void onStartWaiting()
            {
                attachmentViewUpdaterCallback.onTaskStartWaiting();

            }

            @Override
            public void onPreExecute()
            {
                attachmentViewUpdaterCallback.onPreExecute();
            }

            @Override
            public void onPostExecute(ImageData result, boolean takenFromCache)
            {
                attachment.setLocalThumnailBitmap(result.bitmap);
                attachmentViewUpdaterCallback.onSuccess(result, false);
            }

            @Override
            public void onPostExecuteError(MitanixError error)
            {
                attachmentViewUpdaterCallback.onError(error);
            }
        });
    }

    /**
     * Fetches the full image by URL and relays all four events, passing takenFromCache through as
     * the connection gives it. Nothing is stored on an attachment.
     */
    public void getAttachmentData(String currentAttachmentUrlForFullScreen, @NonNull final AttachmentViewUpdaterCallback attachmentViewUpdaterCallback)
    {
        mConnection.getAttachmentData(currentAttachmentUrlForFullScreen, new MitanixConnection.ImageDownloadCallback<ImageData>()
        {
            @Override
            public void onStartWaiting()
            {
                attachmentViewUpdaterCallback.onTaskStartWaiting();

            }

            @Override
            public void onPreExecute()
            {
                attachmentViewUpdaterCallback.onPreExecute();
            }

            @Override
            public void onPostExecute(ImageData result, boolean takenFromCache)
            {
                attachmentViewUpdaterCallback.onSuccess(result, takenFromCache);
            }

            @Override
            public void onPostExecuteError(MitanixError error)
            {
                attachmentViewUpdaterCallback.onError(error);
            }
        });
    }

    private boolean isRequestingStatus = false;

    /**
     * The view receives the count held in UserDatas after it has been updated from the response,
     * not a value read straight from the JSON.
     */
    public void requestStatus(@NonNull final ViewUpdaterCallback<Integer> viewUpdater)
    {
        mConnection.getStatus(new MitanixConnection.ConnectionCallback<JSONObject>()
        {

            @Override
            public void onTaskStartWaiting()
            {
                viewUpdater.onStartWaiting();
            }

            @Override
            public void onPreExecute()
            {
                viewUpdater.onPreExecute();
            }

            @Override
            public void onPostExecute(JSONObject result)
            {
                getUserDatas().updateNumberMessageUnread(result,  Mitanix.getInstance().getUnreadCountChangeCallback());
                viewUpdater.onSuccess(mUserDatas.getNumberMessageUnread());
            }

            @Override
            public void onPostExecuteError(MitanixError error)
            {
                viewUpdater.onError(error);
            }
        });
    }

    /**
     * onSuccess(false) means nothing was unread for the thread and no request was made.
     * onSuccess(true) follows a server reply.
     */
    public void markMessagesAsRead(String currentThreadUuid, @NonNull final ViewUpdaterCallback<Boolean> viewUpdater)
    {
        final ArrayList<Message> unreadMessages = mPages.getUnreadMessages(currentThreadUuid);
        if (unreadMessages.isEmpty())
        {
            viewUpdater.onSuccess(false);
            return;
        }
        mConnection.markReadMessages(unreadMessages, new MitanixConnection.ConnectionCallback<JSONObject>()
        {
            @Override
            public void onTaskStartWaiting()
            {
                viewUpdater.onStartWaiting();
            }

            @Override
            public void onPreExecute()
            {
                viewUpdater.onPreExecute();
            }

            @Override
            public void onPostExecute(JSONObject result)
            {
                // Messages are marked read locally only after the server replies, so a failed
                // request leaves them unread in the cache.
                mPages.markAsRead(unreadMessages);
                getUserDatas().updateNumberMessageUnread(result,  Mitanix.getInstance().getUnreadCountChangeCallback());
                viewUpdater.onSuccess(true);
            }

            @Override
            public void onPostExecuteError(MitanixError error)
            {
                viewUpdater.onError(error);
            }
        });
    }

    /**
     * Same flow as the callback variant above, without reporting anything. Errors are dropped, and
     * the messages stay unread locally.
     */
    public void markMessagesAsRead(String currentThreadUuid)
    {
        final ArrayList<Message> unreadMessages = mPages.getUnreadMessages(currentThreadUuid);
        if (unreadMessages.isEmpty())
        {
            return;
        }
        mConnection.markReadMessages(unreadMessages, new MitanixConnection.ConnectionCallback<JSONObject>()
        {
            @Override
            public void onTaskStartWaiting()
            {
            }

            @Override
            public void onPreExecute()
            {
            }

            @Override
            public void onPostExecute(JSONObject result)
            {
                mPages.markAsRead(unreadMessages);
                getUserDatas().updateNumberMessageUnread(result,  Mitanix.getInstance().getUnreadCountChangeCallback());
            }

            @Override
            public void onPostExecuteError(MitanixError error)
            {
            }
        });
    }

    /**
     * Resends one message, registering first if needed, and after a successful send fetches up to
     * 10 messages after lastRefreshMessageDate with a null thread uuid. Neither the send nor the
     * refresh reports its outcome to anyone.
     */
    public void sendUnsyncedMessage(final Message message)
    {
        sendMessageAfterRegistrationIfNeeded(message, new AddMessageViewUpdaterCallback<Void>()
        {
            @Override
            public void onTaskStartWaiting()
            {

            }

            @Override
            public void onPreExecute()
            {

            }

            @Override
            public void onSuccess(Void data)
            {
                refreshMessages(10, lastRefreshMessageDate, 0, null, new MessageViewUpdaterCallback()
                {

                    @Override
                    public void onStartWaiting()
                    {

                    }

                    @Override
                    public void onPreExecute()
                    {

                    }

                    @Override
                    public void onSuccess(List<Message> data, long currentSinceDate, long currentUntilDate, boolean moreMessages, boolean isClosed)
                    {

                    }

                    @Override
                    public void onError(MitanixError error)
                    {

                    }
                });
            }

            @Override
            public void onError(Message errorMessage, MitanixError error)
            {

            }
        });
    }

    /**
     * Delegates to Pages, which picks the agent name for the given thread.
     */
    public String getLastAgentName(String currentThreadUuid)
    {
        return mPages.getLastAgentName(currentThreadUuid);
    }

    /**
     * Partial reset: unlike invalidateCacheFile, it keeps SourceInfo and does not call
     * udpatePrefFile, but it still clears the connection, pages, user data and fetch state.
     */
    public void invalidateCacheFileExceptLocalDraftAndSourceInfo()
    {
        mConnection.invalidateData();
        mPages.invalidateData();
        mUserDatas.invalidateData();
        mHasFetchedMessages = false;
        lastRefreshMessageDate = 0;
    }

    /**
     * Same as the method above, except that Pages is reset through
     * invalidateDataExceptWelcomeMessage with the given thread uuid.
     */
    public void invalidateCacheFileExceptLocalDraftAndWelcomeMessage(String currentThreadUuid)
    {
        mConnection.invalidateData();
        mPages.invalidateDataExceptWelcomeMessage(currentThreadUuid);
        mUserDatas.invalidateData();
        mHasFetchedMessages = false;
        lastRefreshMessageDate = 0;
    }


}
