/*
 * Pairs a SIM serial with its number as public fields that stay null until a caller assigns them.
 */
package com.mivavan.enhancedcalls.model;

public class SimInfo {
	public String serial = null;
	public String number = null;
}
