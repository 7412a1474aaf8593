/*
 * Result of a server call: a success flag and an error text.
 */
package com.bratelor.anandaR.models;

public class Answer {

	public String error;
	public boolean success;
	
	
	
}
