/*
 * Six tabs, each with a lowercase key, a position from 0 to 5 and a Korean label.
 */
package com.example.jaitsign.data.initSet;

public enum TabType {
    OUTPATIENT("outpatient", 0, "외래"),
    INPATIENT("inpatient", 1, "입원"),
    SURGERY("surgery", 2, "수술"),
    TEMP_SAVE("temp_save", 3, "임시저장"),
    RECORD("record", 4, "기록"),
    TEMPSHARE("tempshare", 5, "임시공유");

    private final String key;
    /**
     * The position follows declaration order, so it currently equals ordinal().
     */
    private final int position;
    private final String label;

    TabType(String key, int position, String label) {
        this.key = key;
        this.position = position;
        this.label = label;
    }

    public String getKey() {
        return key;
    }

    public int getPosition() {
        return position;
    }

    public String getLabel() {
        return label;
    }
}
