/*
 * Declares an empty public class with no fields or methods.
 */
package com.sylatro.exlog;

public class ExLogUtils {
}
