package com.ixnotia.admediation.type;

/**
 * Grade of a cache group. Each grade is a bit, so grades combine into masks; a lower value is a
 * better grade, so sorting by value puts High first. Default is the grade of an adapter no group
 * has graded.
 */
public enum DGAdCacheGroupGrade {
    High(1),
    Middle(1 << 1),
    Low(1 << 2),
    Default(1 << 3);

    private final long mValue;

    DGAdCacheGroupGrade(long value) {
        mValue = value;
    }

    public long getValue() {
        return mValue;
    }

    /**
     * The mask of every grade.
     */
    public static long allValues() {
        long mask = 0;
        for (DGAdCacheGroupGrade grade : values()) {
            mask |= grade.mValue;
        }
        return mask;
    }
}
