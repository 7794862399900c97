/*
 * Turns a list of String[] rows into stacked heading/value tables for a ListView, one table per
 * row. The constructor that is used picks the extras: status spinners, colored circles,
 * right-aligned text or images, a second heading set from a given position, heading views, or
 * grids of colored constant labels. Every constructor stores its inputs and calls
 * setupListTableAdapterVariables for theme colors, dp sizes and stripe backgrounds. Most then
 * build a first-letter index of column 0 that backs the SectionIndexer methods. getView builds
 * each row's views from these fields and reuses an old view only in circle and spinner modes. The
 * spinner listener writes user choices into spinnerSelections, the quote database or a quote
 * summary activity.
 */
package com.lorrilia.techanywhere;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lorrilia.adapters.ListViewAltHeadings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows are String[] read through values even though the base type is ArrayAdapter<String>; the
 * base class supplies the row count, and SectionIndexer exposes the first letters of column 0 for
 * fast scrolling.
 */
public class ListTableAdapter extends ArrayAdapter<String> implements SectionIndexer
{
    /**
     * Builds every view and dialog here and gives access to the theme; the spinner YES handler
     * casts it to Quotes, so spinner path 0 needs a Quotes activity.
     */
    private final Activity context;
    /**
     * Heading text per column, indexed by column number in getView, so it needs an entry for every
     * column that a row shows before startingPosition.
     */
    private final String[] headings;
    // Values is an arraylist of items for each row.
    // each element of the arraylist is a string array; each string for a row objects value.
    private final List<String[]> values;
    /**
     * Text size in sp per column index; a 0 entry falls back to 14. getView reads it for every
     * displayed column, so it must be at least as long as the longest row.
     */
    private final int[] rowFontSize;
    /**
     * Labels shown under each row in constants mode, two per line.
     */
    private final String[] constants;
    /**
     * Color per row and label: constantValues[position][b] colors constants[b] in that row, and -1
     * keeps the default color, so opaque white (also -1 as an int) cannot be requested.
     */
    private final int[][] constantValues;
    /**
     * First row position that uses headings2 instead of headings. Constructors without it set
     * Integer.MAX_VALUE, which no position reaches, so those adapters always use headings.
     */
    private final int startingPosition;
    /**
     * Headings for rows at or after startingPosition; those rows' value tags are also built from
     * them.
     */
    private final String[] headings2;
    /**
     * Two views: index 0 goes above row 0 and index 1 above the row at startingPosition; each one
     * moves to whichever row is built for that position.
     */
    private final View[] headingViews;
    private final int[] backgroundColors;
    private final int[] imageResource;
    /**
     * One list of colors per row; the row shows one EquipCircle per entry beside its first value.
     */
    private final ArrayList<ArrayList<Integer>> circleColors;
    /**
     * Statuses that the spinner positions stand for: spinner position i means spinnerValues[i],
     * and path 1 stores that status.
     */
    private final String[] spinnerValues;
    /**
     * Labels the spinner actually displays, matched to spinnerValues by index, so both must list
     * the same statuses in the same order.
     */
    private final ArrayList<String> showSpinnerValues;
    /**
     * Column of each row that holds its current status; it sets the preselected index and decides
     * whether the row gets a spinner at all.
     */
    private final int spinnerCheckIndex;
    /**
     * Picks the listener behavior: 0 runs the confirm, approve and summary flow, 1 writes the
     * status straight to wo_quote_list, and any other value makes the listener do nothing.
     */
    private final int spinnerPath;
    /**
     * Per-row key that path 1 uses as the QuoteScopeRN to update, indexed by row position.
     */
    private final int[] rns;
    /**
     * Column indexes that getView leaves out of a row.
     */
    private final ArrayList<Integer> skipIndexes;
    private final ArrayList<Integer> hideBlankColumns;
    /**
     * Maps right-hand text to a color string for Color.parseColor; text that is not in the map
     * uses the secondary color.
     */
    private final HashMap<String,String> rightTextMap;
    /**
     * Resolves heading text by heading, position and column for rows before startingPosition;
     * constructors that take none create a default ListViewAltHeadings.
     */
    private final ListViewAltHeadings altMap;
    /**
     * When true, isEmpty reports false even with no rows.
     */
    private final boolean neverEmpty;
    /**
     * Filled by setupListTableAdapterVariables, so the dp values are converted to pixels once per
     * adapter rather than once per row.
     */
    private int secondaryColor, primaryColor, threeDpToPixels, fiveDpToPixels, tenDpToPixels, standardBackgroundResource, altBackgroundResource;
    /**
     * Chosen spinner index per row, sized to the row count at construction, so rows must not be
     * added afterwards; it is null unless spinnerValues was given.
     */
    private int[] spinnerSelections;
    /**
     * Per-row flag: a locked row's spinner is disabled and gets no listener.
     */
    private boolean[] lockedSpinners;
    /**
     * Each adapter keeps its own index. The constants and skipIndexes constructors build none.
     */
    private HashMap<String, Integer> alphaIndexer;
    /**
     * Distinct first letters of column 0, sorted; each entry is a key into alphaIndexer. It stays
     * null if the index was not built.
     */
    private String[] sections;



    ///////////////
    // Constructors
    ///////////////



    // String, String arraylist
    public ListTableAdapter(Activity context, String[] headings, List values, int[] rowFontSize)
    {
        // ArrayAdapter keeps this same list, so getCount follows values.size() and the caller's
        // list and this adapter share rows. This overload gives plain heading/value rows.
        super(context, R.layout.listview_overunder,R.id.tvList, values);
        this.context = context;
        this.headings = headings;
        this.values = values;
        this.rowFontSize = rowFontSize;
        constants = null;
        constantValues = null;
        startingPosition = Integer.MAX_VALUE;
        headings2 = null;
        headingViews = null;
        backgroundColors = null;
        circleColors = null;
        spinnerValues = null;
        showSpinnerValues = null;
        spinnerCheckIndex = -1;
        spinnerPath = -1;
        rns = null;
        skipIndexes = new ArrayList<>();
        hideBlankColumns = new ArrayList<>();
        rightTextMap = new HashMap<>();
        imageResource = null;
        altMap = new ListViewAltHeadings();
        neverEmpty = false;

        // Runs after context is assigned because it reads the theme through it; getView relies on
        // the colors, paddings and backgrounds it sets.
        setupListTableAdapterVariables();

        // Any exception while indexing, such as a null column 0 value or a row with no columns, is
        // caught and logged, and sections then stays null.
        try
        {
            alphaIndexer = new HashMap<>();

            int size = values.size();
            // Walking from the last row to the first lets earlier rows overwrite later ones, so
            // each letter ends on its first row. Rows "Apple", "Bolt", "axle" give A at 2, B at 1,
            // then A at 0, leaving A→0 and B→1.
            for (int i = size - 1; i >= 0; i--) {
                String element = ((String[]) values.get(i))[0];

                // Upper-casing folds "axle" and "Apple" into one section. An empty column 0 value
                // has no first letter, so that row gets no section.
                if (!element.isEmpty()) alphaIndexer.put(element.substring(0, 1).toUpperCase(), i);
            }

            Set<String> keys = alphaIndexer.keySet();

            Iterator it = keys.iterator();

            ArrayList<String> keyList = new ArrayList<>();

            while (it.hasNext()) {
                String key = (String) it.next();
                keyList.add(key);
            }

            // The sort sets the order in which fast-scroll letters appear; getPositionForSection
            // maps an index in this order back to a row.
            Collections.sort(keyList);

            sections = new String[keyList.size()];

            keyList.toArray(sections);
        }
        catch(Exception e)
        {
            Log.d("TA: Errors", "Could not build alphaIndexer in ListTableAdapter");
        }
    }

