/*
 * Supplies the query parameter name that setParam sends.
 */
package com.cc.rest.client.enumerators;

public interface IPARAM {

	public String getStringValue();
}
