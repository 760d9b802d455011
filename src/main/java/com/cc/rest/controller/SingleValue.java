/*
 * Reply envelope that adds the entity under the "value" key, which getResponseValue reads back.
 */
package com.cc.rest.controller;

import javax.ws.rs.core.UriInfo;

public class SingleValue extends Link {
	
	private static final long serialVersionUID = 417036382731929685L;
	
	/** user for single value return*/
	public SingleValue(UriInfo info, String subPath, Object entity) {
		super(info, subPath);
		put("value", entity);
	}
}
