/*
 * Supplies the path segment that path and subPath append.
 */
package com.cc.rest.client.enumerators;

public interface IREST_PATH {

	public String getPath();
}
