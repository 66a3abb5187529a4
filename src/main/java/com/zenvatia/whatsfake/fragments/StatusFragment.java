/*
 * Shows the status screen: the user's own status as a segmented ring around the profile picture,
 * and a list of contacts' statuses with unviewed ones first and fully viewed ones after a null
 * separator. Two repository LiveData sources drive it. The contact list goes through
 * filterStatuses and then refreshAdapter, and the user's own status goes through updateMyStatusUi,
 * which redraws the ring and the picture. Either source having entries turns off the tutorial
 * shadow that onCreateView turns on. While attached, a status event reloads the picture and a
 * refresh event pushes the current list to the adapter again.
 */
package com.zenvatia.whatsfake.fragments;

import android.arch.lifecycle.LiveData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvatia.whatsfake.MainActivity;
import com.zenvatia.whatsfake.R;
import com.zenvatia.whatsfake.StatusViewActivity;
import com.zenvatia.whatsfake.adapters.StatusAdapter;
import com.zenvatia.whatsfake.helpers.PermissionHelper;
import com.zenvatia.whatsfake.helpers.TutorialOverlay;
import com.zenvatia.whatsfake.model.ChatSession;
import com.zenvatia.whatsfake.observer.RefreshObservable;
import com.zenvatia.whatsfake.observer.StatusObservable;
import com.zenvatia.whatsfake.room.dao2.AppRepository;
import com.zenvatia.whatsfake.room.entity.ChatDraft;
import com.zenvatia.whatsfake.util.AppUtils;
import com.zenvatia.whatsfake.util.MediaCache;
import com.zenvatia.whatsfake.views.CircleImageView;
import com.zenvatia.whatsfake.views.SplitBorderLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class StatusFragment extends BaseFragment implements View.OnClickListener, View.OnLongClickListener, Observer {
    private CircleImageView profilePic;
    private RecyclerView statusList;
    private StatusAdapter adapter;
    private List<ChatSession> statuses;
    private SplitBorderLayout statusRing;
    private ImageView addButton;
    private TextView recentStatusLabel;
    private ChatSession myStatus;
    /**
     * File name looked up in the profile media cache when the user's status has no usable image to
     * show in the header picture.
     */
    private String profilePicName = "my_profile_pic.png";

    public StatusFragment() {

    }

    /**
     * The title goes into the arguments bundle under FRAGMENT_TITLE so it survives when the
     * framework recreates the fragment through the empty constructor.
     */
    public static android.support.v4.app.Fragment newInstance(String title) {
        StatusFragment fragment = new StatusFragment();
        Bundle args = new Bundle();
        args.putString("FRAGMENT_TITLE", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_status, null);
        bindViews(rootView);
        // The shadow is switched on before either LiveData is observed, and either observer
        // switches it off once there is at least one status entry.
        TutorialOverlay.getInstance().setDrawShadow(true);
        loadStatuses();
        loadMyStatus();
        return rootView;
    }

    private void bindViews(View root) {
        profilePic = (CircleImageView) root.findViewById(R.id.civProfilePic);
        statusRing = (SplitBorderLayout) root.findViewById(R.id.rlProfilePicContainer);
        addButton = (ImageView) root.findViewById(R.id.ivAddButton);
        recentStatusLabel = (TextView) root.findViewById(R.id.tvRecentStatus);
        statusList = (RecyclerView) root.findViewById(R.id.rvStatusList);
        statusList.setLayoutManager(new LinearLayoutManager(getContext()));

        root.findViewById(R.id.rlMainContainer).setOnClickListener(this);
    }

    private void loadStatuses() {
        LiveData<List<ChatSession>> statuses = AppRepository.ProfileRepository.getContactStatuses(getActivity());

        // The adapter starts with an empty list so the RecyclerView is usable before the first
        // LiveData emission. The fragment serves as both its click and long-click listener.
        adapter = new StatusAdapter(new ArrayList<ChatSession>(), this, this);
        statusList.setAdapter(adapter);

        // Observing with the view lifecycle owner ends the subscription when the view is
        // destroyed, so recreating the view does not stack observers.
        statuses.observe(getViewLifecycleOwner(), new android.arch.lifecycle.Observer<List<ChatSession>>() {
            @Override
            public void onChanged(List<ChatSession> chatSessions) {
                // The emitted list object itself is kept and then mutated in place by
                // filterStatuses, and the adapter receives that same instance.
                StatusFragment.this.statuses = chatSessions;
                filterStatuses();
                refreshAdapter();

                if (StatusFragment.this.statuses != null && StatusFragment.this.statuses.size() > 0) {
                    TutorialOverlay.getInstance().setDrawShadow(false);
                }
            }
        });
    }

    private void loadMyStatus() {
        LiveData<ChatSession> profileData = AppRepository.ProfileRepository.getMyStatus(getContext());
        observeMyStatus(profileData);
    }

    private void observeMyStatus(LiveData<ChatSession> profileData) {
        profileData.observe(getViewLifecycleOwner(), new android.arch.lifecycle.Observer<ChatSession>() {
            @Override
            public void onChanged(ChatSession chatSession) {
                myStatus = chatSession;
                updateMyStatusUi();

                if (myStatus != null && myStatus.getEntries() != null && myStatus.getEntries().size() > 0) {
                    TutorialOverlay.getInstance().setDrawShadow(false);
                }
            }
        });
    }

    /**
     * When the fragment has no activity, the update is dropped, so the ring and picture keep their
     * previous state until the next emission.
     */
    private void updateMyStatusUi() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The first unread index is recomputed on every change before the ring is
                    // drawn, and updateStatusRing then reads myStatus.getPosition() as the seen
                    // count.
                    AppUtils.setFirstUnreadIndex(myStatus);

                    updateStatusRing();
                    loadProfilePic();
                }
            });
        }
    }

    private void updateStatusRing() {

        // With 3 entries and a position of 1, the ring shows 3 segments, 1 of them seen, and the
        // add button is hidden. With a null status or no entries, the border is removed and the
        // add button appears instead.
        if (myStatus != null && myStatus.getEntries() != null && myStatus.getEntries().size() > 0) {
            statusRing.setShowBorder(true);
            statusRing.setTotalSplits(myStatus.getEntries().size());
            statusRing.setSeen(myStatus.getPosition());

            addButton.setVisibility(View.GONE);
        } else {
            statusRing.setShowBorder(false);
            statusRing.setTotalSplits(0);
            statusRing.setSeen(0);

            addButton.setVisibility(View.VISIBLE);
        }
    }

    private void filterStatuses() {
        if (statuses != null) {
            // The loop walks backwards so removals do not shift entries that are still unvisited.
            // Null sessions are not removed here.
            for (int i = statuses.size() - 1; i >= 0; i--) {
                ChatSession session = statuses.get(i);
                if (session != null && (session.getEntries() == null || session.getEntries().size() == 0)) {
                    statuses.remove(session);
                }
            }

            List<ChatSession> seenStatuses = new ArrayList<>();
            // Sessions whose first unread index equals their entry count are fully seen and move
            // to seenStatuses; i-- revisits the slot the removal shifted. For example, [A with 2
            // of 2 seen, B with 0 of 3 seen] leaves [B] here and finishes as [B, null, A].
            for (int i = 0; i < statuses.size(); i++) {
                ChatSession chatSession = statuses.get(i);
                int unreadIndex = AppUtils.setFirstUnreadIndex(chatSession);
                if (unreadIndex == chatSession.getEntries().size()) {
                    seenStatuses.add(statuses.remove(i));
                    i--;
                }
            }

            // This is checked before the separator and seen statuses are appended, so the label
            // appears only when at least one status is still unviewed.
            if (statuses.size() > 0) {
                recentStatusLabel.setVisibility(View.VISIBLE);
            } else {
                recentStatusLabel.setVisibility(View.GONE);
            }

            // a null entry separates the fully seen statuses from the recent ones
            if (seenStatuses.size() > 0) {
                statuses.add(null);
                statuses.addAll(seenStatuses);
            }
        }
    }

    private void refreshAdapter() {
        if (adapter != null && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Any exception from the adapter update is printed and swallowed, so the
                        // list keeps its previous contents.
                        adapter.replaceItems(statuses);
                        adapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * The picture is chosen in this order: the media of the last entry of the user's status,
     * cached under the status id; then the saved profile file, if storage can be read and the file
     * is longer than 50 bytes, decoded at 150x150; then the default drawable.
     */
    private void loadProfilePic() {
        if (getActivity() != null) {
            try {
                String image = null;
                if (myStatus != null && myStatus.getEntries() != null && myStatus.getEntries().size() > 0) {
                    ChatDraft status = myStatus.getEntries().get(myStatus.getEntries().size() - 1);
                    image = status.getMediaPath();

                    if (!TextUtils.isEmpty(image)) {
                        try {
                            MediaCache.displayImageResized(image, String.valueOf(myStatus.getStatus().getId()), MediaCache.MediaType.STATUS, R.drawable.default_user, profilePic, true);
                            // The early return skips the default drawable. A failure here falls
                            // through to the saved profile file instead.
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                if (PermissionHelper.getInstance().hasReadStoragePermission(getActivity())) {
                    image = MediaCache.getInstance().getFilePath(profilePicName, null, MediaCache.MediaType.PROFILE);

                    if (!TextUtils.isEmpty(image)) {
                        File profilePicFile = new File(image);
                        if (profilePicFile.exists() && profilePicFile.length() > 50) {
                            Bitmap bitmap = MediaCache.decodeSampledFile(image, 150, 150);
                            profilePic.setImageBitmap(bitmap);
                            return;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            profilePic.setImageResource(R.drawable.default_user);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // List rows carry their ChatSession in the view tag, and rows without one are ignored.
            case R.id.rlRoot:
                if (view.getTag() instanceof ChatSession) {
                    openStatus((ChatSession) view.getTag());
                }
                break;

            case R.id.rlMainContainer:
                // myStatus may still be null before the first load, in which case openStatus falls
                // back to the status editor.
                openStatus(myStatus);
                break;
        }
    }

    private void openStatus(ChatSession session) {
        try {
            // A status opens only when it has messages and an inner session; anything else,
            // including the user's empty status, leads to openStatusEditor.
            if (session != null && session.getEntries() != null && session.getEntries().size() > 0 && session.getStatus() != null) {
                // STATUS_VIEWED_COUNT passes the session position. IS_MY_STATUS compares
                // references, so it is true only for the exact object held in myStatus.
                Intent statusView = new Intent(getActivity(), StatusViewActivity.class);
                statusView.putExtra("STATUS_ID", session.getStatus().getId());
                statusView.putExtra("STATUS_VIEWED_COUNT", session.getPosition());
                statusView.putExtra("IS_MY_STATUS", session == myStatus);

                startActivity(statusView);
            } else if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).openStatusEditor();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // Returning false leaves long clicks unconsumed, so the normal click handling still
        // applies.
        return false;
    }

    @Override
    public void onAttach(Context context) {
        // Both singletons hold the fragment only between onAttach and onDetach, so update is not
        // called on a detached fragment.
        StatusObservable.getInstance().addObserver(this);
        RefreshObservable.getInstance().addObserver(this);
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        StatusObservable.getInstance().deleteObserver(this);
        RefreshObservable.getInstance().deleteObserver(this);
        super.onDetach();
    }

    @Override
    public void update(Observable observable, Object arg) {
        // A status event only reloads the picture. A refresh event re-sends the already filtered
        // list without reloading it from the repository.
        if (observable instanceof StatusObservable) {
            loadProfilePic();
        } else if (observable instanceof RefreshObservable) {
            refreshAdapter();
        }
    }
}