    // String, String arraylist with altheadings
    public ListTableAdapter(Activity context, String[] headings, List values, int[] rowFontSize, ListViewAltHeadings altMap)
    {
        // Same as the plain overload, except that the caller's ListViewAltHeadings decides the
        // heading text.
        super(context, R.layout.listview_overunder,R.id.tvList, values);
        this.context = context;
        this.headings = headings;
        this.values = values;
        this.rowFontSize = rowFontSize;
        constants = null;
        constantValues = null;
        startingPosition = Integer.MAX_VALUE;
        headings2 = null;
        headingViews = null;
        backgroundColors = null;
        circleColors = null;
        spinnerValues = null;
        showSpinnerValues = null;
        spinnerCheckIndex = -1;
        spinnerPath = -1;
        rns = null;
        skipIndexes = new ArrayList<>();
        hideBlankColumns = new ArrayList<>();
        rightTextMap = new HashMap<>();
        imageResource = null;
        this.altMap = altMap;
        neverEmpty = false;

        setupListTableAdapterVariables();

        try
        {
            alphaIndexer = new HashMap<>();

            int size = values.size();
            for (int i = size - 1; i >= 0; i--) {
                String element = ((String[]) values.get(i))[0];

                if (!element.isEmpty()) alphaIndexer.put(element.substring(0, 1).toUpperCase(), i);
            }

            Set<String> keys = alphaIndexer.keySet();

            Iterator it = keys.iterator();

            ArrayList<String> keyList = new ArrayList<>();

            while (it.hasNext()) {
                String key = (String) it.next();
                keyList.add(key);
            }

            Collections.sort(keyList);

            sections = new String[keyList.size()];

            keyList.toArray(sections);
        }
        catch(Exception e)
        {
            Log.d("TA: Errors", "Could not build alphaIndexer in ListTableAdapter");
        }
    }

    // String, String arraylist with custom right text
    public ListTableAdapter(Activity context, String[] headings, List values, int[] rowFontSize, HashMap<String,String> rightTextMap, int[] imageResource)
    {
        // Adds rightTextMap for coloring right-hand text and imageResource for "useImage" entries
        // in values.
        super(context, R.layout.listview_overunder,R.id.tvList, values);
        this.context = context;
        this.headings = headings;
        this.values = values;
        this.rowFontSize = rowFontSize;
        constants = null;
        constantValues = null;
        startingPosition = Integer.MAX_VALUE;
        headings2 = null;
        headingViews = null;
        backgroundColors = null;
        circleColors = null;
        spinnerValues = null;
        showSpinnerValues = null;
        spinnerCheckIndex = -1;
        spinnerPath = -1;
        rns = null;
        skipIndexes = new ArrayList<>();
        hideBlankColumns = new ArrayList<>();
        this.rightTextMap = rightTextMap;
        this.imageResource = imageResource;
        altMap = new ListViewAltHeadings();
        neverEmpty = false;

        setupListTableAdapterVariables();

        try
        {
            alphaIndexer = new HashMap<>();

            int size = values.size();
            for (int i = size - 1; i >= 0; i--) {
                String element = ((String[]) values.get(i))[0];

                if (!element.isEmpty()) alphaIndexer.put(element.substring(0, 1).toUpperCase(), i);
            }

            Set<String> keys = alphaIndexer.keySet();

            Iterator it = keys.iterator();

            ArrayList<String> keyList = new ArrayList<>();

            while (it.hasNext()) {
                String key = (String) it.next();
                keyList.add(key);
            }

            Collections.sort(keyList);

            sections = new String[keyList.size()];

            keyList.toArray(sections);
        }
        catch(Exception e)
        {
            Log.d("TA: Errors", "Could not build alphaIndexer in ListTableAdapter");
        }
    }

    // String, String arraylist with circles
    public ListTableAdapter(Activity context, String[] headings, List values, int[] rowFontSize, ArrayList<ArrayList<Integer>> circleColors, ArrayList<Integer> hideBlankColumns)
    {
        // Circle mode: circleColors gives the circles for each row, and getView refills reused
        // rows through their "value" and "equipCircle" tagged views.
        super(context, R.layout.listview_overunder,R.id.tvList, values);
        this.context = context;
        this.headings = headings;
        this.values = values;
        this.rowFontSize = rowFontSize;
        constants = null;
        constantValues = null;
        startingPosition = Integer.MAX_VALUE;
        headings2 = null;
        headingViews = null;
        backgroundColors = null;
        this.circleColors = circleColors;
        spinnerValues = null;
        showSpinnerValues = null;
        spinnerCheckIndex = -1;
        spinnerPath = -1;
        rns = null;
        skipIndexes = new ArrayList<>();
        this.hideBlankColumns = hideBlankColumns;
        rightTextMap = new HashMap<>();
        imageResource = null;
        altMap = new ListViewAltHeadings();
        neverEmpty = false;

        setupListTableAdapterVariables();

        try
        {
            alphaIndexer = new HashMap<>();

            int size = values.size();
            for (int i = size - 1; i >= 0; i--) {
                String element = ((String[]) values.get(i))[0];

                // The default locale is passed explicitly here; toUpperCase() without an argument
                // also uses it, so the keys come out the same.
                if (!element.isEmpty()) alphaIndexer.put(element.substring(0, 1).toUpperCase(Locale.getDefault()), i);
            }

            Set<String> keys = alphaIndexer.keySet();

            Iterator it = keys.iterator();

            ArrayList<String> keyList = new ArrayList<>();

            while (it.hasNext()) {
                String key = (String) it.next();
                keyList.add(key);
            }

            Collections.sort(keyList);

            sections = new String[keyList.size()];

            keyList.toArray(sections);
        }
        catch(Exception e)
        {
            Log.d("TA: Errors", "Could not build alphaIndexer in ListTableAdapter");
        }
    }

