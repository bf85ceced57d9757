/*
 * Declares an empty class with no fields or methods.
 */
package com.solrelin.duiai.util;

public class SearchGridView {
}
