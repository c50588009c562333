package com.norririo.efs.wordsend4android;

import static org.junit.Assert.assertEquals;

import android.support.design.widget.TabLayout;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsTabsAndLevels() {
        ActivityController<MainTabsActivity> c = Robolectric.buildActivity(MainTabsActivity.class).setup();
        MainTabsActivity a = c.get();
        ShadowLooper.idleMainLooper();
        TabLayout tabs = a.findViewById(R.id.tabs);
        assertEquals(5, tabs.getTabCount());
        GridView grid = a.findViewById(R.id.gridview);
        System.out.println("title " + a.getTitle() + " cells " + grid.getAdapter().getCount());
    }
}
