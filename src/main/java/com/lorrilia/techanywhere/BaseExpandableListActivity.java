/*
 * Expandable-list base that applies TechAnywhereDroid's theme on creation but does not keep the
 * theme id.
 */
package com.lorrilia.techanywhere;

import android.app.ExpandableListActivity;
import android.os.Bundle;

public class BaseExpandableListActivity extends ExpandableListActivity{
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(TechAnywhereDroid.getTheme(this));
     }
}
