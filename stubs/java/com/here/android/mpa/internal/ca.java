/* Stand-in for an internal type of the HERE SDK (a map engine, not rebuilt): a tile image request's listener. */
package com.here.android.mpa.internal;

public interface ca {
}
