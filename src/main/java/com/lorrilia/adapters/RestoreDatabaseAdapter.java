/*
 * Declares an empty public class with no fields or methods.
 */
package com.lorrilia.adapters;

public class RestoreDatabaseAdapter {}
