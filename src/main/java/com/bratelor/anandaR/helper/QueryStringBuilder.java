package com.bratelor.anandaR.helper;

import android.util.Pair;

import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Pairs keep insertion order; duplicate keys are all emitted.
 */
public class QueryStringBuilder {
	
	// List of key-value pairs
	ArrayList<Pair<String, String>> items = new ArrayList<Pair<String, String>>();
	
	/**
	 * Adds String key-value pair
	 * @param key
	 * @param value
	 * @return Itself after item is added
	 */
	public QueryStringBuilder add(String key, String value) {
		items.add(new Pair<String, String>(key, value));
		return this;
	}

	/**
	 * Adds Integer key-value pair with a key with 
	 * automatic converstion to String type
	 * @param key
	 * @param value
	 * @return Itself after item is added
	 */
	public QueryStringBuilder add(String key, Integer value) {
		items.add(new Pair<String, String>(key, value.toString()));
		return this;
	}
	
	/**
	 * Builds a query string with an option
	 * to add '?' to start of the string.
	 * @param indicateQueryString should
	 * 		  					  we add '?'
	 * 		  					  to string.
	 * @return String in query format
	 */
	public String build(boolean indicateQueryString) {
		StringBuilder sb = new StringBuilder();
		try {
			int i = 0;
			for (Pair<String, String> p : items) {
				// Without the '?' option every pair, the first too, starts with '&', e.g. "&k=v".
				// An empty builder gives "".
				if (i == 0 && indicateQueryString) sb.append('?');
				else sb.append('&');
				++i;
				sb.append(URLEncoder.encode(p.first, "UTF-8"));
				String value = p.second;
				sb.append('=');
				sb.append(URLEncoder.encode(value, "UTF-8"));
			}
			return sb.toString();
		} catch (Exception ex) {
		}
		// Reached when a key or value is null or encoding fails.
		return null;
	}
}