    // String, String arraylist with spinners
    public ListTableAdapter(Activity context, String[] headings, List values, int[] rowFontSize, String[] spinnerValues, ArrayList<String> showSpinnerValues, int spinnerCheckIndex, int spinnerPath, int[] rns, boolean[] lockedSpinners)
    {
        // Spinner mode: a row whose status column matches spinnerValues gets a status spinner at
        // its first value, preselected from spinnerSelections and driven by spinnerPath.
        super(context, R.layout.listview_overunder,R.id.tvList, values);
        this.context = context;
        this.headings = headings;
        this.values = values;
        this.rowFontSize = rowFontSize;
        constants = null;
        constantValues = null;
        startingPosition = Integer.MAX_VALUE;
        headings2 = null;
        headingViews = null;
        backgroundColors = null;
        circleColors = null;
        this.spinnerValues = spinnerValues;
        this.showSpinnerValues = showSpinnerValues;
        this.spinnerCheckIndex = spinnerCheckIndex;
        this.spinnerPath = spinnerPath;
        this.lockedSpinners = lockedSpinners;
        this.rns = rns;
        skipIndexes = new ArrayList<>();
        hideBlankColumns = new ArrayList<>();
        rightTextMap = new HashMap<>();
        imageResource = null;
        altMap = new ListViewAltHeadings();
        neverEmpty = false;

        setupListTableAdapterVariables();

        if(spinnerValues != null)
        {
            // Maps each status to its spinner index, so each row's preselection is a single
            // lookup.
            HashMap<String, Integer> lookUp = new HashMap<>();

            for(int a = 0; a < spinnerValues.length; a++)
            {
                lookUp.put(spinnerValues[a], a);
            }

            // One entry per row, zero by default, which is also spinner position 0.
            spinnerSelections = new int[values.size()];

            for(int a = 0; a < values.size(); a++)
            {
                // Maps each row's status, the value in column spinnerCheckIndex, to its index in
                // spinnerValues. A status missing from spinnerValues leaves the row at index 0.
                // With duplicate spinnerValues the last index wins.
                Integer selection = lookUp.get(((String[]) values.get(a))[spinnerCheckIndex]);
                if (selection != null) {
                    spinnerSelections[a] = selection;
                }
            }
        }

        try
        {
            alphaIndexer = new HashMap<>();

            int size = values.size();
            for (int i = size - 1; i >= 0; i--) {
                String element = ((String[]) values.get(i))[0];

                if (!element.isEmpty()) alphaIndexer.put(element.substring(0, 1).toUpperCase(), i);
            }

            Set<String> keys = alphaIndexer.keySet();

            Iterator it = keys.iterator();

            ArrayList<String> keyList = new ArrayList<>();

            while (it.hasNext()) {
                String key = (String) it.next();
                keyList.add(key);
            }

            Collections.sort(keyList);

            sections = new String[keyList.size()];

            keyList.toArray(sections);
        }
        catch(Exception e)
        {
            Log.d("TA: Errors", "Could not build alphaIndexer in ListTableAdapter");
        }
    }

    // String, String arraylist with different backgrounds
    public ListTableAdapter(Activity context, String[] headings, List values, int[] rowFontSize, boolean differentBackgrounds, int[] backgroundColors)
    {
        // Stores backgroundColors; row striping still comes from the theme backgrounds that
        // getView sets.
        super(context, R.layout.listview_overunder,R.id.tvList, values);
        this.context = context;
        this.headings = headings;
        this.values = values;
        this.rowFontSize = rowFontSize;
        constants = null;
        constantValues = null;
        startingPosition = Integer.MAX_VALUE;
        headings2 = null;
        headingViews = null;
        this.backgroundColors = backgroundColors;
        circleColors = null;
        spinnerValues = null;
        showSpinnerValues = null;
        spinnerCheckIndex = -1;
        spinnerPath = -1;
        rns = null;
        skipIndexes = new ArrayList<>();
        hideBlankColumns = new ArrayList<>();
        rightTextMap = new HashMap<>();
        imageResource = null;
        altMap = new ListViewAltHeadings();
        neverEmpty = false;

        setupListTableAdapterVariables();

        try
        {
            alphaIndexer = new HashMap<>();

            int size = values.size();
            for (int i = size - 1; i >= 0; i--) {
                String element = ((String[]) values.get(i))[0];

                if (!element.isEmpty()) alphaIndexer.put(element.substring(0, 1).toUpperCase(), i);
            }

            Set<String> keys = alphaIndexer.keySet();

            Iterator it = keys.iterator();

            ArrayList<String> keyList = new ArrayList<>();

            while (it.hasNext()) {
                String key = (String) it.next();
                keyList.add(key);
            }

            Collections.sort(keyList);

            sections = new String[keyList.size()];

            keyList.toArray(sections);
        }
        catch(Exception e)
        {
            Log.d("TA: Errors", "Could not build alphaIndexer in ListTableAdapter");
        }
    }

    // String, String arraylist with second headings from a starting position
    public ListTableAdapter(Activity context, String[] headings, List values, int[] rowFontSize, int startingPosition, String[] headings2, boolean neverEmpty)
    {
        // Rows from startingPosition on use headings2, and neverEmpty makes isEmpty report false.
        super(context, R.layout.listview_overunder,R.id.tvList, values);
        this.context = context;
        this.headings = headings;
        this.values = values;
        this.rowFontSize = rowFontSize;
        constants = null;
        constantValues = null;
        this.startingPosition = startingPosition;
        this.headings2 = headings2;
        headingViews = null;
        backgroundColors = null;
        circleColors = null;
        spinnerValues = null;
        showSpinnerValues = null;
        spinnerCheckIndex = -1;
        spinnerPath = -1;
        rns = null;
        skipIndexes = new ArrayList<>();
        hideBlankColumns = new ArrayList<>();
        rightTextMap = new HashMap<>();
        imageResource = null;
        altMap = new ListViewAltHeadings();
        this.neverEmpty = neverEmpty;

        setupListTableAdapterVariables();

        try
        {
            alphaIndexer = new HashMap<>();

            int size = values.size();
            for (int i = size - 1; i >= 0; i--) {
                String element = ((String[]) values.get(i))[0];

                // No upper-casing here or in the next three constructors, so "apple" and "Axle"
                // land in sections "a" and "A", and the sort puts every upper-case ASCII letter
                // before the lower-case ones.
                if (!element.isEmpty()) alphaIndexer.put(element.substring(0, 1), i);
            }

            Set<String> keys = alphaIndexer.keySet();

            Iterator it = keys.iterator();

            ArrayList<String> keyList = new ArrayList<>();

            while (it.hasNext()) {
                String key = (String) it.next();
                keyList.add(key);
            }

            Collections.sort(keyList);

            sections = new String[keyList.size()];

            keyList.toArray(sections);
        }
        catch(Exception e)
        {
            Log.d("TA: Errors", "Could not build alphaIndexer in ListTableAdapter");
        }
    }

    // String, String arraylist with different headings and images
    public ListTableAdapter(Activity context, String[] headings, List values, int[] rowFontSize, int startingPosition, String[] headings2, int[] imageResource)
    {
        // Second headings from startingPosition, plus images for "useImage" entries.
        super(context, R.layout.listview_overunder,R.id.tvList, values);
        this.context = context;
        this.headings = headings;
        this.values = values;
        this.rowFontSize = rowFontSize;
        constants = null;
        constantValues = null;
        this.startingPosition = startingPosition;
        this.headings2 = headings2;
        this.imageResource = imageResource;
        headingViews = null;
        backgroundColors = null;
        circleColors = null;
        spinnerValues = null;
        showSpinnerValues = null;
        spinnerCheckIndex = -1;
        spinnerPath = -1;
        rns = null;
        skipIndexes = new ArrayList<>();
        hideBlankColumns = new ArrayList<>();
        rightTextMap = new HashMap<>();
        altMap = new ListViewAltHeadings();
        neverEmpty = false;

        setupListTableAdapterVariables();

        try
        {
            alphaIndexer = new HashMap<>();

            int size = values.size();
            for (int i = size - 1; i >= 0; i--) {
                String element = ((String[]) values.get(i))[0];

                if (!element.isEmpty()) alphaIndexer.put(element.substring(0, 1), i);
            }

            Set<String> keys = alphaIndexer.keySet();

            Iterator it = keys.iterator();

            ArrayList<String> keyList = new ArrayList<>();

            while (it.hasNext()) {
                String key = (String) it.next();
                keyList.add(key);
            }

            Collections.sort(keyList);

            sections = new String[keyList.size()];

            keyList.toArray(sections);
        }
        catch(Exception e)
        {
            Log.d("TA: Errors", "Could not build alphaIndexer in ListTableAdapter");
        }
    }

