/*
 * Shows the entries of one status in a list and keeps them current by observing a LiveData query
 * from AppRepository. The host switches the status through onStatusUpdated and onStatusCleared,
 * and each call re-subscribes through loadStatus. The adapter's delete and view-count buttons call
 * back into onClick. They lead to repository deletes or updates plus MediaCache file removal, and
 * the observed query is then left to refresh the list.
 */
package com.zenvatia.whatsfake.fragments;

import android.app.AlertDialog;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenvatia.whatsfake.R;
import com.zenvatia.whatsfake.adapters.StatusEntryAdapter;
import com.zenvatia.whatsfake.model.ChatSession;
import com.zenvatia.whatsfake.room.dao2.AppRepository;
import com.zenvatia.whatsfake.room.entity.ChatDraft;
import com.zenvatia.whatsfake.util.MediaCache;

import java.util.ArrayList;

/**
 * Lists the entries of the status chosen on the status list page (my status until one is chosen),
 * with delete and view-count actions.
 */
public class StatusEntryFragment extends BaseFragment implements View.OnClickListener, View.OnLongClickListener {
    private RecyclerView entryList;
    private StatusEntryAdapter adapter;
    /**
     * The status shown, replaced by each non-null emission of statusData. When null, my status is
     * loaded.
     */
    private ChatSession status;
    /**
     * The query currently observed. It is kept so that its observers can be removed before a new
     * query replaces it.
     */
    private LiveData<ChatSession> statusData;

    public StatusEntryFragment() {

    }

    public static Fragment newInstance(String title, ChatSession status) {
        StatusEntryFragment fragment = new StatusEntryFragment();
        Bundle args = new Bundle();
        args.putString("FRAGMENT_TITLE", title);
        // The status may be null, which selects my status.
        args.putParcelable("STATUS", status);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The null check keeps a status already set through onStatusUpdated before onCreate from
        // being overwritten by the argument.
        if (status == null && getArguments() != null) {
            status = getArguments().getParcelable("STATUS");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_status_entry, container, false);
        entryList = (RecyclerView) rootView.findViewById(R.id.rvStatusEntries);
        entryList.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new StatusEntryAdapter(new ArrayList<ChatDraft>(), this, this);
        entryList.setAdapter(adapter);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading starts after the adapter exists, because onChanged writes into it.
        loadStatus();
    }

    /**
     * Observes the chosen status, or my status when none is chosen. The previous status stops
     * being observed.
     */
    private void loadStatus() {
        if (getActivity() == null) {
            return;
        }
        if (statusData != null) {
            // Without this, updates from the previous status's query would keep overwriting the
            // list.
            statusData.removeObservers(this);
        }
        if (status != null && status.getStatus() != null) {
            statusData = AppRepository.ProfileRepository.getStatus(getActivity(), status.getStatus().getId());
        } else {
            statusData = AppRepository.ProfileRepository.getMyStatus(getActivity());
        }
        // The observer is bound to the fragment's lifecycle, so updates stop while it is stopped.
        // A null emission keeps the last status but passes null entries to the adapter.
        statusData.observe(this, new Observer<ChatSession>() {
            @Override
            public void onChanged(ChatSession chatSession) {
                if (chatSession != null) {
                    status = chatSession;
                }
                adapter.setEntries(chatSession != null ? chatSession.getEntries() : null);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Id of the status shown, null until it is known.
     */
    public Long getStatusId() {
        if (status != null && status.getStatus() != null) {
            return status.getStatus().getId();
        }
        return null;
    }

    public void onStatusUpdated(ChatSession session) {
        // Replaces the status even if it is null, which then falls back to my status, and
        // re-subscribes.
        status = session;
        loadStatus();
    }

    /**
     * A removed status that is shown gives way to my status.
     */
    public void onStatusCleared(ChatSession session) {
        if (session != null && session.getStatus() != null) {
            Long clearedId = session.getStatus().getId();
            // equals is false when no status is known yet, so nothing is reloaded.
            if (clearedId.equals(getStatusId())) {
                status = null;
                loadStatus();
            }
        }
    }

    /**
     * Removes every entry of the status shown, and their images.
     */
    public void clearEntries() {
        // Works on the entries of the last emitted status. The images go with the media subfolder
        // named after the status id, e.g. status 7 uses folder "7".
        if (status != null && status.getEntries() != null && getActivity() != null) {
            AppRepository.ProfileRepository.deleteDrafts(getActivity().getApplicationContext(), status.getEntries());
            MediaCache.getInstance().clearSubfolder(String.valueOf(getStatusId()), MediaCache.MediaType.STATUS);
        }
    }

    @Override
    public void onClick(View view) {
        // Only views whose tag is a ChatDraft are handled; any other tap is ignored.
        if (!(view.getTag() instanceof ChatDraft)) {
            return;
        }
        ChatDraft entry = (ChatDraft) view.getTag();
        switch (view.getId()) {
            case R.id.ibDelete:
                confirmDelete(entry);
                break;
            case R.id.tvSeenCount:
                showViewCountPicker(entry);
                break;
        }
    }

    /**
     * Nothing is deleted unless the positive button is pressed; cancel only closes the dialog.
     */
    private void confirmDelete(final ChatDraft entry) {
        new AlertDialog.Builder(getContext())
                .setCancelable(true)
                .setTitle(R.string.remove_status_entry)
                .setMessage(R.string.are_you_sure)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        deleteEntry(entry);
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        }).show();
    }

    private void deleteEntry(ChatDraft entry) {
        if (getActivity() != null) {
            AppRepository.ProfileRepository.deleteDraft(getActivity().getApplicationContext(), entry);
            if (entry.getMediaPath() != null) {
                // The file is looked up in the folder named after the entry's parent status id.
                MediaCache.getInstance().deleteFileIn(entry.getMediaPath(), String.valueOf(entry.getParentId()), MediaCache.MediaType.STATUS);
            }
        }
    }

    private void showViewCountPicker(final ChatDraft entry) {
        // Item i reads as the number i, so the chosen position is the count itself: tapping "42"
        // stores 42.
        String[] countList = new String[100];
        for (int i = 0; i < countList.length; i++) {
            countList[i] = String.valueOf(i);
        }
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.status_view_count)
                .setItems(countList, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        if (getActivity() != null) {
                            entry.setViewCount(which);
                            AppRepository.ProfileRepository.updateDraft(getActivity().getApplicationContext(), entry);
                        }
                    }
                }).show();
    }

    @Override
    public boolean onLongClick(View view) {
        // Returning false leaves the long press unconsumed.
        return false;
    }
}
