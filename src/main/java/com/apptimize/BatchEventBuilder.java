/*
 * Accumulates the contents of a batch event through chained setters and passes itself to the
 * BatchEvent constructor, which reads the fields back through the static getters. The self-typed
 * parameter T lets a subclass's setters keep returning the subclass, so calls chain before build.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Builds a {@link BatchEvent}: a count, a set of ids and the records (spans) that go with them.
 */
abstract class BatchEventBuilder<T extends BatchEventBuilder<T>> extends Builder<T, BatchEvent> {
    private int count;
    private final Set<Long> ids = new HashSet<>();
    private final List<ExperimentRecord> spans = new ArrayList<>();

    protected BatchEventBuilder(BuilderContext context) {
        super(context);
    }

    public T count(int count) {
        // Overwrites the count, so only the last call counts.
        this.count = count;
        return self();
    }

    public T ids(Collection<Long> ids) {
        // Adds to the ids already given. Two calls merge both collections, and duplicate ids
        // collapse in the set.
        this.ids.addAll(ids);
        return self();
    }

    public T items(Collection<ExperimentRecord> spans) {
        this.spans.addAll(spans);
        return self();
    }

    @Override
    public BatchEvent build() {
        return new BatchEvent(this);
    }

    static int getCount(BatchEventBuilder<?> builder) {
        return builder.count;
    }

    static Set<Long> getIds(BatchEventBuilder<?> builder) {
        // Returns the builder's live set, not a copy.
        return builder.ids;
    }

    static List<ExperimentRecord> getSpans(BatchEventBuilder<?> builder) {
        return builder.spans;
    }
}
