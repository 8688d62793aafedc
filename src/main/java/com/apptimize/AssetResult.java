/*
 * Adds two type strings to a ValueResult: getType overrides the parent's to return the type given
 * here, getAssetType returns the asset type, and every other argument goes to the super
 * constructor.
 */
package com.apptimize;

// A value that stands for an asset, with the asset's type as the engine reports it.
class AssetResult extends ValueResult {
    private final String type;
    private final String assetType;

    AssetResult(String key, Object value, String type, String assetType, boolean defaultValue, Visibility visibility, Scope scope) {
        super(key, value, defaultValue, visibility, scope);
        this.type = type;
        this.assetType = assetType;
    }

    @Override
    String getType() {
        return type;
    }

    String getAssetType() {
        return assetType;
    }
}
