/*
 * Concrete stream builder that binds the self type to itself, so chained calls return
 * SecondaryRequestBuilder.
 */
package com.apptimize;

class SecondaryRequestBuilder extends StreamBuilderBase<SecondaryRequestBuilder> {
    protected SecondaryRequestBuilder(BuilderContext context) {
        super(context);
    }

    @Override
    protected SecondaryRequestBuilder self() {
        return this;
    }
}
