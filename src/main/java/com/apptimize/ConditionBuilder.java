package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Builds a {@link ConditionFilter}: a count, a set of ids and the records (spans) that go with them.
 */
abstract class ConditionBuilder<T extends ConditionBuilder<T>> extends Builder<T, ConditionFilter> {
    private int count;
    private final Set<Long> ids = new HashSet<>();
    private final List<Callback> spans = new ArrayList<>();

    protected ConditionBuilder(BuilderContext context) {
        super(context);
    }

    public T count(int count) {
        this.count = count;
        return self();
    }

    public T ids(Collection<Long> ids) {
        this.ids.addAll(ids);
        return self();
    }

    public T items(Collection<Callback> spans) {
        this.spans.addAll(spans);
        return self();
    }

    @Override
    public ConditionFilter build() {
        return new ConditionFilter(this);
    }

    static int getCount(ConditionBuilder<?> builder) {
        return builder.count;
    }

    static Set<Long> getIds(ConditionBuilder<?> builder) {
        return builder.ids;
    }

    static List<Callback> getSpans(ConditionBuilder<?> builder) {
        return builder.spans;
    }
}
