package com.ixnotia.admediation;

import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.type.DGAdCacheGroupGrade;
import com.ixnotia.admediation.type.DGAdPlatform;
import com.ixnotia.admediation.type.DGAdType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * The loaded adapters of every placement, per ad type, in the order they were cached. Queries
 * only see live adapters (neither invalidated nor expired); popCache and refresh drop the others.
 */
public class DGAdCacheDataBase {

    public interface DGAdCacheDataBaseListener {
        void onCacheDidInsert(DGAdCacheDataBase cache, DGAdAdapter adapter);

        void onCacheDidRemove(DGAdCacheDataBase cache, DGAdAdapter adapter);
    }

    private static final long ALL = DGAdCacheGroupGrade.allValues();
    private static DGAdCacheDataBase sInstance = null;

    private final Map<DGAdType, ArrayList<DGAdAdapter>> mCaches = new HashMap<>();
    private DGAdCacheDataBaseListener mListener = null;

    public static synchronized DGAdCacheDataBase getInstance() {
        if (sInstance == null) {
            sInstance = new DGAdCacheDataBase();
        }
        return sInstance;
    }

    public void setListener(DGAdCacheDataBaseListener listener) {
        mListener = listener;
    }

    /**
     * Best first: the better (lower) grade value, then the higher price; otherwise cache order.
     */
    private static final Comparator<DGAdAdapter> RANK = new Comparator<DGAdAdapter>() {
        @Override
        public int compare(DGAdAdapter lhs, DGAdAdapter rhs) {
            int byGrade = Long.compare(lhs.getGrade().getValue(), rhs.getGrade().getValue());
            return byGrade != 0 ? byGrade : Double.compare(rhs.getPrice(), lhs.getPrice());
        }
    };

    public static void sort(ArrayList<DGAdAdapter> adapters) {
        Collections.sort(adapters, RANK);
    }

    public void pushCache(DGAdAdapter adapter) {
        if (adapter == null) {
            return;
        }
        list(adapter.getAdType()).add(adapter);
        DGAdLog.d("pushCache:%s %s %s", adapter.getAdType(), adapter.getPlatformId(), adapter.sdkPlacementId());
        if (mListener != null) {
            mListener.onCacheDidInsert(this, adapter);
        }
    }

    /**
     * Takes out the best live adapter of this SDK placement id (ranked as sort ranks them, the
     * oldest of equals), or null. Dead adapters of the id are removed too.
     */
    public DGAdAdapter popCache(DGAdType adType, String sdkId) {
        ArrayList<DGAdAdapter> list = list(adType);
        DGAdAdapter best = null;
        for (int i = 0; i < list.size(); ) {
            DGAdAdapter adapter = list.get(i);
            if (sameId(adapter, sdkId) && !isAlive(adapter)) {
                remove(list, i);
                adapter.invalidate();
                continue;
            }
            if (sameId(adapter, sdkId) && (best == null || RANK.compare(adapter, best) < 0)) {
                best = adapter;
            }
            i++;
        }
        return best != null ? remove(list, list.indexOf(best)) : null;
    }

    /**
     * Takes out every adapter of this SDK placement id, oldest first (dead ones included, for the
     * caller to invalidate).
     */
    public ArrayList<DGAdAdapter> popAllCaches(DGAdType adType, String sdkId) {
        ArrayList<DGAdAdapter> popped = new ArrayList<>();
        ArrayList<DGAdAdapter> list = list(adType);
        for (int i = 0; i < list.size(); ) {
            if (sameId(list.get(i), sdkId)) {
                popped.add(remove(list, i));
            } else {
                i++;
            }
        }
        return popped;
    }

    public boolean hasCache(DGAdType adType) {
        return !find(adType, null, null, ALL).isEmpty();
    }

