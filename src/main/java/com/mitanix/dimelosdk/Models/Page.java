package com.mitanix.dimelosdk.Models;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mitanix.dimelosdk.helpers.DimeLog;
import com.mitanix.dimelosdk.helpers.OneParamCallable;
import com.mitanix.dimelosdk.main.DataCacheManager;
import com.mitanix.dimelosdk.main.DataManager;
import com.mitanix.dimelosdk.main.Mitanix;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Page is responsible to store a fixed number of messages.
 *
 * Registered observers are notified whenever messages of the page are
 * inserted, moved, changed or removed.
 */
public class Page {
    private static final int OPERATION_MOVE = 0;
    private static final int OPERATION_INSERT = 1;
    private static final int OPERATION_UPDATE = 2;
    private final DataManager mDataManager;
    private final DataCacheManager mDataCacheManager;
    private final LinkedList<Message> mMessages;
    private final ArrayList<PageDataObserver> mObserver;
    private int mPageIndex;

    /**
     * Time of the last cache write in epoch milliseconds, used to throttle saveToPref.
     */
    long lastCallOfSaveMessage;

    /**
     * Callbacks run whenever the data have changed inside the Page.
     */
    interface PageDataObserver {
        void onItemRangeMoved(List<Message> message, int pageIndex, int fromPosition, int toPosition);

        void onItemRangeRemoved(List<Message> message, int pageIndex, int pushPosition);

        void onItemRangeInserted(List<Message> message, int pageIndex, int pushPosition);

        void onItemRangeChanged(List<Message> message, int pageIndex, int operationPosition);
    }

    /**
     * Creates the page and loads its cached messages.
     * @param dataManager
     * @param dataCacheManager
     * @param pageIndex
     */
    public Page(DataManager dataManager, DataCacheManager dataCacheManager, int pageIndex) {
        mDataManager = dataManager;
        mDataCacheManager = dataCacheManager;

        mMessages = new LinkedList<>();
        mObserver = new ArrayList<>();
        mPageIndex = pageIndex;
        loadPrefs();
    }

    public ArrayList<Message> getOverflowingMessages() {
        ArrayList<Message> overflowingMessages = new ArrayList<>();
        for (int i = 0;i < mMessages.size();i++) {
            Message message = mMessages.get(i);
            if (i > 19) {
                overflowingMessages.add(message);
            }
        }
        mMessages.removeAll(overflowingMessages);
        return overflowingMessages;
    }

    int getPageIndex() {
        return mPageIndex;
    }

    /**
     * Changing the index changes which cached page saveToPref writes to and what isLastPage
     * reports.
     */
    void setPageIndex(int pageIndex) {
        mPageIndex = pageIndex;
    }

    /**
     * Registers an observer and notifies it of the messages already in the page.
     * @param observer
     */
    public void registerForDataChanges(PageDataObserver observer) {
        mObserver.add(observer);
        if (mMessages.isEmpty()) {
            return;
        }
        // A new observer is sent the whole current list as one insert at position 0. An empty page
        // sends nothing.
        observer.onItemRangeInserted(mMessages, mPageIndex, 0);
    }

    /**
     * Unregister a previously registered observer.
     * @param observer
     */
    public void unRegisterForDataChanges(PageDataObserver observer) {
        for (PageDataObserver currentObserver : mObserver) {
            if (currentObserver == observer) {
                mObserver.remove(currentObserver);
                break;
            }
        }
    }

    /**
     * Observers are called in registration order, on the calling thread.
     */
    private void notifyObservers(@NonNull OneParamCallable<Void, PageDataObserver> callback) {
        if (mObserver.isEmpty()) {
            return;
        }
        for (PageDataObserver observer : mObserver) {
            callback.call(observer);
        }
    }

    /**
     * Notify the observers that some data have been changed.
     * @param message
     * @param positionStart
     */
    private void notifyObserversOnItemRangeChanged(final List<Message> message, final int positionStart) {
        notifyObservers(new OneParamCallable<Void, PageDataObserver>() {
            @Override
            public Void call(PageDataObserver observer) {
                observer.onItemRangeChanged(message, mPageIndex, positionStart);
                return null;
            }
        });
    }

