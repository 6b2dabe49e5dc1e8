// Stand-in for okandroid's RecyclerViewGroupAdapter: items in groups; group id = view type.
package com.okandroid.boot.widget;

import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public abstract class RecyclerViewGroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface HolderUpdate {
        void onHolderUpdate(Object item, int position);
    }

    private final TreeMap<Integer, List<Object>> mGroups = new TreeMap<>();

    public RecyclerViewGroupAdapter(RecyclerView recyclerView) {
    }

    public void setGroupItems(int groupId, @Nullable List<?> items) {
        getGroup(groupId).clear();
        appendGroupItems(groupId, items);
    }

    public void appendGroupItems(int groupId, @Nullable List<?> items) {
        if (items != null) {
            getGroup(groupId).addAll(items);
        }
    }

    /**
     * Returns {positionStart, itemCount} of the removed items, or null when the group was empty.
     */
    @Nullable
    public int[] clearGroupItems(int groupId) {
        List<Object> group = getGroup(groupId);
        if (group.isEmpty()) {
            return null;
        }
        int start = 0;
        for (List<Object> before : mGroups.headMap(groupId).values()) {
            start += before.size();
        }
        int[] range = {start, group.size()};
        group.clear();
        return range;
    }

    @Nullable
    public int[] removeItem(int position) {
        int[] location = locate(position);
        if (location == null) {
            return null;
        }
        mGroups.get(location[0]).remove(location[1]);
        return new int[]{position, 1};
    }

    public int getGroupItemCount(int groupId) {
        return getGroup(groupId).size();
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (List<Object> group : mGroups.values()) {
            count += group.size();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        return locate(position)[0];
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HolderUpdate) {
            int[] location = locate(position);
            ((HolderUpdate) holder).onHolderUpdate(mGroups.get(location[0]).get(location[1]), position);
        }
    }

    private List<Object> getGroup(int groupId) {
        List<Object> group = mGroups.get(groupId);
        if (group == null) {
            group = new ArrayList<>();
            mGroups.put(groupId, group);
        }
        return group;
    }

    /**
     * Returns {groupId, index in group} for an adapter position, or null when out of range.
     */
    @Nullable
    private int[] locate(int position) {
        int offset = position;
        for (Map.Entry<Integer, List<Object>> entry : mGroups.entrySet()) {
            int size = entry.getValue().size();
            if (offset >= 0 && offset < size) {
                return new int[]{entry.getKey(), offset};
            }
            offset -= size;
        }
        return null;
    }
}
