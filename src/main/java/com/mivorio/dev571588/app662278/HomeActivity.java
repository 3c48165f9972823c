/*
 * Lists the playlist screens by the titles in one string array and, when a row is tapped, starts
 * the activity whose class name sits at the same index in a second array.
 */
package com.mivorio.dev571588.app662278;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start, and the parent the screens name in R.array.activity_000_classes: lists the
 * playlist screens by their titles and opens the one tapped.
 */
public class HomeActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private String[] screenClasses;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        // This array must match home_screen_titles index for index, because a row's position picks
        // its class name here.
        screenClasses = getResources().getStringArray(R.array.home_screen_classes);
        ListView list = (ListView) findViewById(R.id.home_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.home_screen_titles)));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The name is resolved in this app's package, so a class this app does not declare makes
        // startActivity throw.
        startActivity(new Intent().setClassName(this, screenClasses[position]));
    }
}
