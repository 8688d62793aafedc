/*
 * Serves as both the interceptor and the SessionInfo tag resolver by returning itself from both
 * getters. current reads the tag-set map under the store's lock. Testers go into a copy-on-write
 * list, so adding one while the list is being iterated does not disturb that iteration.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Named tag sets used by targeting. It resolves the current tag sets for an evaluation and sits in
 * the configuration interceptor chain, passing each configuration on.
 */
public class TagStore extends PassingInterceptor implements SessionInfo {
    private final List<TagSetTester> testers = new CopyOnWriteArrayList<>();
    /**
     * Starts as an empty immutable map, so current never returns null.
     */
    private Map<String, Set<String>> tagSets = Collections.emptyMap();

    public void addTester(TagSetTester tester) {
        testers.add(tester);
    }

    public Interceptor getInterceptor() {
        return this;
    }

    /**
     * Returns this store, whose current method supplies the tag sets.
     */
    public SessionInfo getTagResolver() {
        return this;
    }

    public synchronized Map<String, Set<String>> getTagSets() {
        return tagSets;
    }

    @Override
    public Map<String, Set<String>> current() {
        return getTagSets();
    }
}