    public boolean hasCache(DGAdType adType, String sdkId) {
        for (DGAdAdapter adapter : list(adType)) {
            if (sameId(adapter, sdkId) && isAlive(adapter)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasCache(DGAdType adType, DGAdPlatform platform) {
        return getCache(adType, platform, ALL) != null;
    }

    public boolean hasCache(DGAdType adType, long gradeMask) {
        return !find(adType, null, null, gradeMask).isEmpty();
    }

    public boolean hasCache(DGAdType adType, DGAdPlatform platform, long gradeMask) {
        return getCache(adType, platform, gradeMask) != null;
    }

    /**
     * The oldest live adapter of this platform within the grade mask, left in the cache; or null.
     */
    public DGAdAdapter getCache(DGAdType adType, DGAdPlatform platform, long gradeMask) {
        ArrayList<DGAdAdapter> found = find(adType, platform, null, gradeMask);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * A new list of the live adapters, in cache order.
     */
    public ArrayList<DGAdAdapter> getCaches(DGAdType adType) {
        return find(adType, null, null, ALL);
    }

    public ArrayList<DGAdAdapter> getCaches(DGAdType adType, long gradeMask) {
        return find(adType, null, null, gradeMask);
    }

    public ArrayList<DGAdAdapter> getCaches(DGAdType adType, ArrayList<String> platformIds) {
        return find(adType, null, platformIds, ALL);
    }

    public int cacheCount(DGAdType adType) {
        return getCaches(adType).size();
    }

    /**
     * Live adapters whose grade is in the mask.
     */
    public int cacheCount(DGAdType adType, long gradeMask) {
        return getCaches(adType, gradeMask).size();
    }

    /**
     * Live adapters priced above price.
     */
    public int countHigher(DGAdType adType, double price) {
        int count = 0;
        for (DGAdAdapter adapter : getCaches(adType)) {
            if (adapter.getPrice() > price) {
                count++;
            }
        }
        return count;
    }

    /**
     * Removes and invalidates the dead adapters of this type.
     */
    public void refresh(DGAdType adType) {
        ArrayList<DGAdAdapter> list = list(adType);
        for (int i = 0; i < list.size(); ) {
            DGAdAdapter adapter = list.get(i);
            if (isAlive(adapter)) {
                i++;
            } else {
                remove(list, i).invalidate();
            }
        }
    }

    /**
     * Removes and invalidates this adapter; false when it is not cached.
     */
    public boolean invalidate(DGAdAdapter adapter) {
        ArrayList<DGAdAdapter> list = list(adapter.getAdType());
        int index = list.indexOf(adapter);
        if (index < 0) {
            return false;
        }
        remove(list, index).invalidate();
        return true;
    }

    private ArrayList<DGAdAdapter> list(DGAdType adType) {
        ArrayList<DGAdAdapter> list = mCaches.get(adType);
        if (list == null) {
            list = new ArrayList<>();
            mCaches.put(adType, list);
        }
        return list;
    }

    private DGAdAdapter remove(ArrayList<DGAdAdapter> list, int index) {
        DGAdAdapter adapter = list.remove(index);
        if (mListener != null) {
            mListener.onCacheDidRemove(this, adapter);
        }
        return adapter;
    }

    private static boolean isAlive(DGAdAdapter adapter) {
        return !adapter.isInvalidated() && !adapter.isExpired();
    }

    private static boolean sameId(DGAdAdapter adapter, String sdkId) {
        return sdkId != null && sdkId.equals(adapter.sdkPlacementId());
    }

    /**
     * Live adapters in cache order within the grade mask, narrowed by platform and platform ids
     * when given.
     */
    private ArrayList<DGAdAdapter> find(DGAdType adType, DGAdPlatform platform, ArrayList<String> platformIds,
                                        long gradeMask) {
        ArrayList<DGAdAdapter> found = new ArrayList<>();
        for (DGAdAdapter adapter : list(adType)) {
            if (!isAlive(adapter)
                    || (platform != null && platform != adapter.getPlatform())
                    || (platformIds != null && !platformIds.contains(adapter.getPlatformId()))
                    || (gradeMask & adapter.getGrade().getValue()) == 0) {
                continue;
            }
            found.add(adapter);
        }
        return found;
    }

}
