package com.evralix.sharearn.model;

/**
 * Immutable task category from the config's category_list: its id and display name.
 */
public class TaskCategory {
    private int mId;
    private String mName;

    /**
     * No checks: any id and a null name are kept as given.
     */
    public TaskCategory(int id, String name) {
        mId = id;
        mName = name;
    }

    public int getmId() {
        return mId;
    }

    public String getmName() {
        return mName;
    }
}
