/*
 * Checked exception the requester throws when a POST gets status 500.
 */
package com.cc.rest.client.error;

public class PostDBException extends Exception {

	private static final long serialVersionUID = -2798528165452659040L;

}
