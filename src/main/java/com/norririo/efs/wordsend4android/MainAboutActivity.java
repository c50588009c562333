/*
 * Shows a single-selection list built from SettingFragment.getData3(), and closes itself on the
 * exit menu item, the action-bar home button or the back key.
 */
package com.norririo.efs.wordsend4android;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

/**
 * The about screen: the app's name, version and copyright rows.
 */
public class MainAboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_about);
        setTitle("关于");

        ListView list = (ListView) findViewById(R.id.listView);
        MyAdapter adapter = new MyAdapter(this, SettingFragment.getData3());
        // "single" is the same MyAdapter mode the quiz screen uses for its answer rows.
        adapter.SetType("single");
        list.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main_exit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The exit item and the home/up button both just finish this activity instead of
        // navigating to a parent screen.
        if (item.getItemId() == R.id.action_exit || item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here and finishes directly, so the default back handling never runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
