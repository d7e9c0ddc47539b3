/*
 * Builds a ListView in code from two string arrays matched by position, titles to show and class
 * names to launch, so both arrays must list their entries in the same order.
 */
package com.fenmevia.muhammadthahaaljunayd;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the screens of activity_000_classes under their titles and opens the one
 * chosen; the store entry is a link, not a screen.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private String[] classNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        classNames = getResources().getStringArray(R.array.activity_000_classes);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.activity_000_titles)));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Entries are fully qualified class names; the Market74376 entry is not started as an
        // activity but runs its own runIntent with this activity.
        if (Market74376.class.getName().equals(classNames[position])) {
            new Market74376().runIntent(this);
        } else {
            // setClassName resolves the name within this app, so every other entry must name an
            // activity the app declares.
            startActivity(new Intent().setClassName(this, classNames[position]));
        }
    }
}
