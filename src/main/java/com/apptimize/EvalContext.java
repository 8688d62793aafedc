/*
 * Holds the inputs of one evaluation. The constructor copies the attribute and parameter maps into
 * unmodifiable ones and turns null collections into empty ones, so readers never see null. Each
 * with method copies every field through the constructor, then replaces one field, leaving the
 * original unchanged.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What targeting rules are evaluated against: the attributes, feature flags, custom properties and
 * tag sets of the user and device, the SDK parameters, and the config's metadata. Immutable; the
 * {@code with*} methods return changed copies.
 */
class EvalContext {
    private final SdkConfig metadata;
    private final Map<String, Object> userAttributes;
    private final Map<String, Object> deviceAttributes;
    private final Map<String, Boolean> featureFlags;
    private final List<Map<String, Object>> customProperties;
    /**
     * Not final, because withSession sets it on the copy.
     */
    private Map<String, Set<String>> tagSets;
    private final Map<String, Object> parameters;
    private final int appKeyId;
    /**
     * Empty until withDeviceProperties supplies the config's properties.
     */
    private Map<String, Object> deviceProperties = Collections.emptyMap();
    /**
     * Stays -1 until withRevision sets a value.
     */
    private int revision = -1;

    /** The local context that ExperimentManager builds. */
    EvalContext(SdkConfig metadata, Map<String, ?> userAttributes, Map<String, ?> deviceAttributes,
            Map<String, Boolean> featureFlags, List<Map<String, Object>> customProperties, Map<String, Set<String>> tagSets,
            Map<String, ?> parameters, int appKeyId) {
        this.metadata = metadata;
        this.userAttributes = copy(userAttributes);
        this.deviceAttributes = copy(deviceAttributes);
        // Flags, custom properties and tag sets are kept by reference, not copied, so later
        // changes to the caller's collections show through.
        this.featureFlags = featureFlags == null ? Collections.<String, Boolean>emptyMap() : featureFlags;
        this.customProperties = customProperties == null ? Collections.<Map<String, Object>>emptyList() : customProperties;
        this.tagSets = tagSets == null ? Collections.<String, Set<String>>emptyMap() : tagSets;
        this.parameters = copy(parameters);
        this.appKeyId = appKeyId;
    }

    private static Map<String, Object> copy(Map<String, ?> map) {
        // Takes a snapshot: later changes to the passed map don't reach this context, and the
        // result cannot be changed.
        return map == null ? Collections.<String, Object>emptyMap() : Collections.unmodifiableMap(new HashMap<String, Object>(map));
    }

    private EvalContext copy() {
        // Going through the constructor copies the maps again. Device properties and revision are
        // not constructor arguments, so they are carried over by hand.
        EvalContext copy = new EvalContext(metadata, userAttributes, deviceAttributes, featureFlags, customProperties, tagSets,
                parameters, appKeyId);
        copy.deviceProperties = deviceProperties;
        copy.revision = revision;
        return copy;
    }

    EvalContext withDeviceProperties(Map<String, ?> properties) {
        EvalContext copy = copy();
        copy.deviceProperties = copy(properties);
        return copy;
    }

    EvalContext withSession(Map<String, Set<String>> tagSets) {
        EvalContext copy = copy();
        copy.tagSets = tagSets == null ? Collections.<String, Set<String>>emptyMap() : tagSets;
        return copy;
    }

    EvalContext withRevision(int revision) {
        EvalContext copy = copy();
        copy.revision = revision;
        return copy;
    }

    /** Device attributes, then the config's device properties, then user attributes, later ones winning. */
    AttributeLookup getAttributes() {
        // Later putAll calls overwrite earlier ones. With "os" set to "a" on the device, "b" in
        // device properties and "c" for the user, the lookup gives "c".
        Map<String, Object> all = new HashMap<>(deviceAttributes);
        all.putAll(deviceProperties);
        all.putAll(userAttributes);
        return new AttributeLookup(all);
    }

    /** Feature flags, then custom properties, later ones winning. */
    Map<String, Object> getContext() {
        // Custom property maps are applied in list order, so a key in a later map overrides the
        // same key in an earlier map or in the flags.
        Map<String, Object> context = new HashMap<String, Object>(featureFlags);
        for (Map<String, Object> properties : customProperties) {
            context.putAll(properties);
        }
        return context;
    }

    Map<String, Set<String>> getTagSets() {
        // Returned as held, not copied.
        return tagSets;
    }

    SdkConfig getMetadata() {
        return metadata;
    }

    Map<String, Object> getParameters() {
        return parameters;
    }

    int getAppKeyId() {
        return appKeyId;
    }
}
