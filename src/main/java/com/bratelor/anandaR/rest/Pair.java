/*
 * Holds one string key and its string value in public mutable fields.
 */
package com.bratelor.anandaR.rest;

public class Pair {
    public String key;
    public String value;

    public Pair(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
