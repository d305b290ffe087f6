/*
 * Shows the conversation threads in a RecyclerView, polls the server for updates, and opens a Chat
 * fragment for a thread, either when a row is tapped or on its own. The Mitanix internal instance
 * is fetched in onCreate and kept in a retained fragment. Its data manager owns the thread list
 * that the adapter, the two index lists and every navigation method read. A MitanixTaskDelayer
 * drives polling: each finished load schedules the next one, and onPause stops it. Every route to
 * a chat removes or reuses the fragment tagged mitanix_activity_chat_fragment and adds a new Chat
 * to the parent container or the thread container. The company message row is sized per
 * orientation.
 */
package com.mitanix.dimelosdk.main;

import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mitanix.dimelosdk.Models.Message;
import com.mitanix.dimelosdk.Models.RcThread;
import com.mitanix.dimelosdk.R;
import com.mitanix.dimelosdk.helpers.RetainedFragment;
import com.mitanix.dimelosdk.utilities.DMXUtils;
import com.mitanix.dimelosdk.utilities.MitanixTaskDelayer;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A fragment representing a list of Threads.
 * Touching an item opens a {@link Chat} for that thread.
 */
public class ThreadsListFragment extends RcFragment implements Mitanix.RecyclerViewClickListener {

    /**
     * Delayed task that runs one polling round. Each round either loads threads or just
     * reschedules itself, and every load callback calls startRefreshThreadTask again, so the loop
     * keeps going until onPause stops it or onDestroy nulls the field.
     */
    private MitanixTaskDelayer polling;
    private LinearLayoutManager threadsLayoutManager;
    private RecyclerView threadsRecyclerView;
    private RcThreadsListAdapter threadsAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private FloatingActionButton createThreadButton;
    private Mitanix.MitanixInternal mApiInstance;

    /**
     * Scroll state captured in onPause and applied once by restoreThreadsListState on the next
     * resume, then cleared so it is not reapplied.
     */
    private Parcelable threadsListState;

    private View progressSpinner;
    private View threadsLayout;
    /**
     * Nullable on purpose: openNewThreadWithoutBackButton and openChatFromThread treat null as
     * "show the toolbar", while openNewThread passes the value through as it is.
     */
    private Boolean toolbarVisibility;
    /**
     * UUID of the thread shown in the chat. It is a fresh random UUID for a new thread and the
     * row's uuid for an existing one. refreshListThreads uses it to look up the last agent name.
     */
    private String threadUuid;
    /**
     * Id of the view group the Chat fragment is added to. It is recomputed on every navigation,
     * and View.NO_ID aborts the navigation.
     */
    private int containerResId;
    /**
     * True after a new thread was opened and false after an existing thread was opened.
     * isNewThread exposes it.
     */
    private boolean newThread;
    private Chat mitanixChat;
    /**
     * Points into the data manager's thread list. openChatFromThread sets it, and
     * refreshListThreads updates that row once and then resets it to -1. -1 means no row is
     * pending an update.
     */
    private int selectedRowIndex = -1;           // save selected row index
    /**
     * The thread whose messages were last loaded into the data manager's cache. The cache is only
     * invalidated when a different thread is opened.
     */
    private String cachedThreadUuid;             // save cached threadUuid
    /**
     * Read from the fragment arguments. When true, the chat goes into R.id.thread_container, is
     * not handed a back-reference to this list, and the company message height uses the
     * screen-based formula.
     */
    private boolean fromThreadActivity;
    /**
     * Thread to open once after launch. onResume's load callback clears it as soon as a matching
     * thread is found in the loaded list.
     */
    private String threadUuidFromNotif;
    /**
     * Positions in the thread list of rows with unread messages, in list order. The first entry is
     * the row opened automatically. The list is rebuilt by loadThreads and onViewCreated.
     */
    private List<Integer> indexThreadUnread;
    /**
     * Positions of threads that are not closed. Its size decides whether the single open thread is
     * opened automatically and whether the create button is hidden by the open-thread limit.
     */
    private ArrayList<Integer> indexThreadOpen = new ArrayList<>();
    /**
     * Height handed to the adapter for the company message row. The portrait and landscape values
     * below cache measured heights so that re-measuring is skipped, and all three are saved in the
     * instance state.
     */
    private int chatViewHeight;
    private int chatViewHeightOnPortraitMode;
    private int chatViewHeightOnLandscapeMode;
    /**
     * Shared by every instance of this class. It goes up in onCreate and down in onDestroy, so it
     * counts the instances that are currently created.
     */
    public static final AtomicInteger refCount = new AtomicInteger(0);
    /**
     * Once true, loaded threads no longer trigger automatic navigation to a chat. Every navigation
     * method sets it, and no code in this class sets it back to false.
     */
    private boolean disableNavigationToChat = false;

    private View root;

    /**
     * Keeps the internal Mitanix instance in a retained fragment across recreation
     */
    private void dealWithRetainedFragment() {
        // Keeps mApiInstance across activity recreation. The internal instance is stored in a
        // RetainedFragment found by tag, and that fragment is created and added without a UI when
        // it is absent. commitAllowingStateLoss lets the add happen even after the activity's
        // state was saved. The instance is only fetched from Mitanix when the retained fragment
        // holds nothing, so a recreated fragment reuses the stored one.
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        RetainedFragment dataFragment = (RetainedFragment) fragmentManager.findFragmentByTag("mitanix_threads_internal_retained_fragment");
        if (dataFragment == null) {
            dataFragment = new RetainedFragment();
            fragmentManager.beginTransaction().add(dataFragment, "mitanix_threads_internal_retained_fragment").commitAllowingStateLoss();
        }
        if (dataFragment.getData() == null) {
            dataFragment.setData(Mitanix.getInstancePrivate(getActivity()).mMitanixInternal);
        }
        mApiInstance = (Mitanix.MitanixInternal) dataFragment.getData();
    }

