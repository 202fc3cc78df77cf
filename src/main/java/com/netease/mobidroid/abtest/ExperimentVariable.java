package com.netease.mobidroid.abtest;

public class ExperimentVariable {
    public String getExperimentId() {
        throw new UnsupportedOperationException("issue 8");
    }

    public String getVersionId() {
        throw new UnsupportedOperationException("issue 8");
    }
}
