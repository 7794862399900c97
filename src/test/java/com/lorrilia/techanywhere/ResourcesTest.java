/*
 * Builds every layout and menu resource found by reflection on the generated R classes under one
 * theme, and checks that each of four themes resolves the colour attributes. A resource that fails
 * to inflate throws, and one that inflates to nothing fails an assertion labelled with its field
 * name.
 */
package com.lorrilia.techanywhere;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.PopupMenu;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every layout and menu that the code names can be built, and every theme gives the attributes the code reads. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void everyLayoutInflatesAndEveryMenuBuilds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Inflation needs a themed context, since layouts may refer to theme attributes that the
        // bare Application does not have.
        ContextThemeWrapper themed = new ContextThemeWrapper(app, R.style.four);
        LayoutInflater inflater = LayoutInflater.from(themed);
        for (Field f : R.layout.class.getFields()) {
            // Each public static int field of R.layout is one layout id, and getInt(null) reads it
            // as a static value.
            assertNotNull(f.getName(), inflater.inflate(f.getInt(null), null));
        }
        for (Field f : R.menu.class.getFields()) {
            // Each menu resource gets a new empty menu, so size() counts only the items that
            // resource adds.
            Menu menu = new PopupMenu(themed, new android.view.View(themed)).getMenu();
            new MenuInflater(themed).inflate(f.getInt(null), menu);
            assertNotEquals(f.getName(), 0, menu.size());
        }
    }

    @Test
    public void everyThemeGivesTheColoursTheCodeReads() {
        Application app = RuntimeEnvironment.getApplication();
        int[] attrs = {R.attr.topBarColor, R.attr.topBarTextColor, R.attr.green, R.attr.yellow, R.attr.red, R.attr.grey};
        for (int theme : new int[]{R.style.four, R.style.dark, R.style.classic, R.style.special_four}) {
            ContextThemeWrapper themed = new ContextThemeWrapper(app, theme);
            for (int attr : attrs) {
                TypedValue value = new TypedValue();
                // Passing true follows references to the final value; an attribute the theme
                // leaves out gives TYPE_NULL.
                themed.getTheme().resolveAttribute(attr, value, true);
                assertNotEquals(TypedValue.TYPE_NULL, value.type);
            }
        }
    }
}
