/*
 * Concrete batch-event builder that binds the self type to itself, so chained calls return
 * PrimaryRequestBuilder.
 */
package com.apptimize;

class PrimaryRequestBuilder extends BatchEventBuilder<PrimaryRequestBuilder> {
    protected PrimaryRequestBuilder(BuilderContext context) {
        super(context);
    }

    @Override
    protected PrimaryRequestBuilder self() {
        return this;
    }
}
