/*
 * Holds one public constant; the final class has no methods.
 */
package com.zenlemex.app2;

public final class CommonUtilities {

	/**
	 * Google project number
	 */
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

}
