/*
 * Plain data holder with one public phone string and no methods.
 */
package com.obnenor.dialock;

public class SendSmsClass {

	/**
	 * Starts as null until a caller assigns it.
	 */
	public String phone;
}
