/*
 * Kind of a recorded deployment call; the lower-case constant names appear exactly so in JSON.
 */
package io.quavomex.adapter.facade.remotes;

public enum CockpitPackageDeploymentStepType {
    domain, contentUpload, assignment;
}
