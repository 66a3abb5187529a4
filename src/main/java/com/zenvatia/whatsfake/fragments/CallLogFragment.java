/*
 * Lists stored call entries, filtered by the current profile name text, and opens an entry on tap
 * or offers to delete it on long press. onViewCreated observes the repository LiveData with the
 * view lifecycle. Each emission sets the tutorial tint target, keeps the full list in allCalls and
 * runs filterCalls with the name held by ProfileNameObservable. filterCalls rebuilds filteredCalls
 * and passes it to the adapter, and refreshList redraws on the UI thread. While attached, the
 * fragment also observes ProfileNameObservable, refiltering on each name change, and
 * RefreshObservable, redrawing without refiltering.
 */
package com.zenvatia.whatsfake.fragments;

import android.arch.lifecycle.LiveData;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvatia.whatsfake.R;
import com.zenvatia.whatsfake.adapters.CallLogAdapter;
import com.zenvatia.whatsfake.helpers.TutorialOverlay;
import com.zenvatia.whatsfake.model.StatusItem;
import com.zenvatia.whatsfake.observer.ProfileNameObservable;
import com.zenvatia.whatsfake.observer.RefreshObservable;
import com.zenvatia.whatsfake.room.dao2.AppRepository.StatusRepository;
import com.zenvatia.whatsfake.util.ActivityNavigator;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class CallLogFragment extends BaseFragment implements View.OnClickListener, View.OnLongClickListener, Observer {

    private RecyclerView recyclerView;
    private TextView emptyView;

    private CallLogAdapter adapter;


    /**
     * allCalls is the last emitted list as received and may be null; filteredCalls is allocated
     * once in onCreate and cleared and refilled in place on each filter run.
     */
    List<StatusItem> allCalls;
    List<StatusItem> filteredCalls;

    public static android.support.v4.app.Fragment newInstance(String title) {
        CallLogFragment fragment = new CallLogFragment();

        Bundle bundle = new Bundle();
        bundle.putString("FRAGMENT_TITLE", title);

        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Allocated before any view or observer exists, so filterCalls never meets a null list.
        filteredCalls = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_calls, null);
        bindViews(layout);
        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading waits until the view exists because the observer uses getViewLifecycleOwner and
        // the adapter is set on recyclerView.
        loadCallLogs();
    }

    private void bindViews(View root) {
        emptyView = root.findViewById(R.id.tvNoCallLogs);

        recyclerView = root.findViewById(R.id.rvCallLog);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    private void loadCallLogs() {
        LiveData<List<StatusItem>> logs = StatusRepository.getCalls(getContext());
        observeCalls(logs);

    }

    private void observeCalls(LiveData<List<StatusItem>> calls) {
        adapter = new CallLogAdapter(new ArrayList<StatusItem>(), this, this);
        recyclerView.setAdapter(adapter);

        calls.observe(getViewLifecycleOwner(), new android.arch.lifecycle.Observer<List<StatusItem>>() {
            @Override
            public void onChanged(List<StatusItem> callLogs) {
                // A null or empty list sets the tutorial tint target to true; any entries set it
                // to false.
                if (callLogs == null || callLogs.size() == 0) {
                    TutorialOverlay.getInstance().setTintTarget(true);
                } else {
                    TutorialOverlay.getInstance().setTintTarget(false);
                }

                allCalls = callLogs;
                filterCalls(ProfileNameObservable.getInstance().getName());
            }
        });
    }

    /**
     * Keeps entries whose title contains name ignoring case, and skips empty or null titles; for
     * example "an" keeps "Dan" and "ANNA" but not "Bob". An empty or null name copies allCalls
     * unchanged.
     */
    private void filterCalls(String name) {

        filteredCalls.clear();
        if (!TextUtils.isEmpty(name)) {
            if (allCalls != null && allCalls.size() > 0) {
                for (StatusItem callLog : allCalls) {
                    if (!TextUtils.isEmpty(callLog.getTitle()) && callLog.getTitle().toLowerCase().contains(name.toLowerCase())) {
                        filteredCalls.add(callLog);
                    }
                }
            }
        } else {
            if (allCalls != null) filteredCalls.addAll(allCalls);
        }

        // While the fragment is not visible, filteredCalls is still rebuilt, but the adapter keeps
        // its previous entries until a later filter runs while visible.
        if (isVisible() && adapter != null) {
            adapter.setEntries(filteredCalls);
            refreshList();
        }
    }

    private void refreshList() {
        if (adapter == null || getActivity() == null) return;

        // Posted to the UI thread because update() runs on whichever thread calls notifyObservers.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    adapter.notifyDataSetChanged();

                    // The empty view follows allCalls rather than the filtered list, so a filter
                    // with no matches leaves it hidden as long as any calls exist.
                    if (allCalls != null && allCalls.size() > 0) {
                        emptyView.setVisibility(View.GONE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlContactRoot:
                // The row tag is cast to StatusItem without a check; showDetails passes it as a
                // Parcelable under CALL_LOG.
                StatusItem call = (StatusItem) v.getTag();
                showDetails(call);
                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {

        if (v.getTag() instanceof StatusItem) {
            final StatusItem call = (StatusItem) v.getTag();

            PopupMenu popup = new PopupMenu(getContext(), v);
            popup.inflate(R.menu.call_log_item_menu);

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    switch (item.getItemId()) {
                        case R.id.optRemoveCallLog:
                            // The entry is deleted by its call id.
                            StatusRepository.deleteCall(getContext(), call.getCallId());
                            break;

                    }

                    // Nothing is removed from the adapter here; the list changes only when the
                    // repository LiveData emits again.
                    return false;
                }
            });

            popup.show();
        }
        // Returning true consumes the event, so no click follows the long press.
        return true;
    }

    private void showDetails(StatusItem statusItem) {


        Bundle data = new Bundle();
        data.putParcelable("CALL_LOG", statusItem);

        ActivityNavigator.openCall(getActivity(), data);
    }

    @Override
    public void onAttach(Context context) {
        // Both singletons are registered here and removed in onDetach, so they never call back
        // into a detached fragment.
        ProfileNameObservable.getInstance().addObserver(this);
        RefreshObservable.getInstance().addObserver(this);
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        ProfileNameObservable.getInstance().deleteObserver(this);
        RefreshObservable.getInstance().deleteObserver(this);
        super.onDetach();

    }

    @Override
    public void update(Observable o, Object arg) {
        // A name change refilters from allCalls; a refresh signal only redraws the entries already
        // held.
        if (o instanceof ProfileNameObservable) {
            ProfileNameObservable nameObservable = (ProfileNameObservable) o;
            filterCalls(nameObservable.getName());
        } else if (o instanceof RefreshObservable) {
            refreshList();
        }
    }
}
