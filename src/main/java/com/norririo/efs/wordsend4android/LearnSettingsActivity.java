/*
 * Settings screen for learning playback, loaded from the learn_options XML. Each list preference
 * shows its current value as its summary, with a unit: seconds for the three intervals, "次" for
 * the repeat count, and minutes for auto-stop, or "无" when it is "0". Summaries are filled from
 * stored values in onResume and kept current by a change listener that is registered in onResume
 * and removed in onPause. The back key, the exit item and Up all just finish the activity.
 */
package com.norririo.efs.wordsend4android;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

public class LearnSettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.learn_options);

    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // Returning false leaves the click to the default handling, so list preferences still open
        // their choice dialogs.
        return false;
    }


    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(LearnSettingsActivity.this);
        ListPreference lp = (ListPreference) getPreferenceScreen().findPreference("word_interval");


        // The defaults here ("2", "0", "1") apply until the user first picks a value. They must
        // match the ones in onSharedPreferenceChanged so a summary does not change when the
        // listener fires.
        String str = sp.getString("word_interval", "2");
        lp.setSummary(str + "秒");

        lp = (ListPreference) getPreferenceScreen().findPreference("wordchinese_interval");
        str = sp.getString("wordchinese_interval", "2");
        lp.setSummary(str + "秒");

        lp = (ListPreference) getPreferenceScreen().findPreference("chinesedelay_interval");
        str = sp.getString("chinesedelay_interval", "2");
        lp.setSummary(str + "秒");

        lp = (ListPreference) getPreferenceScreen().findPreference("autostop_interval");
        str = sp.getString("autostop_interval", "0");
        // Example: "0" shows "无" and "30" shows "30分钟".
        if(str.equals("0")){
            str = "无";
        }else{
            str += "分钟";
        }
        lp.setSummary(str);

        lp = (ListPreference) getPreferenceScreen().findPreference("word_repeat");
        str = sp.getString("word_repeat", "1");
        lp.setSummary(str + "次");

        // Registered only after the summaries are filled, and paired with the unregister in
        // onPause so no callbacks arrive while the screen is not visible.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Each branch repeats the onResume formatting for one key. Changes to any other key are
        // ignored.
        if (key.equals("word_interval")) {
            ListPreference lp = (ListPreference) getPreferenceScreen().findPreference(key);

            lp.setSummary(sharedPreferences.getString(key, "2") + "秒");
        }
        if (key.equals("wordchinese_interval")) {
            ListPreference lp = (ListPreference) getPreferenceScreen().findPreference(key);

            lp.setSummary(sharedPreferences.getString(key, "2") + "秒");
        }
        if (key.equals("chinesedelay_interval")) {
            ListPreference lp = (ListPreference) getPreferenceScreen().findPreference(key);

            lp.setSummary(sharedPreferences.getString(key, "2") + "秒");
        }

        if (key.equals("autostop_interval")) {
            ListPreference lp = (ListPreference) getPreferenceScreen().findPreference(key);
            String str = sharedPreferences.getString(key, "0");
            if(str.equals("0")){
                str = "无";
            }else{
                str += "分钟";
            }
            lp.setSummary(str);
        }

        if (key.equals("word_repeat")) {
            ListPreference lp = (ListPreference) getPreferenceScreen().findPreference(key);

            lp.setSummary(sharedPreferences.getString(key, "1") + "次");
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        // The back key is reported as handled (true) and closes the screen through clickBack.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            clickBack();
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main_exit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_exit || id == android.R.id.home) {
            // finish() does not return early here, so the item is still passed on to super.
            clickBack();
        }


        return super.onOptionsItemSelected(item);
    }

    private void clickBack() {
        finish();
    }

}
