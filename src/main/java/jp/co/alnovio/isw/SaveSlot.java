package jp.co.alnovio.isw;

import java.util.Comparator;

public final class SaveSlot implements Comparator<Object> {
    public boolean sdcard;
    public long timestamp;
    public String title;
    public int chapter;
    public int label;
    public int charaMode;
    public int page;
    public int slot;

    /**
     * Orders by timestamp, ascending, at one-second resolution: times in the same second compare
     * as equal, and 900 ms and 1100 ms give -1.
     */
    @Override
    public int compare(Object oLhs, Object oRhs) {
        long lLeft = ((SaveSlot)oLhs).timestamp;
        long lRight = ((SaveSlot)oRhs).timestamp;
        return Long.compare(lLeft / 1000L, lRight / 1000L);
    }
}