    /**
     * Notify the observers that some messages have been inserted.
     * @param message
     * @param position
     */
    private void notifyObserversOnItemRangeInserted(final List<Message> message, final int position) {
        notifyObservers(new OneParamCallable<Void, PageDataObserver>() {
            @Override
            public Void call(PageDataObserver observer) {
                observer.onItemRangeInserted(message, mPageIndex, position);
                return null;
            }
        });
    }

    /**
     * Notify the observers that we have been removing some messages.
     * @param message
     * @param position
     */
    private void notifyObserversOnItemRangeRemoved(final List<Message> message, final int position) {
        notifyObservers(new OneParamCallable<Void, PageDataObserver>() {
            @Override
            public Void call(PageDataObserver observer) {
                observer.onItemRangeRemoved(message, mPageIndex, position);
                return null;
            }
        });
    }

    /**
     * Notify the observers that some messages have been moved.
     * @param message
     * @param fromPosition
     * @param toPosition
     */
    private void notifyObserversOnItemRangeMoved(final List<Message> message, final int fromPosition, final int toPosition) {
        notifyObservers(new OneParamCallable<Void, PageDataObserver>() {
            @Override
            public Void call(PageDataObserver observer) {
                observer.onItemRangeMoved(message, mPageIndex, fromPosition, toPosition);
                return null;
            }
        });
    }


    public LinkedList<Message> getList() {
        return mMessages;
    }

    /**
     * Append all unsync messages of this page to the given list.

     * @param messages the list the unsync user messages of this page
     * are appended to
     */
    public void getUnsyncMessages(List<Message> messages) {
        for (Message message: getList()) {
            // Only messages sent by the user and not yet synced count. Unsynced messages from
            // other senders are skipped.
            if (!message.syncedWithServer && message.isSenderUser()) {
                messages.add(message);
            }
        }
    }

