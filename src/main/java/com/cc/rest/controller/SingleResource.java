/*
 * Reply envelope that adds the entity under the "item" key, which getResponseObject reads back.
 */
package com.cc.rest.controller;

import javax.ws.rs.core.UriInfo;

public class SingleResource extends Link {

	private static final long serialVersionUID = 417036382731929685L;
	
	/** user for single object return*/
	public SingleResource(UriInfo info, String subPath, Object entity) {
		super(info, subPath);
		put("item", entity);
	}
	
}
