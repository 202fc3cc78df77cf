/*
 * Feeds a list view the experiments held in DAConfig, one two-line row for each entry. It reads
 * the array again on every call, so the rows follow whatever DAConfig holds at that moment.
 */
package com.netease.mobidroid.abtest;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.netease.mobidroid.Constants;
import com.netease.mobidroid.DAConfig;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The versions the editor sent, each as its variable over its value.
 */
public class ExperimentVarAdapter extends BaseAdapter {
    private final Context context;

    public ExperimentVarAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        // With no array yet the list has zero rows instead of failing.
        JSONArray experiments = DAConfig.getInstance().getExperiments();
        return experiments == null ? 0 : experiments.length();
    }

    @Override
    public JSONObject getItem(int position) {
        // The list asks only for positions below getCount, so the array is non-null whenever this
        // runs.
        return DAConfig.getInstance().getExperiments().optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids shift whenever the array changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row, or else inflates the platform two-line layout, whose text1 and
        // text2 take the key and the value.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        // optString gives an empty string for a missing key, so the row still shows.
        JSONObject version = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(version.optString(Constants.VARIABLE_KEY));
        ((TextView) view.findViewById(android.R.id.text2)).setText(version.optString(Constants.VAR_VALUE));
        return view;
    }
}
