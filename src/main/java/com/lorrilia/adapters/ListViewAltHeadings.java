package com.lorrilia.adapters;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Mapping to alternate headings for a list by item position. If no map is defined,
 * then the default heading of the list item will be used instead
 */
public class ListViewAltHeadings {

    private HashMap<Integer, String> altHeadings = new HashMap<Integer, String>();
    private HashMap<Integer, ArrayList<Integer>> useAltHeadings = new HashMap<Integer, ArrayList<Integer>>();

    /**
     * Construct a {@code ListViewAltHeadings} with a supplied mapping
     *
     * @param altHeadings HashMap&ltList Item Position, Alternate Heading&gt
     * @param useAltHeadings HashMap&ltSection Id, ArrayList&ltList Item Position&gt&gt
     */
    public ListViewAltHeadings(HashMap<Integer, String> altHeadings,
                               HashMap<Integer, ArrayList<Integer>> useAltHeadings) {
        // The given maps are stored as they are, so later changes by the caller affect resolution.
        this.altHeadings = altHeadings;
        this.useAltHeadings = useAltHeadings;
    }

    /**
     * Construct a {@code ListViewAltHeadings} object
     */
    public ListViewAltHeadings() {
        altHeadings = new HashMap<Integer, String>();
        useAltHeadings = new HashMap<Integer, ArrayList<Integer>>();
    }

    /**
     * Get the {@link String} heading that should be used for a list item
     *
     * @param defaultValue {@link String}
     * @param section int
     * @param itemPosition int
     *
     * @return {@link String}
     */
    public String resolveHeading(String defaultValue, int section, int itemPosition) {
        // The section must list the position before the alternate is used. The alternate itself is
        // keyed by position alone, so all sections share it. A listed position with no alternate
        // entry returns null, not the default.
        if (useAltHeadings.containsKey(section) &&
                useAltHeadings.get(section).contains(itemPosition)) {
            return altHeadings.get(itemPosition);
        }

        return defaultValue;
    }
}
