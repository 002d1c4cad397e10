package io.quavomex.adapter.facade.remotes;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

/**
 * One package of the remote package index: its id, what kind of package it is, the packages it
 * depends on and when it was last updated.
 */
public class CockpitRemotePackage {

    private String packageId;

    /**
     * A Boolean, so a missing value stays null instead of false.
     */
    private Boolean solution;

    /**
     * Also null when absent from the JSON.
     */
    private List<String> templateFor;

    /**
     * Null until set or until addDependency creates the list; readers must allow null.
     */
    private List<String> dependencies;

    /**
     * Through GsonCockpit this is written and read with its millisecond, zone-offset pattern.
     */
    private Date lastupdated;

    public String getPackageId() {
        return packageId;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public Boolean getSolution() {
        return solution;
    }

    public void setSolution(Boolean solution) {
        this.solution = solution;
    }

    public List<String> getTemplateFor() {
        return templateFor;
    }

    public void setTemplateFor(List<String> templateFor) {
        this.templateFor = templateFor;
    }

    public List<String> getDependencies() {
        return dependencies;
    }

    /**
     * Creates the dependency list on first use.
     */
    public void addDependency(String packageId) {
        if (dependencies == null) {
            dependencies = Lists.newArrayList();
        }
        dependencies.add(packageId);
    }

    public Date getLastupdated() {
        return lastupdated;
    }

    public void setLastupdated(Date lastupdated) {
        this.lastupdated = lastupdated;
    }
}
