package jp.co.alnovio.isw;

import java.util.Comparator;

public final class SaveSlot implements Comparator<Object> {
    public boolean selected;
    public long timestamp;
    public String title;
    public int chapter;
    public int stage;
    public int episode;
    public int page;
    public int slot;

    /**
     * Orders by timestamp, ascending, at one-second resolution. A 1500 ms gap gives 1, and gaps
     * under 1000 ms compare as equal.
     */
    @Override
    public int compare(Object oLhs, Object oRhs) {
        long lLeft = ((SaveSlot)oLhs).timestamp;
        long lRight = ((SaveSlot)oRhs).timestamp;
        return ((int) ((lLeft - lRight) / 1000L));
    }
}
