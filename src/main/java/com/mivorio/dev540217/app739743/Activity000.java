/*
 * Shows a list of screen titles from one string array and, on a tap, starts the activity whose
 * class name sits at the same position in a parallel array of class names. The two arrays must
 * keep the same length and order, because onItemClick indexes classNames by the tapped row. The
 * Market213781 entry is the one row that calls runIntent instead of starting an activity.
 */
package com.mivorio.dev540217.app739743;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the playlist screens and the store link.
 */
public class Activity000 extends ActionBarListDashboardActivity {
    /**
     * Fully qualified class names loaded in onCreate; row i of the title list launches
     * classNames[i], so Class.forName needs each entry to be an exact class name.
     */
    private String[] classNames;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_000);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.activity_000_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.activity_000_title);
        classNames = getResources().getStringArray(R.array.activity_000_classes);
        ListView list = (ListView) findViewById(android.R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.activity_000_titles)));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String name = classNames[position];
        // The store link is not an Activity: it opens the market itself.
        if (name.equals(Market213781.class.getName())) {
            new Market213781().runIntent(this);
            return;
        }
        try {
            startActivity(new Intent(this, Class.forName(name)));
        } catch (ClassNotFoundException e) {
            // A class the launcher lists but the app lacks opens nothing.
        }
    }
}
