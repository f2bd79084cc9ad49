/*
 * Stand-in for the host platform's list state kept in the page cache: the filter mode (scheme)
 * the user switched to, none until then.
 */
package kd.bos.list;

import java.util.Optional;

import kd.bos.form.IPageCache;

public class ListCache {

    private static final String FILTER_MODE = "ListCache.filterMode";

    private final IPageCache pageCache;

    public ListCache(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    public Optional<Integer> getFilterMode() {
        return Optional.ofNullable(pageCache.get(FILTER_MODE)).map(Integer::valueOf);
    }
}
