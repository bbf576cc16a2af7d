/*
 * Holds the four announcement states, each with a fixed integer key for storage and a lookup back
 * from that key.
 */
package site.obvoro.common.admin.bo;

/**
 * 公告状态：待发布、已发布、已撤销、已作废（作废后不可再发布）
 */
public enum AnnouncementState {
    待发布(0),
    已发布(1),
    已撤销(2),
    已作废(3);

    private final int key;

    AnnouncementState(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }

    /**
     * Scans the values linearly. An unknown key such as 4 throws IllegalArgumentException instead
     * of returning null.
     */
    public static AnnouncementState valueOf(int key) {
        for (AnnouncementState item : values())
            if (item.key == key)
                return item;
        throw new IllegalArgumentException("公告状态错误：" + key);
    }
}
