/*
 * Holds the package list of an index. The list stays null when the JSON has no packages field, so
 * callers need to check for null before iterating.
 */
package io.quavomex.adapter.facade.remotes;

import java.util.List;

/**
 * The content of a package index (index.json).
 */
public class CockpitRemotePackageList {

    private List<CockpitRemotePackage> packages;

    public List<CockpitRemotePackage> getPackages() {
        return packages;
    }

    public void setPackages(List<CockpitRemotePackage> packages) {
        this.packages = packages;
    }
}
