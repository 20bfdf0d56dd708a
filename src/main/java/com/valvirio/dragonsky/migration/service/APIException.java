/*
 * Checked exception whose public msg holds the server's error status text.
 */
package com.valvirio.dragonsky.migration.service;

/**
 * Exception for API errors
 * 
 */
public class APIException extends Exception {

	private static final long serialVersionUID = 7803776230634217567L;

	public String msg;

	public APIException(String msg) {
		this.msg = msg;
	}
}
