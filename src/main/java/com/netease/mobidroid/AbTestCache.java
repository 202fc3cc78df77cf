package com.netease.mobidroid;

import com.netease.mobidroid.abtest.ExperimentVariable;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The A/B variables kept in the file at path. Activity resumes read getAll.
 * The file holds the experiment server's last list: [{"experimentId", "versionId",
 * "variables": [{"variable", "varValue"}]}]; each variable keeps its experiment and version.
 */
public class AbTestCache {
    private final String path;
    private final Map<String, Object> variables = new ConcurrentHashMap<>();
    private final Map<String, ExperimentVariable> experiments = new ConcurrentHashMap<>();

    public AbTestCache(String path) {
        this.path = path;
        File file = new File(path);
        if (!file.exists()) return;
        byte[] bytes = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(bytes);
            load(new JSONArray(new String(bytes, "UTF-8")));
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }

    public Map<String, Object> getAll() {
        return variables;
    }

    public Object get(String key) {
        return variables.get(key);
    }

    public void remove(String key) {
        variables.remove(key);
        experiments.remove(key);
    }

    /**
     * A variable the server gives as null keeps the caller's default.
     */
    public boolean keepsDefault(Object value) {
        return value == JSONObject.NULL;
    }

    public ExperimentVariable getExperiment(String key) {
        return experiments.get(key);
    }

    /**
     * Takes the experiment server's list in place of the one held, and keeps it in the file.
     */
    public synchronized void save(JSONArray list) throws JSONException, IOException {
        load(list);
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(list.toString().getBytes("UTF-8"));
        }
    }

    private void load(JSONArray list) throws JSONException {
        variables.clear();
        experiments.clear();
        for (int i = 0; i < list.length(); i++) {
            JSONObject experiment = list.getJSONObject(i);
            ExperimentVariable version = new ExperimentVariable(experiment.getString(Constants.EXPERIMENT_ID), experiment.getString(Constants.VERSION_ID));
            JSONArray variableList = experiment.getJSONArray(Constants.VARIABLES);
            for (int j = 0; j < variableList.length(); j++) {
                JSONObject variable = variableList.getJSONObject(j);
                variables.put(variable.getString(Constants.VARIABLE_KEY), variable.get(Constants.VAR_VALUE));
                experiments.put(variable.getString(Constants.VARIABLE_KEY), version);
            }
        }
    }
}