    // String, String arraylist with headings views
    public ListTableAdapter(Activity context, String[] headings, List values, int[] rowFontSize, int startingPosition, String[] headings2, View[] headingViews)
    {
        // Second headings, plus the two heading views placed above row 0 and above the row at
        // startingPosition.
        super(context, R.layout.listview_overunder,R.id.tvList, values);
        this.context = context;
        this.headings = headings;
        this.values = values;
        this.rowFontSize = rowFontSize;
        constants = null;
        constantValues = null;
        this.startingPosition = startingPosition;
        this.headings2 = headings2;
        imageResource = null;
        this.headingViews = headingViews;
        backgroundColors = null;
        circleColors = null;
        spinnerValues = null;
        showSpinnerValues = null;
        spinnerCheckIndex = -1;
        spinnerPath = -1;
        rns = null;
        skipIndexes = new ArrayList<>();
        hideBlankColumns = new ArrayList<>();
        rightTextMap = new HashMap<>();
        altMap = new ListViewAltHeadings();
        neverEmpty = false;

        setupListTableAdapterVariables();

        try
        {
            alphaIndexer = new HashMap<>();

            int size = values.size();
            for (int i = size - 1; i >= 0; i--) {
                String element = ((String[]) values.get(i))[0];

                if (!element.isEmpty()) alphaIndexer.put(element.substring(0, 1), i);
            }

            Set<String> keys = alphaIndexer.keySet();

            Iterator it = keys.iterator();

            ArrayList<String> keyList = new ArrayList<>();

            while (it.hasNext()) {
                String key = (String) it.next();
                keyList.add(key);
            }

            Collections.sort(keyList);

            sections = new String[keyList.size()];

            keyList.toArray(sections);
        }
        catch(Exception e)
        {
            Log.d("TA: Errors", "Could not build alphaIndexer in ListTableAdapter");
        }
    }

    // String, String arraylist with image
    public ListTableAdapter(Activity context, String[] headings, List values, int[] rowFontSize, int[] imageResource)
    {
        // Plain rows, with imageResource for "useImage" entries.
        super(context, R.layout.listview_overunder,R.id.tvList, values);
        this.context = context;
        this.headings = headings;
        this.values = values;
        this.rowFontSize = rowFontSize;
        constants = null;
        constantValues = null;
        startingPosition = Integer.MAX_VALUE;
        headings2 = null;
        this.imageResource = imageResource;
        headingViews = null;
        backgroundColors = null;
        circleColors = null;
        spinnerValues = null;
        showSpinnerValues = null;
        spinnerCheckIndex = -1;
        spinnerPath = -1;
        rns = null;
        skipIndexes = new ArrayList<>();
        hideBlankColumns = new ArrayList<>();
        rightTextMap = new HashMap<>();
        altMap = new ListViewAltHeadings();
        neverEmpty = false;

        setupListTableAdapterVariables();

        try
        {
            alphaIndexer = new HashMap<>();

            int size = values.size();
            for (int i = size - 1; i >= 0; i--) {
                String element = ((String[]) values.get(i))[0];

                if (!element.isEmpty()) alphaIndexer.put(element.substring(0, 1), i);
            }

            Set<String> keys = alphaIndexer.keySet();

            Iterator it = keys.iterator();

            ArrayList<String> keyList = new ArrayList<>();

            while (it.hasNext()) {
                String key = (String) it.next();
                keyList.add(key);
            }

            Collections.sort(keyList);

            sections = new String[keyList.size()];

            keyList.toArray(sections);
        }
        catch(Exception e)
        {
            Log.d("TA: Errors", "Could not build alphaIndexer in ListTableAdapter");
        }
    }

    // String, String arraylist with constants
    public ListTableAdapter(Activity context, String[] headings, List values, int[] rowFontSize, String[] constants, int[][] constantValues)
    {
        // Constants mode: after each row's last column, the constants are shown two per line and
        // colored per row by constantValues.
        super(context, R.layout.listview_overunder,R.id.tvList, values);
        this.context = context;
        this.headings = headings;
        this.values = values;
        this.rowFontSize = rowFontSize;
        this.constants = constants;
        this.constantValues = constantValues;
        startingPosition = Integer.MAX_VALUE;
        headings2 = null;
        headingViews = null;
        backgroundColors = null;
        circleColors = null;
        spinnerValues = null;
        showSpinnerValues = null;
        spinnerCheckIndex = -1;
        spinnerPath = -1;
        rns = null;
        skipIndexes = new ArrayList<>();
        hideBlankColumns = new ArrayList<>();
        rightTextMap = new HashMap<>();
        imageResource = null;
        altMap = new ListViewAltHeadings();
        neverEmpty = false;

        // With no index built, getSections returns null for this adapter.
        setupListTableAdapterVariables();
    }

    // String, String arraylist with skipIndexes
    public ListTableAdapter(Activity context, String[] headings, List values, int[] rowFontSize, boolean differentSkipIndexes, ArrayList<Integer> skipIndexes, HashMap<String,String> rightTextMap)
    {
        // Leaves the columns in skipIndexes out of each row and colors right-hand text through
        // rightTextMap.
        super(context, R.layout.listview_overunder,R.id.tvList, values);
        this.context = context;
        this.headings = headings;
        this.values = values;
        this.rowFontSize = rowFontSize;
        constants = null;
        constantValues = null;
        startingPosition = Integer.MAX_VALUE;
        headings2 = null;
        headingViews = null;
        backgroundColors = null;
        circleColors = null;
        spinnerValues = null;
        showSpinnerValues = null;
        spinnerCheckIndex = -1;
        spinnerPath = -1;
        rns = null;
        this.skipIndexes = skipIndexes;
        hideBlankColumns = new ArrayList<>();
        this.rightTextMap = rightTextMap;
        imageResource = null;
        altMap = new ListViewAltHeadings();
        neverEmpty = false;

        setupListTableAdapterVariables();
    }



    ////////////////////////
    // Setup ListAdapter ui
    ////////////////////////



    private void setupListTableAdapterVariables()
    {
        // Resolve the theme's text colors
        TypedValue typedValue = new TypedValue();
        // Reads data directly as a color int, which holds when the theme attribute resolves to a
        // plain color value.
        context.getTheme().resolveAttribute(android.R.attr.textColor, typedValue, true);
        primaryColor = typedValue.data;

        // The same TypedValue is reused and resolveAttribute overwrites it, so primaryColor has to
        // be copied out before this call.
        context.getTheme().resolveAttribute(android.R.attr.textColorSecondary, typedValue, true);
        secondaryColor = typedValue.data;

        // The int cast truncates: if dipToPixels returns 7.875, the padding is 7 px.
        threeDpToPixels = (int) TechAnywhereDroid.dipToPixels(context, 3);
        fiveDpToPixels = (int) TechAnywhereDroid.dipToPixels(context, 5);
        tenDpToPixels = (int) TechAnywhereDroid.dipToPixels(context, 10);

        // The order of this array sets the getResourceId indexes: 0 is the standard row background
        // and 1 the alternate. A missing attribute gives 0, and setBackgroundResource(0) then
        // clears the row background.
        TypedArray ta = context.obtainStyledAttributes(new int[] {R.attr.standardBackgrondDrawable, R.attr.altBackgroundDrawable});

        standardBackgroundResource = ta.getResourceId(0, 0);
        altBackgroundResource = ta.getResourceId(1, 0);

        // Returns the TypedArray to the framework; it must not be read after this.
        ta.recycle();
    }

