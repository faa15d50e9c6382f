package com.seldalin.tv;

import java.util.AbstractList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * An ordered favorite list that remembers its own cache value and id set,
 * so membership checks and cache lookups are field reads.
 */
final class FavoriteList extends AbstractList<Integer> {
    /**
     * The given list is kept, not copied. membership and cacheValue are computed once, so later
     * changes to that list are not reflected in them.
     */
    private final List<Integer> order;
    final Set<Integer> membership;
    final String cacheValue;

    FavoriteList(final List<Integer> order) {
        this.order = order;
        this.membership = Collections.unmodifiableSet(new HashSet<>(order));
        this.cacheValue = AppState.favoriteCacheValue(order);
    }

    @Override
    public Integer get(final int index) {
        return order.get(index);
    }

    @Override
    public int size() {
        return order.size();
    }

    @Override
    public boolean contains(final Object id) {
        // Set lookup instead of a scan of order; any non-Integer argument gives false.
        return membership.contains(id);
    }
}
