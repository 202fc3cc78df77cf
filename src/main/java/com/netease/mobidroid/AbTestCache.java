package com.netease.mobidroid;

import com.netease.mobidroid.abtest.ExperimentVariable;

import java.util.HashMap;
import java.util.Map;

/**
 * The A/B variables kept in the file at path. Activity resumes read getAll.
 */
public class AbTestCache {
    private final String path;
    private final Map<String, Object> variables = new HashMap<>();

    public AbTestCache(String path) {
        this.path = path;
    }

    public Map<String, Object> getAll() {
        return variables;
    }

    public Object get(String key) {
        throw new UnsupportedOperationException("issue 8");
    }

    public void remove(String key) {
        throw new UnsupportedOperationException("issue 8");
    }

    public boolean isUnchanged(Object value) {
        throw new UnsupportedOperationException("issue 8");
    }

    public ExperimentVariable getExperiment(String key) {
        throw new UnsupportedOperationException("issue 8");
    }
}