    public boolean hasUnsyncMessage() {
        for (Message message: getList()) {
            if (!message.syncedWithServer && message.isSenderUser()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Loops through all messages to find the matching one, searching
     * from the end to the beginning.
     * @param uuid the uuid of the message you want to find
     * @return your message or null if not found.
     */
    @Nullable
    public Message getByUuid(String uuid) {
        int len = mMessages.size();
        for (int i = len - 1;i > -1;i--) {
            Message message = mMessages.get(i);
            if (message.uuid.equals(uuid)) {
                return message;
            }
        }
        return null;
    }

    /**
     * Get the message position expressed as its index inside
     * this Page.
     *
     * Returns -1 if not found
     * @param uuid The uuid the message that want to get the position of.
     * @return an integer (-1 is error index)
     */
    public int getPositionByUuid(String uuid) {
        int len =  mMessages.size();
        for (int i = 0;i < len;i++) {
            Message message = mMessages.get(i);
            if (message.uuid.equals(uuid)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Return a list of unread messages. you should provide an arraylist
     * to save an array allocation.
     * @param unreadMessages The array list you want to get your messages saved into.
     */
    void getUnreadMessages(ArrayList<Message> unreadMessages) {
        for (Message message : mMessages) {
            if (!message.isRead) {
                unreadMessages.add(message);
            }
        }
    }

    void getUnreadMessages(String threadUuid, ArrayList<Message> unreadMessages) {
        for (Message message : mMessages) {
            // When threads are disabled, threadUuid is ignored and every unread message is
            // collected.
            if (Mitanix.getInstance().isThreadsEnabled()) {
                if (message.threadUuid.equals(threadUuid) && !message.isRead) {
                    unreadMessages.add(message);
                }
            } else if (!message.isRead) {
                unreadMessages.add(message);
            }
        }
    }

    int getUnreadMessageCount() {
        int counter= 0;
        for (Message message : mMessages) {
            if (!message.isRead) {
                counter++;
            }
        }
        return counter;
    }

    /*
    * Returns the number of messages in this object
    *
    * @return the number of messages in this object
    */
    public int size() {
        return mMessages.size();
    }

    public boolean isEmpty() {
        return mMessages.isEmpty();
    }

    /**
     * Update messages (either insert it or replace it according to the
     * messages this Page already contains).
     *
     * The messages **must** be from the (sorted) most recent to the oldest one (in time).
     *
     * Update by pushing all messages starting from the oldest to the most recent one.
     *
     * @param reverseArray an array of message that need to be inserted or that replace older ones
     */
    @Nullable
    ArrayList<Message> update(JSONArray reverseArray, boolean saveToPref) throws JSONException {
        int len = reverseArray.length();
        // Returns null on an empty array, not an empty list. Otherwise the returned list holds
        // only the kept messages, oldest first.
        if (len == 0) return null;

        final ArrayList<Message> messages = new ArrayList<>(len);
        // The array is read from its end so the oldest message is pushed first, and each one then
        // serves as previousMessage for the next.
        for (int i = len - 1;i > -1;i--) {
            Message message = new Message(reverseArray.getJSONObject(i), null);
            if (Mitanix.getInstance().isThreadsEnabled()) {
                if (message.threadUuid.equals(Mitanix.getInstance().getThreadUuid())) {
                    messages.add(message);
                }
            } else {
                messages.add(message);
            }
        }
        updateMessages(messages, saveToPref);
        return messages;
    }

    /**
     * Add(or replace) the content of a message into this page message list.
     *
     * If threads are enabled, only messages of the current thread are added.
     * @param message the message to add / replace
     */
    public void add(Message message) {
        // With threads enabled, messages from other threads are dropped without notice.
        if (Mitanix.getInstance().isThreadsEnabled()) {
            if (message.threadUuid.equals(Mitanix.getInstance().getThreadUuid())) {
                updateMessage(message, null, false);
            }
        } else {
            updateMessage(message, null, false);
        }
    }

    /**
     * Removes the message from this page.
     */
    public boolean remove(Message message) {
        return removeMessage(message);
    }

    private int getMessagePositionFromList(ArrayList<Message> messages, Message message) {
        for (int i = 0; i < messages.size(); i++) {
            Message listMessage = messages.get(i);
            if (listMessage.uuid.equals(message.uuid)) {
                return i;
            }
        }
        return -1;
    }
    /**
     * Find out the position at which the message should be inserted, based on
     * the message dates and on the previously inserted message.
     * @param message the message wanted to be inserted/calculated position of
     * @param previousMessage the message inserted just before this one, if any
     * @return the position of the message inside this Page
     */
    private int getPushPosition(Message message, @Nullable Message previousMessage) {
        // Messages are kept in ascending date order, so the scan stops at the first stored message
        // that is newer. A message with the same date as previousMessage goes right after it,
        // which keeps a batch in the order it was pushed.
        int currentPosition = 0;

        // Unsync user messages are simply appended
        if (!message.syncedWithServer && message.isSenderUser()) return mMessages.size();

        boolean messageByUuidFound = false;
        Message previousGeneralMessage = null;

        for (Message currentMessage : mMessages) {
            if (messageByUuidFound) {
                if (message.date < currentMessage.date) {
                    return currentPosition;
                } else if (message.date.equals(currentMessage.date) && previousMessage == null) {
                    return currentPosition;
                }
            } else {
                if (currentMessage.uuid.equals(message.uuid)) {
                    if (currentMessage.date.equals(message.date)) {
                        // If the stored copy has the same date, its current index is returned, so
                        // the caller replaces it in place instead of moving it.
                        break;
                    } else if (previousMessage == null || previousGeneralMessage == null
                            || !previousGeneralMessage.uuid.equals(previousMessage.uuid)) {
                        // The date changed and the previous batch message is not directly before
                        // this copy, so scanning continues past the old copy to find a later slot.
                        messageByUuidFound = true;
                    } else {
                        break;
                    }
                } else if (message.date.equals(currentMessage.date)
                        && previousMessage != null && currentMessage.uuid.equals(previousMessage.uuid)) {
                    // Same date as the previous batch message and this entry is that message, so
                    // the new one goes right after it.
                    currentPosition++;
                    break;
                } else if (message.date < currentMessage.date) {
                    break;
                }
            }
            // Remembers the entry just passed, so a later match can tell whether previousMessage
            // sits right before the old copy.
            previousGeneralMessage = currentMessage;
            currentPosition++;
        }
        if (!messageByUuidFound) {
            return currentPosition;
        } else {
            // The old copy of this message sits before the returned slot and is removed before the
            // insert, so the index is shifted back by one. With the old copy at 2 and the scan
            // stopping at 5, this returns 4.
            return currentPosition - 1;
        }
    }

    /**
     * Push a message into the Page according to the computed
     * push position (the position in which we want to insert the message).
     *
     * Usually this method is called internally by updateMessage.
     * @param message the message that you want to add into the Page
     * @param previousMessage the previous new message that got added into the
     *          Page before this one, used to find the position when both
     *          messages have the same date.
     * @return the position at which the message has been inserted.
     */
    private int push(@NonNull Message message, @Nullable Message previousMessage) {
        int pushPosition = getPushPosition(message, previousMessage);

        // push() does not check whether the uuid is already in the list. updateMessage checks for
        // an existing copy before calling it.
        mMessages.add(pushPosition, message);
        DimeLog.d("mMessages: add: pos: "+pushPosition+" and "+message.toJSONForPref());
        return pushPosition;
    }

    /**
     * Any operation other than insert or move is sent as a change. newPushPosition is only read
     * for a move.
     */
    private void callObserver(List<Message> message, int pushPosition, int newPushPosition, int operation) {
        if (operation == OPERATION_INSERT) {
            notifyObserversOnItemRangeInserted(message, pushPosition);
        } else if (operation == OPERATION_MOVE) {
            notifyObserversOnItemRangeMoved(message, pushPosition, newPushPosition);
        } else {
            notifyObserversOnItemRangeChanged(message,pushPosition);
        }
    }

    private void callObserverRemove(List<Message> message, int pushPosition) {
        notifyObserversOnItemRangeRemoved(message, pushPosition);
    }

    private boolean removeMessage(Message message) {
        boolean isRemoved = false;
        int outdatedMessagePosition = getPositionByUuid(message.uuid);
        if (outdatedMessagePosition != -1) {
            mMessages.remove(outdatedMessagePosition);
            ArrayList<Message> list = new ArrayList<>(1);
            list.add(message);
            // Observers receive the message passed in, which matches the removed one only by uuid.
            callObserverRemove(list, outdatedMessagePosition);
            // The save is throttled, so the removal may not reach the cache until a later save.
            saveToPref();
            DimeLog.d("Size: "+mMessages.size()+" remove to position: "+outdatedMessagePosition);
            isRemoved = true;
        }
        return isRemoved;
    }

    /**
     * Update a particular message of a page. It doesn't check that the message is in the good
     * page. You should check yourself that the message is in a good page before
     * updating it.
     *
     * We also provide previousMessage that will help to find the message position.
     *
     * @param message the message that you want to add into the Page or update
     * @return false if the message would move to the end of a page that is not the last one
     */
    boolean updateMessage(Message message, @Nullable Message previousMessage, boolean saveToPref) {
        int operation = OPERATION_INSERT;
        int pushPosition = -1, newPushPosition = -1;

        int outdatedMessagePosition = getPositionByUuid(message.uuid);
        if (outdatedMessagePosition != -1) {
            Message outdatedMessage = mMessages.get(outdatedMessagePosition);
            if (message.hasAttachments()) {
                int size = Math.min(outdatedMessage.attachments.getList().size(), message.attachments.getList().size());
                for (int i = 0; i < size; i++) {
                    message.attachments.getList().get(i).localImagePath = outdatedMessage.attachments.getList().get(i).localImagePath;
                }
            }
            // Only unsynced or errored messages get replaced.
            if (!outdatedMessage.syncedWithServer || outdatedMessage.isErrored) {

                // Keep the read state of the outdated message.
                message.isRead = outdatedMessage.isRead;
                message.syncedWithServer = true;

                if (outdatedMessage.attachments.size() > 0 && message.attachments.size() > 0) {
                    message.updateAttachments(outdatedMessage.attachments);
                }

                // The old copy is still in the list here, so this value is the slot after removal
                // (see getPushPosition). If it equals the current index, the message stays where
                // it is.
                int newMaybePushPosition = getPushPosition(message, previousMessage);
                if (newMaybePushPosition == outdatedMessagePosition) {
                    // The newMaybePushPosition is still the same as the old message: we just replace it
                    mMessages.set(outdatedMessagePosition, message);
                    pushPosition = outdatedMessagePosition;
                    operation = OPERATION_UPDATE;
                } else {
                    // Returns without touching the list, but isRead and syncedWithServer of the
                    // incoming message have already been overwritten above.
                    if (newMaybePushPosition == mMessages.size() - 1 && !isLastPage()) {
                        return false;
                    }
                    mMessages.remove(outdatedMessagePosition);
                    newPushPosition = push(message, previousMessage);
                    pushPosition = newPushPosition;
                    operation = OPERATION_MOVE;
                    ArrayList<Message> list = new ArrayList<>();
                    list.add(message);
                    // Moves notify observers here, so the shared notification below skips
                    // OPERATION_MOVE to avoid a second call.
                    callObserver(list, outdatedMessagePosition, newPushPosition, OPERATION_MOVE);
                }
            }
        } else {
            // A uuid not yet in the page is always inserted, whatever its sync state.
            pushPosition = push(message, previousMessage);
        }

        DimeLog.d("Page Size: "+ mMessages.size()+"message: "+message.text+" operation: "+operation+" to position: "+pushPosition);
        // pushPosition stays -1 when a synced, non-errored copy already exists. That message is
        // neither replaced nor notified, but the method still saves (if asked) and returns true.
        if (pushPosition != -1 && operation != OPERATION_MOVE) {
            ArrayList<Message> list = new ArrayList<>();
            list.add(message);
            callObserver(list, pushPosition, 0, operation);
        }

        if (saveToPref) {
            saveToPref();
        }
        return true;
    }

    private void updateMessages(ArrayList<Message> messages, boolean saveToPref) {
        Message previousMessage = null;
        for (Message message : messages) {
            // The thread filter is applied again here, so a list that was not built by update() is
            // filtered as well.
            if (Mitanix.getInstance().isThreadsEnabled()) {
                if (!message.threadUuid.equals(Mitanix.getInstance().getThreadUuid())) {
                    continue;
                }
            }
            // Every message after the first uses the one just processed as its position hint,
            // including messages that were not replaced.
            updateMessage(message, previousMessage, false);
            previousMessage = message;
        }
        if (saveToPref) {
            saveToPref();
        }
    }

    private boolean isLastPage() {
        // The last page has index count - 1. With 3 cached pages, only page 2 is the last.
        return mDataCacheManager.loadMessagesPageCount() - 1 == mPageIndex;
    }

    private JSONArray toJSONForPref() {
        JSONArray jsonArray = new JSONArray();
        int len = mMessages.size();
        // Written newest first, the order update() expects, so a reload pushes messages back
        // oldest first.
        for (int i = len - 1;i > -1;i--) {
            // We store only other messages than welcome message
            if (mMessages.get(i) == mDataManager.getMessages().getWelcomeMessage()) continue;
            JSONObject jsonObject = mMessages.get(i).toJSONForPref();
            jsonArray.put(jsonObject);
        }
        return jsonArray;
    }

    /**
     * Saves to pref at most every 30 sec unless forced.
     */
    public void saveToPref() { saveToPref(false); }

    public void saveToPref(boolean force) {
        // The default timestamp is 0, so the first call always saves. Integer division means at
        // least 31 whole seconds must pass: 30999 ms gives 30, which is not greater than 30.
        if (force || (System.currentTimeMillis() - lastCallOfSaveMessage)/1000 > 30) {
            lastCallOfSaveMessage = System.currentTimeMillis();

            mDataCacheManager.saveMessages(toJSONForPref().toString(), mPageIndex);
        }
    }

    private void loadPrefs() {
        try {
            String messages = mDataCacheManager.loadMessages(mPageIndex);
            if (messages.equals("")) {
                return;
            }
            JSONArray array = new JSONArray(messages);
            // saveToPref is false so that loading does not write the same data back. No observers
            // are registered yet during construction, so nothing is notified.
            this.update(array, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
