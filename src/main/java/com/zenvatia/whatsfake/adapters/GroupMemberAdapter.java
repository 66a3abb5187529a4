/*
 * Lists group members by name, with each name drawn in the member's own color and optional edit
 * and delete buttons on each row. The list starts as null, so no rows show until resetMembers or
 * setMembers supplies one. Neither of those methods notifies the RecyclerView, so refresh must be
 * called after them. One click listener is attached to each row, its edit button and its delete
 * button, and each of those views carries the bound GroupMember as its tag.
 */
package com.zenvatia.whatsfake.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvatia.whatsfake.R;
import com.zenvatia.whatsfake.room.entity.GroupMember;

import java.util.ArrayList;
import java.util.List;

public class GroupMemberAdapter extends RecyclerView.Adapter<GroupMemberAdapter.MemberViewHolder> {

    private List<GroupMember> members;
    /**
     * Fixed at construction; when true, bindMember shows the edit container and tags its buttons
     * with the member.
     */
    private boolean showEditButtons;
    private View.OnClickListener clickListener;

    public GroupMemberAdapter(boolean showEdit, View.OnClickListener listener) {
        showEditButtons = showEdit;
        clickListener = listener;
    }


    @Override
    public MemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_group_member_list_item, parent, false);
        itemView.setOnClickListener(clickListener);
        // The listener is also handed to the holder, which attaches it to the edit and delete
        // buttons.
        return new MemberViewHolder(itemView, clickListener);
    }

    @Override
    public void onBindViewHolder(MemberViewHolder holder, int position) {
        bindMember(holder, position);
    }



    class MemberViewHolder extends RecyclerView.ViewHolder {
        ImageView color;
        TextView name;
        ViewGroup editContainer;
        ImageButton editButton, deleteButton;

        public MemberViewHolder(View itemView, View.OnClickListener listener) {
            super(itemView);
            color = (ImageView) itemView.findViewById(R.id.ivMemberColor);
            name = (TextView) itemView.findViewById(R.id.tvMemberName);
            editContainer = (ViewGroup) itemView.findViewById(R.id.llEditButtonContainer);
            editButton = (ImageButton) itemView.findViewById(R.id.ibEditMember);
            deleteButton = (ImageButton) itemView.findViewById(R.id.ibDeleteMember);
            editButton.setOnClickListener(listener);
            deleteButton.setOnClickListener(listener);
        }
    }

    public void bindMember(MemberViewHolder holder, int position) {
        // Guards against a position past the end of the list; in that case the row is left
        // unchanged.
        if (position < members.size()) {
            GroupMember member = members.get(position);
            holder.name.setText(member.getName());
            holder.name.setTextColor(member.getColor());
            holder.itemView.setTag(member);
            if (showEditButtons) {
                holder.editContainer.setVisibility(View.VISIBLE);
                holder.editButton.setTag(member);
                holder.deleteButton.setTag(member);
            }
        }

    }

    @Override
    public int getItemCount() {
        return members != null ? members.size() : 0;
    }


    /**
     * Puts me first when it is non-null, then every entry of members; a null members list throws
     * from addAll. If setMembers ran earlier, the list cleared here is the caller's own list.
     */
    public void resetMembers(GroupMember me, List<GroupMember> members) {
        if (this.members == null) this.members = new ArrayList<>();
        this.members.clear();
        if (me != null) {
            this.members.add(me);
        }
        this.members.addAll(members);
    }

    /**
     * Redraws every row from the current list.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    public void setMembers(List<GroupMember> members) {
        this.members = members;
    }
}
