/*
 * Declares a public class that has no fields and no methods of its own.
 */
package com.bratelor.anandaR.helper;

public class BundleHelper {

}
