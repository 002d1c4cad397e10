package io.quavomex.adapter.facade.remotes;

import java.util.Map;

/**
 * Deployment definition of a package (deployment.json): its steps by step number.
 */
public class CockpitRemoteDeployment {

    /**
     * Step number to step; filled by addDeploymentDefinitionStep as a HashMap, so not ordered.
     */
    private Map<Integer, CockpitPackageDeploymentStep> steps;

    public Map<Integer, CockpitPackageDeploymentStep> getSteps() {
        return steps;
    }

    public void setSteps(Map<Integer, CockpitPackageDeploymentStep> steps) {
        this.steps = steps;
    }
}