    void loadThreads() {
        // Polling entry point; it loads threads with no extra callback.
        loadThreads(null);
    }

    /**
     * Load Threads from server
     */
    private void loadThreads(final DataManager.ThreadViewUpdaterCallback requestThreadCallback) {
        // Fetches threads through the data manager, replaces the shared list, and may navigate to
        // a chat. Returns at once after onDestroy, because mApiInstance is then null. The spinner
        // is shown only when the cached list is empty, so background refreshes of a filled list
        // stay silent.
        if (mApiInstance == null) return;
        if (progressSpinner != null && mApiInstance.dataManager.getThreadsList() != null && mApiInstance.dataManager.getThreadsList().size() == 0)
            progressSpinner.setVisibility(View.VISIBLE);

        // Check for threads that have unread messages
        indexThreadUnread = new ArrayList<>();

        mApiInstance.dataManager.loadThreads(new DataManager.ThreadViewUpdaterCallback() {
            @Override
            public void onStartWaiting() {
                if (requestThreadCallback != null)
                    requestThreadCallback.onStartWaiting();
            }

            @Override
            public void onPreExecute() {
                if (requestThreadCallback != null)
                    requestThreadCallback.onPreExecute();
            }

            @Override
            public void onSuccess(final List<RcThread> newThreads) {
                if (requestThreadCallback != null)
                    requestThreadCallback.onSuccess(newThreads);
                progressSpinner.setVisibility(View.GONE);
                // mApiInstance is null after onDestroy. polling is nulled there too, so the
                // restart call below does nothing and the loop ends.
                if (mApiInstance == null) {
                    startRefreshThreadTask();
                    return;
                } else if (newThreads.size() == 0) {
                    if (disableNavigationToChat)
                        return;
                    if (isThreadsListVisible())
                        openNewThreadWithoutBackButton(true);
                } else {
                    // The shared list is cleared and refilled in place rather than replaced,
                    // because the adapter and the other methods hold this same list.
                    mApiInstance.dataManager.getThreadsList().clear();
                    // A valid company message becomes row 0, which shifts every thread position by
                    // one before the index lists are built.
                    if (mApiInstance.dataManager.getSourceInfo().getCompanyMessage().isValidCompanyMessage())
                        newThreads.add(0, mApiInstance.dataManager.getSourceInfo().getCompanyMessage());

                    mApiInstance.dataManager.getThreadsList().addAll(newThreads);
                    indexThreadOpen.clear();
                    // indexOf returns the first equal element, so the indices depend on RcThread
                    // equality. Example: rows A (closed, unread 0), B (open, unread 2) and C
                    // (open, unread 0) give indexThreadUnread [1] and indexThreadOpen [1, 2]. Row
                    // B is then opened because it is the first unread row.
                    for (RcThread t : mApiInstance.dataManager.getThreadsList()) {
                        if (t.unreadCount > 0)
                            indexThreadUnread.add(mApiInstance.dataManager.getThreadsList().indexOf(t));
                        if (!t.closed)
                            indexThreadOpen.add(mApiInstance.dataManager.getThreadsList().indexOf(t));
                    }

                    // Once navigation is disabled, a poll only refreshes the rows and the create
                    // button, then schedules the next poll.
                    if (disableNavigationToChat) {
                        updateCreateThreadButtonVisibility(newThreads);
                        threadsAdapter.update(newThreads);
                        startRefreshThreadTask();
                        return;
                    }
                    // Automatic navigation happens only while the list is on screen. The first
                    // unread thread wins; otherwise exactly one open thread is opened; with
                    // several open threads the user stays on the list.
                    if (isThreadsListVisible()) {
                        if (indexThreadUnread.size() > 0) {
                            // The chat is opened first, and the adapter refresh is deferred by 400
                            // ms instead of running in the same pass.
                            recyclerViewListClicked(indexThreadUnread.get(0), true);
                            // Update the list after a short delay
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    updateCreateThreadButtonVisibility(newThreads);
                                    threadsAdapter.update(newThreads);
                                }
                            }, 400);
                        } else if (indexThreadOpen.size() == 1) {
                            recyclerViewListClicked(indexThreadOpen.get(0), true);
                            // Update the list after a short delay
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    updateCreateThreadButtonVisibility(newThreads);
                                    threadsAdapter.update(newThreads);
                                }
                            }, 400);
                        } else {
                            updateCreateThreadButtonVisibility(newThreads);
                            threadsAdapter.update(newThreads);
                        }
                    } else {
                        updateCreateThreadButtonVisibility(newThreads);
                        threadsAdapter.update(newThreads);
                    }
                    // After the first non-empty load, later polls no longer navigate by
                    // themselves.
                    disableNavigationToChat = true;
                }
                startRefreshThreadTask();
            }

            @Override
            public void onError(MitanixConnection.MitanixError error) {
                if (requestThreadCallback != null)
                    requestThreadCallback.onError(error);
                // On error the cached list is kept. Only the button visibility is recomputed from
                // it, and polling continues.
                progressSpinner.setVisibility(View.GONE);
                if (mApiInstance != null)
                    updateCreateThreadButtonVisibility(mApiInstance.dataManager.getThreadsList());
                startRefreshThreadTask();
            }
        });
    }

    /**
     * Set up the retained instance, the polling task and the saved view heights
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the polling runnable once; with setRetainInstance the field survives recreation
        // and the null check stops a second delayer from being built. Saved heights are restored
        // so the company message does not need re-measuring after recreation.
        super.onCreate(savedInstanceState);
        // Paired with unRegisterFromMitanix in onDestroy.
        registerToMitanix();
        // Must run before any load, since loadThreads and onViewCreated read
        // mApiInstance.dataManager.
        dealWithRetainedFragment();
        if (polling == null)
            polling = new MitanixTaskDelayer(new Runnable() {

                @Override
                public void run() {
                    // With no activity, the fragment stops receiving thread events, but the
                    // visibility check still decides below.
                    if (getActivity() == null) {
                        Mitanix.getInstance().unRegisterThread(ThreadsListFragment.this);
                    }

                    // A hidden list skips the network call and only reschedules itself, so polling
                    // resumes as soon as the list becomes visible.
                    if (isThreadsListVisible())
                        loadThreads();
                    else
                        startRefreshThreadTask();
                }
            });

        if (savedInstanceState != null) {
            // Defaults of 0 mean "not measured", which makes refreshCompanyMessageViewHeight
            // measure the root view again.
            chatViewHeight = savedInstanceState.getInt("chatViewHeight", 0);
            chatViewHeightOnPortraitMode = savedInstanceState.getInt("chatViewHeightPortrait", 0);
            chatViewHeightOnLandscapeMode = savedInstanceState.getInt("chatViewHeightLandscape", 0);
        }
    }

    /**
     * True only when the user-visible hint and isVisible() both hold for this fragment and, if
     * there is one, for its parent fragment. This covers a list inside a hidden tab or a hidden
     * parent.
     */
    boolean isThreadsListVisible() {
        boolean isCurrentTabVisible;
        boolean areParentsVisible;

        if (getParentFragment() == null) {
            isCurrentTabVisible = getUserVisibleHint();
            areParentsVisible = isVisible();
        } else {
            isCurrentTabVisible = getUserVisibleHint() && getParentFragment().getUserVisibleHint();
            areParentsVisible = isVisible() && getParentFragment().isVisible();
        }

        return areParentsVisible && isCurrentTabVisible;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The scroll position is saved only when the last row is not fully visible. At the bottom
        // of the list nothing is stored, and the restored list starts from its default position.
        if (threadsLayoutManager != null && threadsAdapter != null && threadsLayoutManager.findLastCompletelyVisibleItemPosition() != (threadsAdapter.getItemCount() - 1))
            outState.putParcelable("mitanix_threads_scroll_position", threadsLayoutManager.onSaveInstanceState());

        outState.putInt("chatViewHeight", chatViewHeight);
        outState.putInt("chatViewHeightPortrait", chatViewHeightOnPortraitMode);
        outState.putInt("chatViewHeightLandscape", chatViewHeightOnLandscapeMode);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reports to the host listener that the threads screen opened.
        Mitanix.MitanixListener listener = Mitanix.getInstance().getMitanixListener();
        if (listener != null)
            listener.onOpen(Mitanix.getInstance());
        // Keeps the instance, with its fields and the polling delayer, across configuration
        // changes.
        setRetainInstance(true);

        root = inflater.inflate(R.layout.rc_threads_list_fragment, container, false);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Get arguments from chatActivity or initialize it
        Bundle bundle = getArguments();
        // Without arguments both values keep their earlier contents, false and null on a fresh
        // instance.
        if (bundle != null) {
            fromThreadActivity = bundle.getBoolean("fromThreadActivity");
            threadUuidFromNotif = bundle.getString("threadUuidFromNotif");
        }

        // The activity's custom toolbar is hidden while the threads list is shown.
        if (getActivity().findViewById(R.id.rc_custom_toolbar) != null)
            getActivity().findViewById(R.id.rc_custom_toolbar).setVisibility(View.GONE);

        Mitanix.MitanixListener listener = Mitanix.getInstance().getMitanixListener();
        if (listener != null)
            listener.onOpen(Mitanix.getInstance());

        createThreadButton = view.findViewById(R.id.create_thread_button);
        progressSpinner = view.findViewById(R.id.progress_spinner);
        threadsLayout = view.findViewById(R.id.threads_layout);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        // Pull-to-refresh first re-checks connectivity. When offline it stops the indicator at
        // once instead of starting a request.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                mApiInstance.connection.refreshIsDeviceConnected();
                if (mApiInstance.connection.isDeviceConnected()) {
                    loadPullToRefreshData();
                } else {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });

        // use a linear layout manager
        threadsRecyclerView = view.findViewById(R.id.threads_list);
        // Positions are rebuilt here from the cached list, so that setUserVisibleHint can navigate
        // before the first network load finishes.
        threadsRecyclerView.setHasFixedSize(true);
        threadsLayoutManager = new LinearLayoutManager(getActivity());
        threadsRecyclerView.setLayoutManager(threadsLayoutManager);

        if (mApiInstance.dataManager.getThreadsList().size() > 0) {
            indexThreadUnread = new ArrayList<>();
            indexThreadOpen.clear();

            for (RcThread t : mApiInstance.dataManager.getThreadsList()) {
                if (t.unreadCount > 0)
                    indexThreadUnread.add(mApiInstance.dataManager.getThreadsList().indexOf(t));
                if (!t.closed)
                    indexThreadOpen.add(mApiInstance.dataManager.getThreadsList().indexOf(t));
            }
        }

        // Find the current position of the threads list
        if (savedInstanceState != null) {
            // Only present when onSaveInstanceState stored it, meaning the list was not scrolled
            // to its last row.
            Parcelable list_position = savedInstanceState.getParcelable("mitanix_threads_scroll_position");
            if (list_position != null)
                threadsLayoutManager.onRestoreInstanceState(list_position);
        }

        // Customization calls this runnable to reapply the background colour through updateView.
        Runnable updater = new Runnable() {

            @Override
            public void run() {
                updateView();
            }
        };
        // An existing customization gets a fresh resource-initialised Customization passed in with
        // setCustomization, plus the updater, and is then applied. Otherwise a default one is
        // built from resources.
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

        swipeRefreshLayout.setColorSchemeResources(mCustomization.threadsListRefreshControlTintColors);
        // setBackgroundTintList on the view exists from API 21; older devices go through
        // ViewCompat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            createThreadButton.setBackgroundTintList(ColorStateList.valueOf(mCustomization.createNewThreadBackgroundColor));
        else
            ViewCompat.setBackgroundTintList(createThreadButton, ColorStateList.valueOf(mCustomization.createNewThreadBackgroundColor));
        // A custom image resource id that does not resolve falls back to the bundled rc_start
        // drawable.
        try {
            createThreadButton.setImageResource(mCustomization.createNewThreadImage);
        } catch (Resources.NotFoundException e) {
            createThreadButton.setImageResource(R.drawable.rc_start);
        }
        createThreadButton.setColorFilter(mCustomization.createNewThreadImageColor);

        // specify an adapter
        threadsAdapter = new RcThreadsListAdapter(mApiInstance.dataManager.getThreadsList(), this, mCustomization);

        // When launched for a notification thread, attaching the adapter is delayed by 400 ms.
        if (threadUuidFromNotif != null && !threadUuidFromNotif.isEmpty()) {
            // Set the adapter after a short delay
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    threadsRecyclerView.setAdapter(threadsAdapter);
                }
            }, 400);
        } else {
            threadsRecyclerView.setAdapter(threadsAdapter);
        }

        // Disable item animations
        threadsRecyclerView.setItemAnimator(null);

        progressSpinner = view.findViewById(R.id.progress_spinner);
        // The spinner is shown only when online with an empty cache; offline with an empty cache
        // it stays hidden.
        mApiInstance.connection.refreshIsDeviceConnected();
        if (mApiInstance.connection.isDeviceConnected() && mApiInstance.dataManager.getThreadsList() != null && mApiInstance.dataManager.getThreadsList().size() == 0)
            progressSpinner.setVisibility(View.VISIBLE);

        createThreadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button opens a new thread with the back button enabled and marks it as
                // coming from the create button.
                openNewThread(getUserVisibleHint(), true);
            }
        });

    }

    /**
     * Opens a new, empty thread in a fresh Chat that replaces any existing chat fragment. It does
     * nothing when the fragment is not attached or has no view, or when the parent container has
     * no id. Both conditions must pass, because the chat is added to the parent container.
     */
    private void openNewThread(boolean hintUserVisibility, final boolean fromCreateThreadButton) {
        if (!isAdded() || getView() == null)
            return;

        // Set before the guard below, so auto-navigation is disabled even when the container check
        // aborts.
        disableNavigationToChat = true;
        containerResId = ((ViewGroup) getView().getParent()).getId();

        if (containerResId == View.NO_ID)
            return;
        newThread = true;
        // Removal and the later add are separate commits. Committed transactions run in order, so
        // the old chat is gone before the new one is added under the same tag.
        Chat mitanixChat = (Chat) getActivity().getSupportFragmentManager().findFragmentByTag("mitanix_activity_chat_fragment");

        // Remove the chat fragment if it is already added
        if (mitanixChat != null)
            getActivity().getSupportFragmentManager().beginTransaction().remove(mitanixChat).commit();

        // A new chat gets a back-reference to this list only outside the thread activity.
        mitanixChat = Mitanix.getInstance().newChatFragment();

        if (!fromThreadActivity) {
            mitanixChat.setThreadsListFragment(this);
        }

        // A random UUID identifies the thread locally until it exists on the server. It is also
        // set globally on Mitanix so that other components use the same id.
        threadUuid = UUID.randomUUID().toString();
        Bundle args = new Bundle();
        if (threadUuid != null && threadUuid.length() > 0) {
            args.putString("threadUuid", threadUuid);
        }

        // Clears cached messages for the new thread, keeping the local draft and the welcome
        // message.
        mApiInstance.dataManager.invalidateCacheFileExceptLocalDraftAndWelcomeMessage(threadUuid);
        mitanixChat.setToolbarVisibility(toolbarVisibility);

        Mitanix.getInstance().setThreadUuid(threadUuid);

        args.putBoolean("isNewThread", true);
        args.putInt("localUnreadCount", 0);

        // Sum of unread counts over all rows. For example, rows with 2, 0 and 3 unread give 5. It
        // is passed so the chat can show the total unread count.
        int globalUnreadCount = 0;

        for (RcThread t : mApiInstance.dataManager.getThreadsList()) {
            globalUnreadCount += t.unreadCount;
        }

        args.putInt("globalUnreadCount", globalUnreadCount);
        args.putBoolean("backDisabled", false);
        args.putBoolean("fromThreadActivity", fromThreadActivity);
        args.putBoolean("fromCreateThreadButton", fromCreateThreadButton);

        // The title is looked up by name so the host app can supply mitanix_toolbar_title.
        // getIdentifier returns 0 when it is absent, and then no title argument is passed.
        int titleInt = getResources().getIdentifier("mitanix_toolbar_title", "string",
                getActivity().getPackageName());
        if (titleInt != 0) {
            args.putString("title", getString(titleInt));
        }

        mitanixChat.setArguments(args);
        // The chat inherits the visibility hint passed in; the create button passes this
        // fragment's own getUserVisibleHint().
        mitanixChat.setUserVisibleHint(hintUserVisibility);
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.add(containerResId, mitanixChat, "mitanix_activity_chat_fragment");
        transaction.commit();
        // Must follow the add, because it edits the customization object the new chat already
        // holds.
        initChatCustomization(mitanixChat);
    }

    /**
     * Initialize threads list and chat if necessary
     */
    @Override
    public void onResume() {
        // Heights are recomputed on every resume, in case the orientation changed while paused.
        super.onResume();
        // Refresh company message view height
        refreshCompanyMessageViewHeight(getResources().getConfiguration().orientation);
        if (getActivity() != null)
            Mitanix.getInstance().startConnectionStateReceiver(getActivity().getApplicationContext());

        // Registers with Mitanix to receive thread events while resumed; onPause undoes this.
        Mitanix.getInstance().registerThread(this);

        // The resume load adds one step to the normal load handling: it opens the notification's
        // thread once it appears in the loaded list. The uuid is cleared only on a match, so a
        // later resume tries again if the thread was not found.
        if (polling.isFutureTaskAllowed()) {
            loadThreads(new DataManager.ThreadViewUpdaterCallback() {
                @Override
                public void onStartWaiting() {

                }

                @Override
                public void onPreExecute() {

                }

                @Override
                public void onSuccess(List<RcThread> newThreads) {
                    if (threadUuidFromNotif != null) {
                        RcThread currentThread = mApiInstance.dataManager.getThreadByUuid(threadUuidFromNotif, newThreads);
                        if (currentThread != null) {
                            openChatFromThread(currentThread, true);
                            threadUuidFromNotif = null;
                        }
                    }
                }

                @Override
                public void onError(MitanixConnection.MitanixError error) {

                }
            });
        }
        // Scroll restore runs right away on the current rows, without waiting for the load above.
        restoreThreadsListState();
        if (createThreadButton == null)
            return;
    }

    /**
     * Applies the scroll state saved in onPause once, then clears it so later resumes keep the
     * user's scroll.
     */
    private void restoreThreadsListState() {
        if (threadsListState != null) {
            threadsLayoutManager.onRestoreInstanceState(threadsListState);
            threadsListState = null;
        }
    }

    @Override
    public void onPause() {
        // Stops the receiver, polling and thread events while paused. The scroll state is captured
        // and data is flushed to disk before super.onPause.
        if (getActivity() != null)
            Mitanix.getInstance().stopConnectionStateReceiver(getActivity().getApplicationContext());

        stopRefreshThreadTask();
        Mitanix.getInstance().unRegisterThread(this);
        // The scroll state is kept in a field and applied once on the next resume by
        // restoreThreadsListState.
        threadsListState = threadsLayoutManager.onSaveInstanceState();

        // Save data to disk
        mApiInstance.dataManager.forceSaveData();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Tells the host listener the screen closed, and releases this instance from the shared
        // counter.
        Mitanix.MitanixListener listener = Mitanix.getInstance().getMitanixListener();
        if (listener != null)
            listener.onClose(Mitanix.getInstance());
        unRegisterFromMitanix();

        threadUuidFromNotif = null;
        // Nulling these makes any late load callback end its polling: loadThreads returns early
        // and startRefreshThreadTask does nothing.
        mApiInstance = null;
        polling = null;

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // The adapter is detached so the RecyclerView does not keep it past the view's life. The
        // view references are dropped because a new view is inflated on recreation.
        if (Mitanix.getInstance() != null)
            Mitanix.getInstance().unRegisterThread(this);
        threadsRecyclerView.setAdapter(null);
        threadsRecyclerView = null;
        mitanixChat = null;
        super.onDestroyView();
    }

    /**
     * When the list becomes visible, it registers for events and may open a chat. With no threads,
     * a new thread without a back button opens. Otherwise the first unread thread opens; otherwise
     * the only open thread opens; otherwise, with no open threads, a new thread with a back button
     * opens. With several open threads and none unread, nothing opens. Hiding only unregisters.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        // Make sure that we are currently visible
        if (isVisibleToUser) {
            Mitanix.getInstance().registerThread(this);
            // This reads the list through the Mitanix singleton rather than mApiInstance.
            if (Mitanix.getInstance().mMitanixInternal.dataManager.getThreadsList().size() == 0)
                openNewThreadWithoutBackButton(true);
            else if (indexThreadUnread.size() > 0) {
                recyclerViewListClicked(indexThreadUnread.get(0), true);
            } else if (indexThreadOpen.size() == 1)
                recyclerViewListClicked(indexThreadOpen.get(0), true);
            else if (indexThreadOpen.size() == 0) {
                openNewThread(true, false);
            }

        } else {
            Mitanix.getInstance().unRegisterThread(this);
        }
        // The parent call comes last, so getUserVisibleHint() still returns the previous value
        // inside the branches above.
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Event registration follows the hidden state, matching the handling in
        // setUserVisibleHint.
        super.onHiddenChanged(hidden);
        if (hidden)
            Mitanix.getInstance().unRegisterThread(this);
        else
            Mitanix.getInstance().registerThread(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Mitanix.getInstance().unRegisterThread(this);
    }

    /**
     * Null-safe wrappers, so callbacks that arrive after onDestroy do not restart polling.
     */
    private void startRefreshThreadTask() {
        if (polling != null)
            polling.startDelayedTask();
    }

    private void stopRefreshThreadTask() {
        if (polling != null)
            polling.stopDelayedTask();
    }

    private void registerToMitanix() {
        // Counted in onCreate and released in onDestroy.
        refCount.incrementAndGet();
    }

    private void unRegisterFromMitanix() {
        refCount.decrementAndGet();
    }

    /**
     * Opens a new thread in a chat whose back button is disabled, so the user cannot return to the
     * list. Unlike openNewThread, it only creates a chat when no chat fragment is already tagged,
     * so an existing chat is kept. It requires an attached fragment with a view and a parent
     * container with an id.
     */
    public void openNewThreadWithoutBackButton(boolean hintUserVisibility) {

        if (!isAdded() || getView() == null)
            return;

        disableNavigationToChat = true;
        newThread = true;

        // No row is pending an update, so refreshListThreads will not overwrite an existing row
        // for this new thread.
        selectedRowIndex = -1;

        mitanixChat = (Chat) getActivity().getSupportFragmentManager().findFragmentByTag("mitanix_activity_chat_fragment");

        containerResId = ((ViewGroup) getView().getParent()).getId();
        // Create fragment if necessary
        if (mitanixChat == null && containerResId != View.NO_ID) {
            threadUuid = UUID.randomUUID().toString();
            mApiInstance.dataManager.invalidateCacheFileExceptLocalDraftAndWelcomeMessage(threadUuid);

            mitanixChat = Mitanix.getInstance().newChatFragment();
            Mitanix.getInstance().setThreadUuid(threadUuid);

            Bundle args = new Bundle();

            int globalUnreadCount = 0;
            for (RcThread t : mApiInstance.dataManager.getThreadsList()) {
                globalUnreadCount += t.unreadCount;
            }

            args.putInt("localUnreadCount", 0);
            args.putInt("globalUnreadCount", globalUnreadCount);
            args.putBoolean("backDisabled", true);  // disable back button
            args.putString("threadUuid", threadUuid);
            args.putBoolean("isNewThread", true);
            args.putBoolean("fromThreadActivity", fromThreadActivity);

            int titleInt = getResources().getIdentifier("mitanix_toolbar_title", "string",
                    getActivity().getPackageName());
            if (titleInt != 0) {
                args.putString("title", getString(titleInt));
            }
            mitanixChat.setArguments(args);

            // Sets the toolbar from toolbarVisibility, defaulting to true when it is unset; the
            // call after setAutomaticNewThread then sets it to false.
            if (toolbarVisibility == null) {
                mitanixChat.setToolbarVisibility(true);
            } else {
                mitanixChat.setToolbarVisibility(toolbarVisibility);
            }

            // Marks the chat as opened automatically rather than by the create button.
            mitanixChat.setAutomaticNewThread(true);
            mitanixChat.setToolbarVisibility(false);
            mitanixChat.setUserVisibleHint(hintUserVisibility);
            if (!fromThreadActivity)
                mitanixChat.setThreadsListFragment(this);


            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.add(containerResId, mitanixChat, "mitanix_activity_chat_fragment");
            transaction.commit();

            // If the host defines mitanix_toolbar_display_title as false, the action bar title is
            // hidden; otherwise it is shown. The host activity must be an AppCompatActivity or the
            // cast throws.
            int idBool = getResources().getIdentifier("mitanix_toolbar_display_title", "bool",
                    getActivity().getPackageName());
            if (idBool != 0 && !getResources().getBoolean(idBool)) {
                if (((AppCompatActivity) getActivity()).getSupportActionBar() != null)
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
            } else {    // Default
                if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
                }
            }

            // Runs after the commit, as in the other navigation methods, so the chat's
            // customization picks up this list's settings.
            initChatCustomization(mitanixChat);
        }
    }

    /**
     * Open the chat of the thread at the given position
     */
    @Override
    public void recyclerViewListClicked(int position, boolean hintUserVisibility) {

        // The position indexes the data manager's thread list, company message row included. It
        // must be in range, since get throws otherwise.
        if (!isAdded() || getView() == null)
            return;

        RcThread currentThread = mApiInstance.dataManager.getThreadsList().get(position);
        openChatFromThread(currentThread, hintUserVisibility);
    }

    /**
     * Opens an existing thread in a fresh Chat that replaces any current chat fragment. The
     * thread's position is remembered so refreshListThreads can update that row later. It requires
     * an attached fragment with a view, and it returns when the chosen container has no id.
     */
    public void openChatFromThread(RcThread currentThread, boolean hintUserVisibility) {
        if (!isAdded() || getView() == null)
            return;

        disableNavigationToChat = true;

        // The thread activity has its own container; otherwise the chat goes into this fragment's
        // parent.
        containerResId = fromThreadActivity ? R.id.thread_container : ((ViewGroup) getView().getParent()).getId();

        if (containerResId == View.NO_ID)
            return;

        // Ends any pull-to-refresh indicator, since the list is being covered by the chat.
        swipeRefreshLayout.setRefreshing(false);
        newThread = false;
        // indexOf gives -1 when the thread is not in the shared list, for example one found in a
        // loaded list that was not stored. No row update is then pending.
        selectedRowIndex = mApiInstance.dataManager.getThreadsList().indexOf(currentThread);

        threadUuid = currentThread.uuid;

        // The message cache, draft and source info excepted, is cleared only when switching to
        // another thread. Reopening the same thread keeps its cached messages.
        if (cachedThreadUuid == null || !cachedThreadUuid.equals(threadUuid)) {
            mApiInstance.dataManager.invalidateCacheFileExceptLocalDraftAndSourceInfo();
            cachedThreadUuid = threadUuid;
        }

        Chat mitanixChat = (Chat) getActivity().getSupportFragmentManager().findFragmentByTag("mitanix_activity_chat_fragment");

        // Remove the chat fragment if it is already added
        if (mitanixChat != null)
            getActivity().getSupportFragmentManager().beginTransaction().remove(mitanixChat).commit();

        mitanixChat = Mitanix.getInstance().newChatFragment();

        if (!fromThreadActivity) {
            mitanixChat.setThreadsListFragment(this);
        }

        Mitanix.getInstance().setThreadUuid(threadUuid);

        Bundle args = new Bundle();

        int globalUnreadCount = 0;
        for (RcThread t : mApiInstance.dataManager.getThreadsList()) {
            globalUnreadCount += t.unreadCount;
        }

        args.putInt("globalUnreadCount", globalUnreadCount);
        // The thread's own unread count goes with the total, so the chat can tell the two apart.
        args.putInt("localUnreadCount", currentThread.unreadCount);
        args.putBoolean("backDisabled", false);
        // With no agent name yet, the title falls back to the waiting-for-agent string.
        args.putString("title", (currentThread.userName != null && currentThread.userName.length() > 0) ? currentThread.userName
                : getActivity().getString(R.string.rc_waiting_for_agent));
        args.putBoolean("threadClosed", currentThread.closed);
        args.putBoolean("fromThreadActivity", fromThreadActivity);

        if (threadUuid != null && threadUuid.length() > 0)
            args.putString("threadUuid", threadUuid);
        mitanixChat.setArguments(args);

        mitanixChat.setUserVisibleHint(hintUserVisibility);
        // A null toolbarVisibility means it was never set, and the toolbar is shown by default.
        if (toolbarVisibility == null) {
            mitanixChat.setToolbarVisibility(true);
        } else {
            mitanixChat.setToolbarVisibility(toolbarVisibility);
        }
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.add(containerResId, mitanixChat, "mitanix_activity_chat_fragment");
        transaction.commit();

        initChatCustomization(mitanixChat);

    }

    private void initChatCustomization(Chat mitanixChat) {
        // Copies this list's customization into the chat's own Customization object.
        Customization customisation = mitanixChat.getCustomization();
        customisation.setCustomization(getCustomization());
    }

    /**
     * Brings the list up to date with the last message of the currently loaded conversation. It
     * either inserts a new row at the top for a thread just created, or refreshes the row
     * remembered by openChatFromThread. It then starts a full reload. Nothing happens when no
     * messages are loaded, when the last message is a video call request, or when it is the
     * welcome message.
     */
    public void refreshListThreads(Boolean insertNewRow) {

        if (mApiInstance.dataManager.getMessagesList().size() == 0)
            return;

        progressSpinner.setVisibility(View.GONE);
        Message lastMessage = mApiInstance.dataManager.getMessagesList().get(mApiInstance.dataManager.getMessagesList().size() - 1);
        // Might be null
        String userName = mApiInstance.dataManager.getLastAgentName(threadUuid);

        // Welcome messages are excluded, so a thread with only the greeting does not show up as a
        // row.
        Boolean isWelcomeMessage = lastMessage.equals(mApiInstance.dataManager.getMessages().getWelcomeMessage());

        // For all video call request messages
        Boolean isVideoCallRequestMessage = lastMessage.isVideoCallRequestMessage();

        if (lastMessage != null && isVideoCallRequestMessage) {
            return;
        }

        if (lastMessage != null && !isWelcomeMessage && threadsAdapter != null) {
            // Preview text falls back from the message text, to a fixed location symbol, to the
            // first attachment's preview icon, and finally to an empty string.
            String text = "";
            // If text is null (e.g. attachment), we put a preview icon
            if (lastMessage.text != null && lastMessage.text.length() > 0)
                text = lastMessage.text;
            else if (lastMessage.hasLocation())
                text = "\uD83D\uDCCD";
            else if (lastMessage.hasAttachments())
                text = lastMessage.attachments.getList().get(0).getAttachmentsPreviewIcon();

            if (insertNewRow) {
                // A new row starts with an unread count of 0. The list scrolls to the top so the
                // new row is visible.
                RcThread newThread = new RcThread(lastMessage.threadUuid, lastMessage.sender, text,
                        lastMessage.date, userName, 0);
                mApiInstance.dataManager.getThreadsList().add(0, newThread);
                threadsAdapter.notifyItemInserted(0);
                threadsRecyclerView.setItemAnimator(null);
                threadsLayoutManager.scrollToPosition(0);
            } else if (selectedRowIndex != -1) {
                // If user has clicked in one row
                RcThread thread = mApiInstance.dataManager.getThreadsList().get(selectedRowIndex);
                // The user just read this thread, so its unread count is cleared along with the
                // new sender, date, agent and text.
                thread.unreadCount = 0;
                thread.sender = lastMessage.sender;
                thread.date = lastMessage.date;
                thread.userName = userName;
                thread.text = text;
                mApiInstance.dataManager.getThreadsList().set(selectedRowIndex, thread);
                threadsAdapter.notifyItemChanged(selectedRowIndex);

                threadsRecyclerView.setItemAnimator(null);
                // Reset selected row
                selectedRowIndex = -1;
            }

            // With one thread, its uuid is cached, so that opening it from the list does not
            // invalidate the messages already loaded.
            if (mApiInstance.dataManager.getThreadsList().size() == 1)
                cachedThreadUuid = lastMessage.threadUuid;
            // loadThreads installs a new indexThreadUnread before its request starts. The loop
            // below recomputes both index lists from the local update, so the create button
            // reflects it before the server answers.
            loadThreads();
            // Check for threads that have unread messages
            if (!mApiInstance.dataManager.getThreadsList().isEmpty()) {
                indexThreadOpen.clear();
                for (RcThread t : mApiInstance.dataManager.getThreadsList()) {
                    if (t.unreadCount > 0)
                        indexThreadUnread.add(mApiInstance.dataManager.getThreadsList().indexOf(t));
                    if (!t.closed)
                        indexThreadOpen.add(mApiInstance.dataManager.getThreadsList().indexOf(t));
                }
            }

            updateCreateThreadButtonVisibility(mApiInstance.dataManager.getThreadsList());
        }
    }

    /**
     * Update view for customization
     */
    void updateView() {
        // When the colour value equals -2, the background from the layout is left as it is.
        if (mCustomization.threadsListBackgroundColor != -2)
            threadsLayout.setBackgroundColor(mCustomization.threadsListBackgroundColor);
    }

    public void setToolbarVisibility(Boolean visibility) {
        // Applies to chats opened after this call; an already open chat keeps its toolbar.
        toolbarVisibility = visibility;
    }

    /**
     * Load threads
     */
    private void loadPullToRefreshData() {
        // Shows the indicator, then loads. Both outcomes clear the indicator, while the normal
        // load handling (list update, navigation, next poll) still runs.
        swipeRefreshLayout.setRefreshing(true);
        loadThreads(new DataManager.ThreadViewUpdaterCallback() {
            @Override
            public void onStartWaiting() {

            }

            @Override
            public void onPreExecute() {

            }

            @Override
            public void onSuccess(List<RcThread> newThreads) {
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onError(MitanixConnection.MitanixError error) {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    public boolean isNewThread() {
        return newThread;
    }

    public void setThreadUuid(String threadUuid) {
        this.threadUuid = threadUuid;
    }

    /**
     * The button is hidden when there are no rows, or when the number of open threads has reached
     * the connection's limit. For example, with a limit of 3, three open threads hide it and two
     * show it. The count comes from indexThreadOpen, not from the list passed in. runOnUiThread
     * keeps the view change on the main thread.
     */
    private void updateCreateThreadButtonVisibility(final List<RcThread> threadsList) {
        if (createThreadButton != null && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (threadsList.isEmpty())
                        createThreadButton.setVisibility(View.GONE);
                    else
                        createThreadButton.setVisibility(indexThreadOpen.size() >= mApiInstance.connection.getMaxParallelOpenThreads() ?
                                View.GONE : View.VISIBLE);
                }
            });
        }
    }

    /**
     * Computes the company message row height for the given orientation and passes it to the
     * adapter. In the thread-activity layout (threads enabled) or the single-fragment layout
     * (threads disabled), the height comes from the screen. Otherwise it comes from this
     * fragment's root view, and each orientation is measured once and then cached.
     */
    private void refreshCompanyMessageViewHeight(int orientation) {
        int screenHeight = DMXUtils.getScreenHeight(getActivity());
        int statusBarHeight = DMXUtils.getStatusBarHeight(getActivity());
        int navigationBarHeight = DMXUtils.getNavigationBarHeight(getActivity(), false);

        if ((Mitanix.getInstance().isThreadsEnabled() && fromThreadActivity) ||
                (!Mitanix.getInstance().isThreadsEnabled() && getActivity().getSupportFragmentManager().findFragmentByTag("mitanix_activity_thread_fragment") != null)) {
            // Usable height is the screen minus the status and navigation bars, halved in
            // landscape and divided by three in portrait. For example, 1920 - 72 - 144 = 1704
            // gives 568 in portrait; the same usable height in landscape would give 852.
            chatViewHeight = (screenHeight - statusBarHeight - navigationBarHeight) / (orientation == Configuration.ORIENTATION_LANDSCAPE ? 2 : 3);
            threadsAdapter.setCompanyMessageViewHeight(chatViewHeight);
            threadsRecyclerView.setItemAnimator(null);
        } else {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (chatViewHeightOnLandscapeMode != 0) {
                    chatViewHeight = chatViewHeightOnLandscapeMode;
                    threadsAdapter.setCompanyMessageViewHeight(chatViewHeight);
                    threadsRecyclerView.setItemAnimator(null);
                } else {
                    // Before layout the measured height is 0, so the measurement is posted to run
                    // after the root view has been laid out. The result is cached for this
                    // orientation.
                    root.post(new Runnable() {
                        @Override
                        public void run() {
                            chatViewHeightOnLandscapeMode = root.getMeasuredHeight() / 2;
                            chatViewHeight = chatViewHeightOnLandscapeMode;
                            threadsAdapter.setCompanyMessageViewHeight(chatViewHeight);
                            threadsRecyclerView.setItemAnimator(null);
                        }
                    });
                }
            } else {
                if (chatViewHeightOnPortraitMode != 0) {
                    chatViewHeight = chatViewHeightOnPortraitMode;
                    threadsAdapter.setCompanyMessageViewHeight(chatViewHeight);
                    threadsRecyclerView.setItemAnimator(null);
                } else {
                    root.post(new Runnable() {
                        @Override
                        public void run() {
                            chatViewHeightOnPortraitMode = root.getMeasuredHeight() / 3;
                            chatViewHeight = chatViewHeightOnPortraitMode;
                            threadsAdapter.setCompanyMessageViewHeight(chatViewHeight);
                            threadsRecyclerView.setItemAnimator(null);
                        }
                    });
                }
            }
        }
    }

    /**
     * Lets the host re-size the company message row after a rotation without waiting for onResume.
     */
    public void onRotate(int orientation) {
        refreshCompanyMessageViewHeight(orientation);
    }
}
