/*
 * Stand-in for an internal class of the HERE SDK (a map engine, not rebuilt): the base of the
 * tile class ab, holding the projected position (h, i) and size (k, l) that ab sets.
 */
package com.here.android.mpa.internal;

public class ed {
	protected float h, i, j, k, l;
}
