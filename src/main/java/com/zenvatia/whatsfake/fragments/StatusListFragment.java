/*
 * Lists statuses from the repository with delete buttons and forwards row taps and deletions to
 * the host activity through OnStatusActionListener. Observation starts in onViewCreated. Each
 * emission recomputes every session's first unread index, hands the list to the adapter on the UI
 * thread and sets the tutorial dimming. A delete tap asks for confirmation before the repository
 * removes the status and the listener is told.
 */
package com.zenvatia.whatsfake.fragments;

import android.app.AlertDialog;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenvatia.whatsfake.R;
import com.zenvatia.whatsfake.adapters.StatusListAdapter;
import com.zenvatia.whatsfake.helpers.TutorialOverlay;
import com.zenvatia.whatsfake.model.ChatSession;
import com.zenvatia.whatsfake.room.dao2.AppRepository;
import com.zenvatia.whatsfake.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class StatusListFragment extends BaseFragment implements View.OnClickListener, View.OnLongClickListener {
    private RecyclerView statusList;
    private StatusListAdapter adapter;
    private List<ChatSession> statuses;
    /**
     * The host activity, set in onAttach only when it implements the interface and cleared in
     * onDetach. Every use checks it for null.
     */
    private OnStatusActionListener listener;

    public StatusListFragment() {

    }

    public static android.support.v4.app.Fragment newInstance(String title) {
        StatusListFragment fragment = new StatusListFragment();
        Bundle args = new Bundle();
        args.putString("FRAGMENT_TITLE", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_status_list, null);
        bindViews(rootView);
        return rootView;
    }

    private void bindViews(View root) {
        statusList = (RecyclerView) root.findViewById(R.id.rvStatus);
        statusList.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Loading waits for onViewCreated because loadStatuses needs statusList, which bindViews
        // assigns in onCreateView.
        loadStatuses();
    }

    private void loadStatuses() {
        LiveData<List<ChatSession>> statuses = AppRepository.ProfileRepository.getStatuses(getActivity());

        adapter = new StatusListAdapter(new ArrayList<ChatSession>(), this, this);
        statusList.setAdapter(adapter);

        // The observer is tied to the fragment's own lifecycle, not the view's.
        statuses.observe(this, new Observer<List<ChatSession>>() {
            @Override
            public void onChanged(List<ChatSession> chatSessions) {
                StatusListFragment.this.statuses = chatSessions;
                processStatuses();
                updateAdapter();

                // Dimming is on when the list is null or has exactly one item. An empty list and
                // lists of two or more items turn it off.
                if (StatusListFragment.this.statuses == null || StatusListFragment.this.statuses.size() == 1) {
                    TutorialOverlay.getInstance().setDimBackground(true);
                } else {
                    TutorialOverlay.getInstance().setDimBackground(false);
                }
            }
        });
    }

    private void processStatuses() {
        if (statuses != null) {
            for (int i = 0; i < statuses.size(); i++) {
                ChatSession chatSession = statuses.get(i);
                // The return value is not needed here, so the call is made only for the unread
                // state it leaves on each session before the adapter shows it.
                AppUtils.setFirstUnreadIndex(chatSession);
            }
        }
    }

    private void updateAdapter() {
        if (adapter != null && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.setEntries(statuses);
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ibDelete:
                if (view.getTag() instanceof ChatSession) {
                    ChatSession session = (ChatSession) view.getTag();
                    // Only sessions with an inner status can be deleted, because deleteStatus
                    // passes session.getStatus() to the repository.
                    if (session != null && session.getStatus() != null) {
                        confirmDelete(session);
                    }
                }
                break;

            case R.id.rlContactRoot:
                if (view.getTag() instanceof ChatSession) {
                    ChatSession session = (ChatSession) view.getTag();
                    if (listener != null) {
                        listener.onStatusClicked(session);
                    }
                }
                break;


        }
    }

    private void confirmDelete(final ChatSession session) {
        // The dialog can be cancelled, and the negative button only dismisses it, so only the
        // positive button reaches deleteStatus.
        new AlertDialog.Builder(getContext())
                .setCancelable(true)
                .setTitle(R.string.remove_status)
                .setMessage(R.string.are_you_sure)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        deleteStatus(session);
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        }).show();
    }

    private void deleteStatus(ChatSession session) {
        // Without an activity, nothing is deleted and the listener is not told.
        if (getActivity() != null) {
            AppRepository.ProfileRepository.deleteStatus(getActivity(), session.getStatus());

            if (listener != null) {
                listener.onStatusDeleted(session);
            }
        }
    }

    @Override
    public boolean onLongClick(View view) {
        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Hosts that don't implement the interface still work, but taps and deletions are not
        // forwarded to them.
        if (context instanceof StatusListFragment.OnStatusActionListener) {
            listener = (OnStatusActionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Implemented by the host activity, which receives row taps and confirmed deletions.
     */
    public interface OnStatusActionListener {
        void onStatusClicked(ChatSession status);

        void onStatusDeleted(ChatSession session);
    }
}
