/*
 * Pairs purchase data with its signature, sent as a purchase's transaction.
 */
package com.bratelor.anandaR.models;

public class GoogleTransaction {

	public String data;
	public String signature;

	public GoogleTransaction() {

	}
	
	public GoogleTransaction( String aData, String aSignature ) {
		data = aData;
		signature = aSignature;
	}
	
}
