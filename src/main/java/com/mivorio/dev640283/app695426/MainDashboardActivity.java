/*
 * Builds a plain list of screen labels from the activity class names in
 * R.array.activity_000_screens and starts the activity at the tapped position. Titles and screens
 * share indices, so a list position leads straight back to its class name.
 */
package com.mivorio.dev640283.app695426;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the playlist screens of R.array.activity_000_screens by their labels and
 * opens the tapped one.
 */
public class MainDashboardActivity extends ActionBarListDashboardActivity {
    private String[] screens;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screens = getResources().getStringArray(R.array.activity_000_screens);
        String[] titles = new String[screens.length];
        for (int i = 0; i < screens.length; i++) {
            try {
                // Each label comes from the screen's manifest entry; a class the package does not
                // declare shows its raw class name instead.
                titles[i] = getPackageManager().getActivityInfo(new ComponentName(this, screens[i]), 0)
                        .loadLabel(getPackageManager()).toString();
            } catch (PackageManager.NameNotFoundException e) {
                titles[i] = screens[i];
            }
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The explicit component opens the screen by class name, within this package.
        startActivity(new Intent().setComponent(new ComponentName(this, screens[position])));
    }
}
