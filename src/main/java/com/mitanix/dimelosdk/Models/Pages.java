/*
 * Keeps a chat's messages split into numbered pages of at most PAGE_MAX_SIZE items, loaded from
 * and saved through DataCacheManager. It also mirrors every loaded page into one flat list that
 * RecyclerView adapters observe. Each Page reports its own edits to pagesObserver with page-local
 * positions, and the observer converts them into flat-list positions, applies the same edit there
 * and forwards it to every registered AdapterDataObserver. Incoming JSON is parsed into Message
 * objects and filtered to the current thread when threads are enabled. Each message is then merged
 * into the page that already holds its uuid, or placed into a page chosen by date, creating a new
 * first or last page when one would overflow.
 */
package com.mitanix.dimelosdk.Models;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.mitanix.dimelosdk.helpers.DimeLog;
import com.mitanix.dimelosdk.helpers.OneParamCallable;
import com.mitanix.dimelosdk.main.DataCacheManager;
import com.mitanix.dimelosdk.main.DataManager;
import com.mitanix.dimelosdk.main.Mitanix;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Pages {

    /**
     * Upper bound on messages per page; before an insertion would exceed it, a new first or last
     * page is created to take the message.
     */
    public static final int PAGE_MAX_SIZE = 20;

    private static class JSONField {

        private static final String ROOT = "messages";
        private static final String AVATAR = "avatar";
        private static final String THREAD_IS_CLOSED = "threadClosed";
    }

    private final DataManager mDataManager;
    /**
     * Loaded pages in ascending page-index order; the first entry is the oldest loaded page, which
     * need not be page 0 when only the newest pages were loaded.
     */
    private final List<Page> pages;
    private final DataCacheManager mDataCacheManager;
    /**
     * Flat list of the loaded pages' messages in page order, plus the welcome message after
     * invalidateDataExceptWelcomeMessage. It is edited only by pagesObserver callbacks and the
     * invalidate methods, and its positions are the ones reported to adapters.
     */
    private final ArrayList<Message> mMessages;
    private final ArrayList<RcThread> mThreads;
    /**
     * Adapter observers told of every flat-list change; removal matches by identity.
     */
    private final ArrayList<RecyclerView.AdapterDataObserver> mObserver;
    /**
     * Number of pages known to the cache, loaded or not; a new last page takes this value as its
     * index, and the count is saved back each time it grows.
     */
    private int mPageCount;
    private Message mWelcomeMessage;
    /**
     * Stored for callers; nothing in this class reads it.
     */
    private int mWelcomeMessageIdx;

    /**
     * The collections must exist before loadPrefs, which builds pages and registers pagesObserver
     * on them.
     */
    public Pages(DataManager dataManager, DataCacheManager dataCacheManager) {
        pages = new ArrayList<>();
        this.mObserver = new ArrayList<>();
        this.mDataCacheManager = dataCacheManager;
        this.mDataManager = dataManager;
        this.mMessages = new ArrayList<>();
        this.mThreads = new ArrayList<>();
        loadPrefs();
    }

    /**
     * Walks the flat list from its newest end, so the most recent non-user message of the thread
     * wins; returns an empty string when the thread has no such message.
     */
    public String getLastAgentName(String thread_uuid){
        for (int i = mMessages.size() - 1; i >=0; i--) {
            Message message = mMessages.get(i);
            if(message.threadUuid.equals(thread_uuid) && !message.isSenderUser()){
                return mMessages.get(i).userName;
            }
        }
        return "";
    }

    /**
     * Each page appends its unsynced messages to one shared linked list, so the result follows
     * page order.
     */
    public List<Message> getUnsyncMessages() {
        List<Message> messages = new LinkedList<>();
        for (Page page : pages) {
            page.getUnsyncMessages(messages);
        }
        return messages;
    }

    @Nullable
    private Page getByIndex(int pageIndex) {
        for (Page page : pages) {
            if (page.getPageIndex() == pageIndex) {
                return page;
            }
        }
        return null;
    }

    public void setWelcomeMessage(Message welcomeMessage, int idx){
        this.mWelcomeMessage = welcomeMessage;
        this.mWelcomeMessageIdx = idx;
    }

    public Message getWelcomeMessage(){
        return mWelcomeMessage;
    }

    public int getWelcomeMessageIdx(){
        return this.mWelcomeMessageIdx;
    }

    /**
     * Adds the sizes of all loaded pages with a lower index to the local position, counting
     * unloaded indexes as zero. For example, with pages 0 to 2 unloaded, page 3 holding 20 and
     * page 4 holding 7 messages, local position 2 on page 5 maps to 20 + 7 + 2 = 29.
     */
    private int localToGlobalPosition(int localPosition, int pageIndex) {
        int count = 0;
        for (int i = 0; i < pageIndex; i++) {
            Page page = getByIndex(i);
            if (page != null) {
                count += page.size();
            }
        }
        return count + localPosition;
    }

    /**
     * Bridge from page-local edits to the flat list: each callback translates the position,
     * applies the edit to mMessages and only then notifies adapters, so they always see the list
     * already changed.
     */
    private final Page.PageDataObserver pagesObserver = new Page.PageDataObserver() {

        @Override
        public void onItemRangeMoved(List<Message> messages, int pageIndex, int fromPosition, int toPosition) {
            // The flat list moves a single entry: the one at fromPosition is removed and
            // messages.get(0) is inserted at toPosition, while adapters receive the size of the
            // reported list as the count.
            fromPosition = localToGlobalPosition(fromPosition, pageIndex);
            toPosition = localToGlobalPosition(toPosition, pageIndex);
            mMessages.remove(fromPosition);
            mMessages.add(toPosition, messages.get(0));
            notifyObserversOnItemRangeMoved(fromPosition, toPosition, messages.size());
        }

        @Override
        public void onItemRangeRemoved(List<Message> messages, int pageIndex, int positionStart) {
            // One entry is removed at the translated start; the notification carries the size of
            // the reported list.
            positionStart = localToGlobalPosition(positionStart, pageIndex);
            mMessages.remove(positionStart);
            notifyObserversOnItemRangeRemoved(positionStart, messages.size());
        }

        @Override
        public void onItemRangeInserted(List<Message> messages, int pageIndex, int positionStart) {
            positionStart = localToGlobalPosition(positionStart, pageIndex);
            // Inserted in order at the translated start, so the flat list keeps the page's order.
            mMessages.addAll(positionStart, messages);
            notifyObserversOnItemRangeInserted(positionStart, messages.size());
        }

        @Override
        public void onItemRangeChanged(List<Message> messages, int pageIndex, int positionStart) {

            positionStart = localToGlobalPosition(positionStart, pageIndex);

            // An entry is replaced only when the flat list reaches that position, the uuid there
            // matches and isEquals reports a difference. Other entries are left as they are, yet
            // adapters are told the whole range changed.
            for (int i = 0; i < messages.size(); i++) {
                Message newMessage = messages.get(i);
                if(mMessages.size() > positionStart+i && mMessages.get(positionStart+i).uuid.equals(newMessage.uuid)) {
                    Message oldMessage = mMessages.get(positionStart + i);
                    if (!oldMessage.isEquals(newMessage)) {
                        mMessages.set(positionStart + i, newMessage);
                    }
                }
            }
            notifyObserversOnItemRangeChanged(positionStart, messages.size());
        }
    };

    /**
     * Detaches pagesObserver from every loaded page, so pages dropped by an invalidate can no
     * longer edit mMessages.
     */
    private void unRegisterForPagesChanges() {
        for (Page page : pages) {
            page.unRegisterForDataChanges(pagesObserver);
        }
    }

    /**
     * A new observer gets onChanged at once when messages are already present, so it can draw the
     * current contents without waiting for the next edit.
     */
    public void registerForDataChanges(RecyclerView.AdapterDataObserver observer) {
        this.mObserver.add(observer);
        if(!mMessages.isEmpty()) {
            observer.onChanged();
        }
    }

    public void unRegisterForDataChanges(RecyclerView.AdapterDataObserver observer) {
        for(final RecyclerView.AdapterDataObserver currentObserver: this.mObserver){
            if(currentObserver == observer){
                // Removal happens inside a for-each over the same list, so the loop must stop
                // right after it; continuing would make the iterator throw
                // ConcurrentModificationException.
                this.mObserver.remove(currentObserver);
                break;
            }
        }
    }

    /**
     * Runs the callback once per registered observer in registration order; its return value is
     * ignored.
     */
    private void notifyObservers(@NonNull OneParamCallable<Void, RecyclerView.AdapterDataObserver> callback) {
        if (mObserver.isEmpty()) {
            return;
        }
        for(RecyclerView.AdapterDataObserver observer: this.mObserver) {
            callback.call(observer);
        }
    }

    private void notifyObserversOnChanged() {
        notifyObservers(new OneParamCallable<Void, RecyclerView.AdapterDataObserver>() {
            @Override
            public Void call(RecyclerView.AdapterDataObserver observer) {
                observer.onChanged();
                return null;
            }
        });
    }

    private void notifyObserversOnItemRangeChanged(final int positionStart, final int itemCount) {
        notifyObservers(new OneParamCallable<Void, RecyclerView.AdapterDataObserver>() {
            @Override
            public Void call(RecyclerView.AdapterDataObserver observer) {
                observer.onItemRangeChanged(positionStart, itemCount);
                return null;
            }
        });
    }

    private void notifyObserversOnItemRangeInserted(final int positionStart, final int itemCount) {
        notifyObservers(new OneParamCallable<Void, RecyclerView.AdapterDataObserver>() {
            @Override
            public Void call(RecyclerView.AdapterDataObserver observer) {
                observer.onItemRangeInserted(positionStart, itemCount);
                return null;
            }
        });
    }

    private void notifyObserversOnItemRangeRemoved(final int positionStart, final int itemCount) {
        notifyObservers(new OneParamCallable<Void, RecyclerView.AdapterDataObserver>() {
            @Override
            public Void call(RecyclerView.AdapterDataObserver observer) {
                observer.onItemRangeRemoved(positionStart, itemCount);
                return null;
            }
        });
    }

    private void notifyObserversOnItemRangeMoved(final int positionStart, final int positionEnd, final int itemCount) {
        notifyObservers(new OneParamCallable<Void, RecyclerView.AdapterDataObserver>() {
            @Override
            public Void call(RecyclerView.AdapterDataObserver observer) {
                observer.onItemRangeMoved(positionStart, positionEnd, itemCount);
                return null;
            }
        });
    }

    /**
     * Judged on the flat list, so a welcome message alone makes this false.
     */
    public boolean isEmpty() {
        return this.mMessages.isEmpty();
    }

    /**
     * Expects at least one loaded page holding at least one message.
     */
    public Message getFirstMessage() {
        return pages.get(0).getList().get(0);
    }

    /**
     * Unread messages of one thread, gathered across loaded pages in page order into a new list.
     */
    public ArrayList<Message> getUnreadMessages(String thread_uuid) {
        ArrayList<Message> unreadMessages = new ArrayList<>();

        for (Page page : pages) {
            page.getUnreadMessages(thread_uuid, unreadMessages);
        }

        return unreadMessages;
    }

    public ArrayList<Message> getUnreadMessages() {
        ArrayList<Message> unreadMessages = new ArrayList<>();

        for (Page page : pages) {
            page.getUnreadMessages(unreadMessages);
        }

        return unreadMessages;
    }

    /**
     * Sum of each loaded page's own unread count; pages not loaded are not counted.
     */
    public int getUnreadMessageCount() {
        int count = 0;

        for (Page page : pages) {
            count += page.getUnreadMessageCount();
        }

        return count;
    }

    /**
     * Returns the live flat list itself, so callers see later edits, and changes they make reach
     * no observer.
     */
    public ArrayList<Message> getMessages() {
        return this.mMessages;
    }

    public ArrayList<RcThread> getThreads() {
        return this.mThreads;
    }

    /**
     * Used when a message older than everything on page 0 arrives. If the first page plus the new
     * messages would exceed PAGE_MAX_SIZE, every stored index shifts up by one so a new empty page
     * can take index 0. For example, 20 messages plus one gives 21 > 20 and creates the page,
     * while 19 plus one does not. Expects a loaded first page.
     */
    private boolean createNewPageAtTheStartIfNeeded(int numberOfNewMessages) {
        Page firstPage = pages.get(0);
        DimeLog.d("createNewPageAtTheStartIfNeeded: firstPage.size() + numberOfNewMessages: " + (firstPage.size() + numberOfNewMessages) + " vs " + PAGE_MAX_SIZE);
        if (firstPage.size() + numberOfNewMessages > PAGE_MAX_SIZE) {
            DimeLog.d("createNewPageAtTheStartIfNeeded: vs is true");
            // we add a new page, so we have to increment each page index
            for (final Page page : pages) {
                page.setPageIndex(page.getPageIndex() + 1);
            }
            // The shift runs before the new page exists, so its index 0 is not shifted.
            // Registering pagesObserver lets its edits reach the flat list.
            final Page newFirstPage = new Page(mDataManager, mDataCacheManager, 0);
            pages.add(0, newFirstPage);
            newFirstPage.registerForDataChanges(pagesObserver);
            mPageCount++;
            // The count is persisted at once so a later load sees the new page.
            mDataCacheManager.saveMessagesPageCount(mPageCount);
            return true;
        } else {
            DimeLog.d("createNewPageAtTheStartIfNeeded: vs is false");
            // the first page won't be full if we add numberOfNewMessages new messages to it.
            return false;
        }
    }

    /**
     * Same check on the last loaded page. A new page takes index mPageCount, one past the highest
     * existing index, and is appended. For example, 20 messages plus one gives 21 > 20, so a new
     * page is made.
     */
    private boolean createNewPageAtTheEndIfNeeded(int numberOfNewMessages) {
        Page lastPage = pages.get(pages.size() - 1);
        if (lastPage.size() + numberOfNewMessages > PAGE_MAX_SIZE) {
            final Page newLastPage = new Page(mDataManager, mDataCacheManager, mPageCount);
            pages.add(newLastPage);
            newLastPage.registerForDataChanges(pagesObserver);
            mPageCount++;
            mDataCacheManager.saveMessagesPageCount(mPageCount);
            return true;
        } else {
            // lastPage won't be full if we add numberOfNewMessages new messages to it.
            return false;
        }
    }

    /**
     * Stops at the first page that reports removing the message, so at most one page loses it.
     */
    public void remove(Message message) {
        for (Page page : pages) {
            if (page.remove(message)) {
                break;
            }
        }
    }

    /**
     * Always appends to the newest page, making room first when it already holds PAGE_MAX_SIZE
     * messages; no date ordering or duplicate check is done here.
     */
    public void add(Message message) {
        createNewPageAtTheEndIfNeeded(1);
        final Page lastPage = pages.get(pages.size() - 1);
        lastPage.add(message);
    }

    /**
     * Returns false, changing nothing, when the uuid is already on a loaded page. Otherwise the
     * message is round-tripped through its preference JSON as a one-item array, so it follows the
     * same thread filter, merge and save path as server data. A JSONException is only printed, and
     * true is still returned.
     */
    public boolean addFromNotification(Message message) {
        if (getMessageByUuid(message.uuid) != null) {
            return false;
        }
        try {
            JSONArray array = new JSONArray();
            array.put(message.toJSONForPref());
            update(array, null, message.hasAvatar, message.threadIsClosed, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return true;
    }

    @Nullable
    private Message getMessageByUuid(String messageUuid) {
        // search from the newest page backwards
        for (int i = pages.size() - 1; i > -1 ; i--) {
            final Page page = pages.get(i);
            final Message message = page.getByUuid(messageUuid);
            if (message != null) {
                return message;
            }
        }
        return null;
    }

    @Nullable
    private Page getPageByUuid(String messageUuid) {
        // search from the newest page backwards
        for (int i = pages.size() - 1; i > -1 ; i--) {
            final Page page = pages.get(i);
            final Message message = page.getByUuid(messageUuid);
            if (message != null) {
                return page;
            }
        }
        return null;
    }

    /**
     * Scans non-empty pages from oldest, using each page's first and last dates. A date older than
     * a page's first message picks the previous page, or that page when it is first in the list. A
     * date strictly inside a page's range picks that page, and anything else falls through to the
     * last page. For example, with pages spanning dates 10 to 20 and 30 to 40, date 25 and date 5
     * both give the first page, and 50 gives the last.
     */
    private Page getPageByDate(long date) {
        for (int i = 0; i < pages.size(); i++) {
            final Page page = pages.get(i);
            if (page.getList().isEmpty()) {
                continue;
            }
            long startingDate = page.getList().get(0).date;
            long endingDate = page.getList().get(page.getList().size() - 1).date;
            if (date < startingDate) {
                // if cursor is on page 0 and date < startingDate -> chose page 0
                return i == 0 ? page : pages.get(i - 1);
            } else if (date > startingDate && date < endingDate) {
                return page;
            }
        }
        return pages.get(pages.size() - 1);
    }

    private boolean takeCareOfOverflowIfAny() {
        ArrayList<Message> overflowingMessages = null;
        boolean overflowDetected = false;
        for (Page page : pages) {
            if (overflowingMessages != null) {
                page.getList().addAll(0, overflowingMessages);
            }
            if (page.size() > PAGE_MAX_SIZE) {
                overflowingMessages = page.getOverflowingMessages();
                overflowDetected = true;
            }
        }
        return overflowDetected;
    }


    /**
     * Places a message not yet known into the page chosen by date and returns that page, which
     * update records as affected. When threads are enabled and the message belongs to another
     * thread, the chosen page is returned untouched.
     */
    Page insertMessage(Message message,@Nullable Message lastMessage) {
        Page page = getPageByDate(message.date);

        // If user is not on a thread message, do not insert in list !
        if(Mitanix.getInstance().isThreadsEnabled() && !message.threadUuid.equals(Mitanix.getInstance().getThreadUuid())){
            return page;
        }

        // if cursor is on page 0 and date < startingDate we have to create a page
        if (page.getPageIndex() == 0 && !page.getList().isEmpty() && message.date < page.getList().get(0).date) {
            // When page 0 was full, the new first page receives the message; otherwise it joins
            // the existing page 0.
            boolean newPageCreated = createNewPageAtTheStartIfNeeded(1);

            if(newPageCreated){
                page = pages.get(0);
            }
        }
        // if cursor is on last page -> add a new last page if it is full; a message newer than
        // the full page goes into the new one
        if (page == pages.get(pages.size() - 1) && createNewPageAtTheEndIfNeeded(1)
                && message.date >= page.getList().getLast().date) {
            // Reached only when the target is the last page, a new last page was just made and the
            // message is not older than the full page's newest message.
            // createNewPageAtTheEndIfNeeded runs only for the last page, because of the
            // short-circuit; an older message still goes into the full page even though an empty
            // last page was added.
            page = pages.get(pages.size() - 1);
        }

        // The previously processed message is passed along as context; the boolean result is not
        // used here.
        page.updateMessage(message,lastMessage, false);
        return page;
    }

    @Nullable
    private List<Message> update(JSONArray messagesObj,@Nullable JSONObject avatarObj, boolean hasAvatar, boolean threadIsClosed, boolean saveToPref) throws JSONException {

        int len = messagesObj.length();
        if (len == 0) {
            return null;
        }

        List<Page> affectedPages = new LinkedList<>();
        List<Message> messages = new ArrayList<>(len);

        // Reads the array from its last element to its first, so messages holds reverse array
        // order and the merge below runs in that order.
        for (int i = len - 1; i > -1; i--) {
            final Message message = new Message(messagesObj.getJSONObject(i), avatarObj);
            // The avatar and closed flags come from the enclosing payload and are applied to every
            // message in the batch.
            message.hasAvatar = hasAvatar;
            message.threadIsClosed = threadIsClosed;

            // If user is not on a thread message, do not insert in list !
            if(Mitanix.getInstance().isThreadsEnabled() && !message.threadUuid.equals(Mitanix.getInstance().getThreadUuid())){
                continue;
            }

            messages.add(message);
        }


        // lastMessage chains each message to the one processed before it and is null for the
        // first.
        Message lastMessage = null;
        for (Message message : messages) {

            Message oldMessage = getMessageByUuid(message.uuid);
            if (oldMessage != null) {
                // someone's resending us data we already know
                final Page page = getPageByUuid(message.uuid);

                if (page != null) {

                    // A known message is first updated where it lies. If that fails, it is removed
                    // from its page and inserted again by date, and both pages are marked
                    // affected.
                    boolean success = page.updateMessage(message,lastMessage, false);

                    if(!success){
                        page.remove(message);
                        affectedPages.add(page);
                        // remove it from the page it's currently in and insert it again
                        final Page pageNew = insertMessage(message, lastMessage);
                        if (!affectedPages.contains(pageNew)) {
                            affectedPages.add(pageNew);
                        }
                    }
                    if (!affectedPages.contains(page)) {
                        affectedPages.add(page);
                    }
                }
            } else {
                final Page page = insertMessage(message, lastMessage);
                affectedPages.add(page);
            }

            lastMessage = message;
        }

        // Only pages touched by this batch are written back, each with changed set to true.
        if(saveToPref) {
            // And save new data to pref
            saveToPref(affectedPages, true);
        }

        return messages;
    }

    /**
     * Reads the required messages array and the optional avatar object. hasAvatar is true only
     * when an avatar object is present, and threadClosed defaults to false. A missing messages
     * array is printed and yields null, as does an empty one.
     */
    public List<Message> update(JSONObject content) {
        List<Message> messages = null;

        try {
            JSONArray messagesObj = content.getJSONArray("messages");
            JSONObject avatarObj = content.optJSONObject("avatar");

            messages = update(messagesObj, avatarObj, avatarObj != null, content.optBoolean("threadClosed"), true);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return messages;
    }

    /**
     * Drops all loaded pages and the flat list, then rebuilds from the cache. The welcome message
     * is created once, as a system message of the selected thread, only when the source info
     * provides text and mThreads is not empty. Once created it is reused by later calls and put
     * back into the flat list before the pages reload, and adapters get one onChanged at the end.
     */
    public void invalidateDataExceptWelcomeMessage(String selectedThread) {
        unRegisterForPagesChanges();
        pages.clear();
        mMessages.clear();
        if(mWelcomeMessage == null && mDataManager.getSourceInfo().getWelcomeMessage() != null && !getThreads().isEmpty()){
            mWelcomeMessage = new Message(selectedThread, false, mDataManager.getSourceInfo().getWelcomeMessage(), null, null, null, "system");
        }
        if(mWelcomeMessage != null) {
            mMessages.add(mWelcomeMessage);
        }
        loadPrefs();
        notifyObserversOnChanged();
    }

    /**
     * Same reload without the welcome message; the old pages' observer is detached first, so they
     * cannot edit the cleared list.
     */
    public void invalidateData() {
        unRegisterForPagesChanges();
        pages.clear();
        mMessages.clear();
        loadPrefs();
        notifyObserversOnChanged();
    }

    /**
     * Flags each message read in place; nothing is saved or reported to observers here.
     */
    public void markAsRead(ArrayList<Message> messages) {
        Message message;
        for (ListIterator<Message> iterator = messages.listIterator(); iterator.hasNext(); ) {
            message = iterator.next();
            message.isRead = true;
        }
    }

    /**
     * Saves every loaded page, forwarding changed to each.
     */
    public void saveToPref(boolean changed) {
        saveToPref(pages, changed);
    }

    public void saveToPref(List<Page> pages, boolean changed) {
        for (Page page : pages) {
            page.saveToPref(changed);
        }
    }

    /**
     * Reads the persisted page count and loads pages from the newest index downward. Up to three
     * pages are loaded, but each loaded page holding unsynced messages raises the limit by one.
     * For example, with 5 pages and page 3 unsynced, pages 4, 3, 2 and 1 are loaded. With a count
     * of zero nothing is loaded.
     */
    private void loadPrefs() {
        mPageCount = mDataCacheManager.loadMessagesPageCount();

        int defaultPageLimit = 3; // number of most recent pages to load
        int pageIndex = mPageCount - 1;
        while (pageIndex > mPageCount - 1 - defaultPageLimit && pageIndex > -1) {
            addPage(pageIndex);

            Page page = getByIndex(pageIndex);
            if (page != null && page.hasUnsyncMessage()) {
                // pages with unsynced messages don't count toward the limit
                defaultPageLimit++;
            }
            pageIndex--;
        }
    }

    /**
     * Loads the page just before the oldest loaded one and returns true, or returns false when
     * page 0 is already loaded. Expects at least one loaded page.
     */
    public boolean loadPreviousMessagePage() {
        int newPageIndex = pages.get(0).getPageIndex() - 1;
        if (newPageIndex < 0) {
            return false;
        }
        addPage(newPageIndex);
        return true;
    }


    /**
     * Keeps the list in ascending index order. loadPrefs adds indexes in descending order, and
     * loadPreviousMessagePage adds one below the first, so each new page either starts an empty
     * list or goes to the front.
     */
    private void addPage(int pageIndex) {
        final Page page = new Page(mDataManager, mDataCacheManager, pageIndex);

        // older pages go to the front, the others at the end
        if (pages.size() > 0 && pages.get(0).getPageIndex() > pageIndex) {
            pages.add(0, page);
        } else {
            pages.add(page);
        }
        // Registration follows placement, so later callbacks from this page find it in the list
        // when positions are converted.
        page.registerForDataChanges(pagesObserver);
    }
}
