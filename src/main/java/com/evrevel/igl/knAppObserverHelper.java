/*
 * Declares an empty public class with no fields or methods.
 */
package com.evrevel.igl;

public class knAppObserverHelper {
}
