/*
 * Server reply listing bought music and voice track IDs, or an error.
 */
package com.bratelor.anandaR.models;

import java.util.ArrayList;

public class PurchasedTracks {

	public ArrayList<Integer> musics;
	public ArrayList<Integer> voices;
	public String error;
	
}
