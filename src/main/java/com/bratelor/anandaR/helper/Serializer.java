/*
 * Declares a public class in the helper package with no members.
 */
package com.bratelor.anandaR.helper;

public class Serializer {
}
