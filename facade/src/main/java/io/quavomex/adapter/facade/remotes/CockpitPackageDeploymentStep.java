package io.quavomex.adapter.facade.remotes;

/**
 * One recorded call of a deployment: the address it went to, its kind and its step number.
 */
public class CockpitPackageDeploymentStep {

    /**
     * Address without context path; recordCall derives the step file name from it.
     */
    private String baseUri;

    private String postAction;

    /**
     * Null when recordCall matches none of its kinds.
     */
    private CockpitPackageDeploymentStepType requestType;

    /**
     * Same as the number prefix of the step file.
     */
    private int stepNumber;

    public CockpitPackageDeploymentStep(String baseUri) {
        this.baseUri = baseUri;
    }

    public String getBaseUri() {
        return baseUri;
    }

    public void setPostAction(String postAction) {
        this.postAction = postAction;
    }

    public CockpitPackageDeploymentStepType getRequestType() {
        return requestType;
    }

    public void setRequestType(CockpitPackageDeploymentStepType requestType) {
        this.requestType = requestType;
    }

    public void setStepNumber(int stepNumber) {
        this.stepNumber = stepNumber;
    }
}