    /**
     * Returns one row: a vertical LinearLayout holding an optional heading view and a table of
     * heading/value rows. Every path ends by setting the stripe background from the position's
     * parity.
     */
    @Override
    public View getView(final int position, View view, ViewGroup parent)
    {
        final LinearLayout rowLayout;

        // Old views are reused only in circle and spinner modes; every other mode ignores view and
        // builds a new row, so position-based tags such as headings[a] + position are always
        // current.
        if(view != null && (circleColors != null || spinnerValues != null))
        {
            // findViewWithTag checks the view itself first, so it returns the row that an earlier
            // call returned.
            rowLayout = (LinearLayout) view.findViewWithTag("listTableAdapterLayout");

            if(circleColors != null)
            {
                // Heading texts are left alone on reuse, because every row shares them. The circle
                // list's last heading is the RN column, which rows leave out.
                for(int a = 0; a < headings.length - 1; a++)
                {
                    TextView tv = (TextView) rowLayout.findViewWithTag("value" + a);
                    tv.setText(values.get(position)[a]);
                }

                // A reused row must hold at least as many tagged circles as this row has colors;
                // for a circle that isn't there, findViewWithTag returns null.
                ArrayList<Integer> colors = circleColors.get(position);

                for(int a = 0; a < colors.size(); a++)
                {
                    EquipCircle circle = (EquipCircle) view.findViewWithTag("equipCircle" + a);
                    circle.setColor(colors.get(a));
                }
            }

            if(spinnerValues != null)
            {
                String[] dataRow = values.get(position);
                // If the reused row has fewer value views than this row has columns,
                // findViewWithTag returns null and the caught exception stops the update there,
                // leaving the later columns with old text.
                try {
                    for (int a = 0; a < dataRow.length; a++) {
                        TextView tv = (TextView) view.findViewWithTag("value" + a);
                        tv.setText(dataRow[a]);
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }

                Spinner sp = (Spinner) view.findViewById(R.id.spinner);

                // Re-tagged before setSelection so the listener resolves this row's index, not the
                // old one's. A row whose status is not in spinnerValues was built without one.
                if (sp != null) {
                    sp.setTag("listTableAdapterSpinner" + position);
                    // Only a spinner built for an unlocked row has a listener, so a spinner built
                    // for a locked row stays disabled even when reused for an unlocked row.
                    sp.setEnabled(!lockedSpinners[position] && sp.getOnItemSelectedListener() != null);
                    sp.setSelection(spinnerSelections[position]);
                }
            }
        }
        else
        {
            // Build path: a vertical container for an optional heading view and the table, tagged
            // so the reuse path can find it.
            rowLayout = new LinearLayout(context);
            rowLayout.setTag("listTableAdapterLayout");

            LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
            TableLayout.LayoutParams tableRowParams = new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            TableRow.LayoutParams rowParameters = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            TableRow.LayoutParams col1RowParameters = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
            rowLayout.setOrientation(LinearLayout.VERTICAL);
            rowLayout.setMinimumHeight(5);

            TableLayout table = new TableLayout(context);
            TableLayout tableDublicate2 = new TableLayout(context);
            // Column 1 holds the values; stretching it makes them fill the width the headings
            // leave.
            table.setColumnStretchable(1, true);

            String[] dataRow = values.get(position);
            RelativeLayout rl = null;
            RelativeLayout.LayoutParams spinnerLayout1 = null;

            // Display rows/values for one object.
            for(int a = 0; a < dataRow.length; a++)
            {
                // Skipped columns add no table row, but a is still used as the column index for
                // headings, tags, font sizes and padding.
                if(!skipIndexes.contains(a))
                {
                    // New row.
                    TableRow row = new TableRow(context);
                    TextView tvHeading = new TextView(context);
                    TextView tvValue = new TextView(context);

                    // First row gets extra top padding, last row gets extra bottom padding
                    int topPadding = threeDpToPixels;
                    int bottomPadding = threeDpToPixels;

                    // Padding follows the column index, not the rows shown: with 4 columns, column
                    // 0 gets 5 dp on top and column 3 gets 5 dp below. With 1 column only the top
                    // gets 5 dp, because of the else-if.
                    if (a == 0) {
                        topPadding = fiveDpToPixels;
                    } else if (a == dataRow.length - 1) {
                        bottomPadding = fiveDpToPixels;
                    }

                    tvHeading.setGravity(Gravity.CENTER_VERTICAL);
                    tvHeading.setPadding(fiveDpToPixels * 2, topPadding, tenDpToPixels, bottomPadding);

                    tvValue.setPadding(0, topPadding, tenDpToPixels, bottomPadding);

                    if (rowFontSize[a] != 0) {
                        tvHeading.setTextSize(rowFontSize[a]);
                        tvValue.setTextSize(rowFontSize[a]);
                    } else {
                        tvHeading.setTextSize(14);
                        tvValue.setTextSize(14);
                    }

                    if(circleColors == null || a != 0)
                    {
                        // A zero preferred width lets the stretched column set the value's width,
                        // so long text wraps rather than widening the table; the circle row's
                        // first value keeps its own width because it shares space with the
                        // circles.
                        tvValue.setWidth(0);
                    }

                    tvHeading.setTextColor(primaryColor);
                    tvValue.setTextColor(secondaryColor);

                    // Text views get an individualized tag for field updating.
                    if (position >= startingPosition) {
                        // With startingPosition 5 and headings2[1] = "Qty", row 7's value tag is
                        // "Qty7".
                        tvValue.setTag(headings2[a] + position);
                        tvHeading.setText(headings2[a]);
                    } else {
                        // Circle and spinner rows use position-free "value" + a tags so a reused
                        // row can be refilled; other rows get headings[a] + position, e.g.
                        // "Status3".
                        if(spinnerValues != null)
                        {
                            tvValue.setTag("value" + a);
                        }
                        else if(circleColors == null) {
                            tvValue.setTag(headings[a] + position);
                        }
                        else
                        {
                            tvValue.setTag("value" + a);
                        }

                        tvHeading.setText(altMap.resolveHeading(headings[a], position, a));
                    }

                    tvValue.setText(dataRow[a]);

                    // Data may have right text
                    if(dataRow[a].contains("|") && dataRow[a].split("\\|").length > 1)
                    {
                        // split drops trailing empty strings, so "Price|" gives one part and is
                        // shown as plain text, bar included. "Pump|Open" gives two parts and takes
                        // this path, with "Pump" on the left and "Open" at the right.
                        RelativeLayout childRL = new RelativeLayout(context);
                        RelativeLayout.LayoutParams childRLParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                        childRLParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                        // The left part goes where the value would be; tvValue itself is not added
                        // on this path, so its tag is not in the row.
                        TextView tvTextValue = new TextView(context);
                        tvTextValue.setTextColor(secondaryColor);
                        tvTextValue.setPadding(0, topPadding, tenDpToPixels, bottomPadding);
                        tvTextValue.setText(dataRow[a].split("\\|")[0]);

                        childRL.addView(tvTextValue);

                        ImageView ivRightImgValue;
                        boolean useImage;

                        if(dataRow[a].split("\\|")[1].contains("useImage"))
                        {
                            // The part after "useImage" is the image index: "useImage2" splits
                            // into "" and "2", which picks imageResource[2]. A bare "useImage"
                            // leaves fewer than two parts and unparsable text is caught; both give
                            // image 0.
                            String[] splitImageIndex = dataRow[a].split("\\|")[1].split("useImage");
                            int useThisImage = 0;

                            if(splitImageIndex.length > 1)
                            {
                                try
                                {
                                    useThisImage = Integer.parseInt(splitImageIndex[1]);
                                }
                                catch(NumberFormatException e)
                                {
                                    e.printStackTrace();
                                }
                            }

                            ivRightImgValue = new ImageView(context);
                            // imageResource must hold that index; constructors that take no images
                            // leave it null.
                            ivRightImgValue.setImageResource(imageResource[useThisImage]);
                            LinearLayout.LayoutParams imgLP = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                            imgLP.gravity = Gravity.RIGHT;

                            ivRightImgValue.setLayoutParams(imgLP);
                            useImage = true;
                        }
                        else
                        {
                            String str = dataRow[a].split("\\|")[1].trim();

                            ivRightImgValue = null;

                            // A new view for the right part; the left text view created above
                            // stays in childRL.
                            tvTextValue = new TextView(context);
                            tvTextValue.setPadding(0, topPadding, tenDpToPixels, bottomPadding);
                            tvTextValue.setText(str);

                            // The lookup uses the trimmed text: with {"Overdue": "#FF0000"}, "Job|
                            // Overdue" shows "Overdue" in red. A color string that parseColor
                            // rejects falls back to the secondary color.
                            if(rightTextMap.containsKey(str))
                            {
                                try
                                {
                                    tvTextValue.setTextColor(Color.parseColor(rightTextMap.get(str)));
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                    tvTextValue.setTextColor(secondaryColor);
                                }
                            }
                            else
                            {
                                tvTextValue.setTextColor(secondaryColor);
                            }

                            tvTextValue.setGravity(Gravity.RIGHT);
                            useImage = false;
                        }

                        tableDublicate2.setColumnStretchable(1, true);

                        if(useImage)
                        {
                            // childRLParams pins the image or the right text to the right edge,
                            // while the left text sits at the top left of the same RelativeLayout.
                            childRL.addView(ivRightImgValue, childRLParams);
                        }
                        else
                            childRL.addView(tvTextValue, childRLParams);

                        // Added without tableRowParams, unlike the plain heading/value row.
                        row.addView(tvHeading, col1RowParameters);
                        row.addView(childRL);
                        table.addView(row);
                    }
                    // Heading & value
                    else
                    {
                        row.addView(tvHeading, col1RowParameters);

                        // Only column 0 gets the spinner or the circles.
                        if((spinnerValues != null || circleColors != null) && a == 0)
                        {
                            // Status spinner
                            if(spinnerValues != null)
                            {
                                // The value is added before the check below, so a row whose status
                                // is not in spinnerValues still shows it, only without a spinner.
                                row.addView(tvValue, rowParameters);

                                if(Arrays.asList(spinnerValues).contains(dataRow[spinnerCheckIndex]))
                                {
                                    // Inflated per row from R.layout.spinner; the adapter lists
                                    // showSpinnerValues, so spinner position pos stands for
                                    // spinnerValues[pos].
                                    final Spinner sp = (Spinner) View.inflate(context, R.layout.spinner, null);

                                    ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item);
                                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                                    for (int b = 0; b < showSpinnerValues.size(); b++) {
                                        adapter.add(showSpinnerValues.get(b));
                                    }

                                    sp.setAdapter(adapter);

                                    // Preselected before the listener is attached; the listener's
                                    // first flag absorbs the initial selection callback that the
                                    // spinner still delivers after layout.
                                    sp.setSelection(spinnerSelections[position]);

                                    // The tag carries the row position, and the handlers read it
                                    // back instead of using position, because the reuse path
                                    // re-tags a spinner for a new row: "listTableAdapterSpinner7"
                                    // splits into "" and "7", giving row 7.
                                    sp.setTag("listTableAdapterSpinner" + position);

                                    if(lockedSpinners[position])
                                    {
                                        sp.setEnabled(false);
                                    }
                                    else {
                                        sp.setOnItemSelectedListener(new OnItemSelectedListener() {

                                            // Starts true to swallow the first callback; the
                                            // handlers set it back to true before they move the
                                            // spinner themselves.
                                            private boolean first = true;

                                            @Override
                                            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, final int pos, long id) {
                                                // Path 0: with more than one row, a choice is only
                                                // recorded in spinnerSelections; with exactly one
                                                // row, it goes through the checks and the
                                                // confirmation below.
                                                if (spinnerPath == 0) {
                                                    if (!first) {
                                                        if (values.size() == 1) {
                                                            try {
                                                                // The JSON must carry a boolean "result" and a
                                                                // string "message"; a false result blocks a choice
                                                                // of "Approved" before any confirmation is shown.
                                                                JSONObject json = Quotes.canQuotesBeApproved(getContext());

                                                                if (spinnerValues[pos].equals("Approved") && !json.getBoolean("result")) {
                                                                    new AlertDialog.Builder(context)
                                                                            .setIconAttribute(android.R.attr.alertDialogIcon)
                                                                            .setTitle("Error")
                                                                            .setMessage(json.getString("message"))
                                                                            .setNeutralButton("OK", null)
                                                                            .setCancelable(false)
                                                                            .show();

                                                                    first = true;

                                                                    String tagStr = sp.getTag().toString();
                                                                    int index = Integer.parseInt(tagStr.split("listTableAdapterSpinner")[1]);

                                                                    // Puts the spinner back on the last recorded choice
                                                                    // and stops; spinnerSelections stays unchanged.
                                                                    sp.setSelection(spinnerSelections[index]);
                                                                    return;
                                                                }
                                                            } catch (JSONException e) {
                                                                // A JSON without the expected fields is only logged,
                                                                // and the flow carries on to the confirmation as if
                                                                // approval were allowed.
                                                                e.printStackTrace();
                                                            }

                                                            // Nothing is recorded until the user answers, and
                                                            // the dialog cannot be dismissed without YES or NO.
                                                            new AlertDialog.Builder(context)
                                                                    .setIconAttribute(android.R.attr.alertDialogIcon)
                                                                    .setTitle("Please Confirm")
                                                                    .setMessage("Are you sure that you want to change the quote option status to " + sp.getSelectedItem() + "?")
                                                                    .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                                                        public void onClick(DialogInterface dialog, int which) {
                                                                            String equipString = "";

                                                                            String selectedItemStr = spinnerValues[pos];

                                                                            String tagStr = sp.getTag().toString();
                                                                            int index = Integer.parseInt(tagStr.split("listTableAdapterSpinner")[1]);

                                                                            // Records the choice before branching; for
                                                                            // "Accepted" and an allowed "Approved", it stays
                                                                            // recorded even though the spinner is moved back to
                                                                            // 0.
                                                                            spinnerSelections[index] = pos;

                                                                            // Requires the adapter's Activity to be Quotes; any
                                                                            // other Activity throws ClassCastException here.
                                                                            Quotes quoteActivity = (Quotes) context;

                                                                            // Statuses are compared trimmed; any status other
                                                                            // than Declined, Accepted and Approved is only
                                                                            // recorded.
                                                                            if (selectedItemStr.trim().equals("Declined")) {
                                                                                quoteActivity.updateQuoteOptionServerStatus();
                                                                            } else if (selectedItemStr.trim().equals("Accepted")) {
                                                                                // getUid(index) supplies the row's id, which is sent
                                                                                // as a one-element quoteArray with process ACCEPTED.
                                                                                String[] rns = {quoteActivity.getUid(index)};

                                                                                Bundle summaryBundle = quoteActivity.buildQuoteSummaryBundle();

                                                                                summaryBundle.putStringArray("quoteArray", rns);
                                                                                summaryBundle.putInt("process", Quotes.ACCEPTED);
                                                                                summaryBundle.putBoolean("showMemberText", false);

                                                                                Intent summary = new Intent(context, SummaryQuote.class);
                                                                                summary.putExtras(summaryBundle);
                                                                                // Request code 1; the result returns to the Quotes
                                                                                // activity, not to this adapter.
                                                                                context.startActivityForResult(summary, 1);

                                                                                first = true;

                                                                                sp.setSelection(0);
                                                                            } else if (selectedItemStr.trim().equals("Approved")) {
                                                                                String message = "";
                                                                                // Starts true, so if the JSON lacks "result",
                                                                                // approval continues with an empty message.
                                                                                boolean result = true;

                                                                                JSONObject json = Quotes.canQuotesBeApproved(getContext());

                                                                                try {
                                                                                    result = json.getBoolean("result");
                                                                                    message = json.getString("message");
                                                                                } catch (JSONException e) {
                                                                                    e.printStackTrace();
                                                                                }

                                                                                if (result) {
                                                                                    String[] rns = {quoteActivity.getUid(index)};

                                                                                    // Finds the quote row for this id and takes its
                                                                                    // first column as the value matched against [Work
                                                                                    // Order Id] below; with no row, that value stays "".
                                                                                    Cursor cursor = TechAnywhereDroid.getDatabase(getContext()).rawQuery("SELECT * FROM wo_quote_list WHERE QuoteScopeRN = ?", new String[]{rns[0]});

                                                                                    String selectedWork = "";

                                                                                    if (cursor.moveToFirst()) {
                                                                                        selectedWork = cursor.getString(0);
                                                                                    }

                                                                                    // Lists the equipment on this quote that is not
                                                                                    // among that work order's equipment whose Inactive
                                                                                    // is n or N. Any hit blocks approval, and the first
                                                                                    // hit's EquipmentId is named in the error.
                                                                                    Cursor equipCursor = TechAnywhereDroid.getDatabase(getContext()).rawQuery("SELECT DISTINCT QuoteId, EquipmentId FROM wo_quote_list WHERE EquipmentId NOT IN (SELECT [Equipment Id] FROM wo_equipment_list WHERE [Work Order Id] = ? AND lower(Inactive) = 'n') AND QuoteScopeRN = ?", new String[]{selectedWork, rns[0]});

                                                                                    boolean unusable = false;

                                                                                    if (equipCursor.moveToFirst()) {
                                                                                        unusable = true;
                                                                                        equipString = equipCursor.getString(1);
                                                                                    }

                                                                                    // Both cursors are closed before any dialog or
                                                                                    // activity starts.
                                                                                    cursor.close();
                                                                                    equipCursor.close();

                                                                                    if (unusable) {
                                                                                        new AlertDialog.Builder(context)
                                                                                                .setIconAttribute(android.R.attr.alertDialogIcon)
                                                                                                .setTitle("Error")
                                                                                                .setMessage("Quote cannot be approved because the equipment, " + equipString + ", is not usable in TechAnywhere.")
                                                                                                .setNeutralButton("OK", null)
                                                                                                .setCancelable(false)
                                                                                                .show();

                                                                                        first = true;

                                                                                        // A blocked approval resets both the spinner and the
                                                                                        // record to position 0.
                                                                                        sp.setSelection(0);
                                                                                        spinnerSelections[index] = 0;
                                                                                    } else {
                                                                                        Bundle summaryBundle = quoteActivity.buildQuoteSummaryBundle();

                                                                                        summaryBundle.putStringArray("quoteArray", rns);
                                                                                        summaryBundle.putInt("process", Quotes.APPROVED);
                                                                                        summaryBundle.putBoolean("showMemberText", false);

                                                                                        Intent summary = new Intent(context, SummaryQuote.class);
                                                                                        summary.putExtras(summaryBundle);
                                                                                        context.startActivityForResult(summary, 1);

                                                                                        first = true;

                                                                                        // The spinner returns to 0 after the summary starts,
                                                                                        // while spinnerSelections keeps the Approved index.
                                                                                        sp.setSelection(0);
                                                                                    }
                                                                                } else {
                                                                                    // A false result from the second check shows its
                                                                                    // message; the choice stays recorded and the spinner
                                                                                    // keeps showing it.
                                                                                    new AlertDialog.Builder(context)
                                                                                            .setIconAttribute(android.R.attr.alertDialogIcon)
                                                                                            .setTitle("Error")
                                                                                            .setMessage(message)
                                                                                            .setNeutralButton("OK", null)
                                                                                            .setCancelable(false)
                                                                                            .show();
                                                                                }
                                                                            }
                                                                        }
                                                                    })
                                                                    .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                                                        public void onClick(DialogInterface dialog, int which) {
                                                                            // NO restores the last recorded choice for the row
                                                                            // this spinner is currently tagged with.
                                                                            first = true;

                                                                            String tagStr = sp.getTag().toString();
                                                                            int index = Integer.parseInt(tagStr.split("listTableAdapterSpinner")[1]);

                                                                            sp.setSelection(spinnerSelections[index]);
                                                                        }
                                                                    })
                                                                    .setCancelable(false)
                                                                    .show();
                                                        } else {
                                                            String tagStr = sp.getTag().toString();
                                                            int index = Integer.parseInt(tagStr.split("listTableAdapterSpinner")[1]);

                                                            spinnerSelections[index] = pos;
                                                        }
                                                    } else {
                                                        first = false;
                                                    }
                                                } else if (spinnerPath == 1) {
                                                    if (!first) {
                                                        String tagStr = sp.getTag().toString();
                                                        int index = Integer.parseInt(tagStr.split("listTableAdapterSpinner")[1]);

                                                        // Stores the spinnerValues status, not the shown
                                                        // label, under the row's rns entry; rns needs one
                                                        // entry per row.
                                                        TechAnywhereDroid.getDatabase(getContext()).execSQL("UPDATE wo_quote_list SET QuoteStatus = ? WHERE QuoteScopeRN = ?", new String[]{spinnerValues[sp.getSelectedItemPosition()], rns[index] + ""});

                                                        spinnerSelections[index] = sp.getSelectedItemPosition();
                                                    } else {
                                                        first = false;
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onNothingSelected(AdapterView<?> arg0) {
                                            }
                                        });
                                    }

                                    // rl holds the spinner so it can be laid over the table's top
                                    // right when the row is assembled below.
                                    rl = new RelativeLayout(context);
                                    spinnerLayout1  = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                                    spinnerLayout1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                    spinnerLayout1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                                    // Custom margin for spinner rule
                                    spinnerLayout1.setMargins(10,10,10,10);
                                    // spinnerLayout1 is not applied here; it is used when rl is
                                    // placed in weirdLayout.
                                    rl.addView(sp);
                                }
                            }
                            // Circle
                            else
                            {
                                // Circle row: the first value on the left, then one circle per
                                // color, right-aligned.
                                ArrayList<Integer> colorsOfRow = circleColors.get(position);

                                TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                                LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                                LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                                layoutParams3.gravity = Gravity.RIGHT;

                                LinearLayout parentLayout = new LinearLayout(context);
                                LinearLayout circlesLayout = new LinearLayout(context);

                                circlesLayout.setGravity(Gravity.RIGHT);
                                // This padding is in raw pixels, not dp.
                                circlesLayout.setPadding(0, 10, 0, 0);

                                parentLayout.setOrientation(LinearLayout.HORIZONTAL);


                                parentLayout.addView(tvValue, layoutParams2);

                                for(int c = 0; c < colorsOfRow.size(); c++)
                                {
                                    EquipCircle blankCircle = new EquipCircle(context);
                                    // Tagged by index so the reuse path can recolor it.
                                    blankCircle.setTag("equipCircle" + c);
                                    blankCircle.setColor(colorsOfRow.get(c));
                                    blankCircle.setGravity(Gravity.RIGHT);

                                    circlesLayout.addView(blankCircle, layoutParams2);
                                }

                                parentLayout.addView(circlesLayout, layoutParams3);

                                row.addView(parentLayout, layoutParams);
                            }
                        }
                        else
                        {
                            row.addView(tvValue, rowParameters);
                        }

                        table.addView(row, tableRowParams);
                    }

                    // Constants follow the last column, and only when that column is not skipped.
                    if (constants != null && a == dataRow.length - 1) {
                        TextView[] tvArray = new TextView[constants.length];
                        for (int b = 0; b < constants.length; b++) {
                            tvArray[b] = new TextView(context);
                            tvArray[b].setGravity(Gravity.CENTER);
                            tvArray[b].setPadding(3, 3, 3, 3);
                            tvArray[b].setTextSize(14);
                            tvArray[b].setText(constants[b]);

                            if (constantValues[position][b] != -1) {
                                tvArray[b].setTextColor(constantValues[position][b]);
                            }
                        }

                        // Constants are laid out two per row.
                        int columns = 2;
                        // Two per line means ceil(n / 2): 5 constants give 2 + 1 = 3 lines holding
                        // labels 0-1, 2-3 and 4, and the bounds check below leaves the last line
                        // with one label.
                        int linesNeeded = (constants.length / columns) + (constants.length % columns);

                        // Add rows for constants
                        for (int b = 0; b < linesNeeded; b++) {
                            TableRow rowDublicate2 = new TableRow(context);

                            for (int c = 0; c < columns; c++) {
                                if(b * columns + c < constants.length) {
                                    rowDublicate2.addView(tvArray[b * columns + c], rowParameters);
                                }
                            }

                            table.addView(rowDublicate2, tableRowParams);
                        }
                    }
                }
            }

