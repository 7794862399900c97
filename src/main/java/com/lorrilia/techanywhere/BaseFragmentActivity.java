/*
 * FragmentActivity base that applies TechAnywhereDroid's theme on creation and keeps its id in the
 * public theme field.
 */
package com.lorrilia.techanywhere;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

public class BaseFragmentActivity extends FragmentActivity{
	public int theme;
	
    public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       theme = TechAnywhereDroid.getTheme(this);
       setTheme(theme);
    }
}