            if(headingViews != null) {
                // With startingPosition 4, row 0 gets headingViews[0] and row 4 gets
                // headingViews[1]; with startingPosition 0, row 0 gets only headingViews[1],
                // through the else-if.
                if(position == 0 && startingPosition != 0) {
                    // A view can have only one parent, so each heading view is taken off the row
                    // that last showed it before it is added here; that parent must be a
                    // LinearLayout.
                    LinearLayout hider = (LinearLayout) headingViews[0].getParent();
                    if(hider != null) {
                        hider.removeView(headingViews[0]);
                    }

                    rowLayout.addView(headingViews[0], rowLayoutParams);
                }
                else if(position == startingPosition) {
                    LinearLayout hider = (LinearLayout) headingViews[1].getParent();
                    if(hider != null) {
                        hider.removeView(headingViews[1]);
                    }

                    rowLayout.addView(headingViews[1], rowLayoutParams);
                }
            }

            // Without a spinner, the table goes straight into the row.
            if(rl == null) {
                rowLayout.addView(table, rowLayoutParams);
            }
            else
            {
                // Layers the spinner holder and the table in one RelativeLayout so the spinner
                // sits at the table's top right.
                RelativeLayout weirdLayout = new RelativeLayout(context);
                weirdLayout.addView(rl, spinnerLayout1);
                weirdLayout.addView(table);
                // Blocking descendant focus keeps the spinner from taking focus, so the ListView
                // row stays clickable.
                rowLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                rowLayout.addView(weirdLayout, rowLayoutParams);
            }
        }

        // Runs for built and reused rows alike, so a recycled view always gets the stripe for its
        // new position.
        if(position % 2 == 0)
            rowLayout.setBackgroundResource(standardBackgroundResource);
        else
            rowLayout.setBackgroundResource(altBackgroundResource);

        return rowLayout;
    }

    @Override
    public int getPositionForSection(int section) {
        // Clamp to the last section
        int index = section >= sections.length ? sections.length - 1 : section;
        return alphaIndexer.get(sections[index]);
    }

    @Override
    public int getSectionForPosition(int position) {
        // Every position reports section 0.
        return 0;
    }

    @Override
    public Object[] getSections() {
        // The sorted array itself, or null when no index was built.
        return sections;
    }

    @Override
    public boolean isEmpty() {
        // AdapterView consults isEmpty to decide whether to show its empty view, so neverEmpty
        // keeps the list showing even when there are no rows.
        if (neverEmpty)
            return false;
        else
            return super.isEmpty();
    }

    public int[] getSpinnerSelections()
    {
        // Returns the array itself, not a copy, so changes made by the caller change what the
        // spinners preselect; it is null outside spinner mode.
        return spinnerSelections;
    }

    /**
     * Adds or removes a "|useImage" suffix on column 0 in place, in the list the adapter shares; a
     * row shows the change only when getView builds it again, and the endsWith check keeps the
     * suffix from being added twice.
     */
    public void updateUseImageAtPosition(boolean useImage, int position)
    {
        if(useImage)
        {
            if(!values.get(position)[0].endsWith("|useImage"))
            {
                // For "Pump" this gives "Pump|useImage", which getView shows as "Pump" with
                // imageResource[0] at the right.
                values.get(position)[0] += "|useImage";
            }
        }
        else
        {
            if(values.get(position)[0].endsWith("|useImage"))
            {
                // "|useImage" is 9 characters long, so "Pump|useImage" is cut back to "Pump".
                values.get(position)[0] = values.get(position)[0].substring(0, values.get(position)[0].length() - 9);
            }
        }
    }
}
