package com.cc.rest.controller;

import java.util.LinkedHashMap;

import javax.ws.rs.core.UriInfo;

/**
 * Insertion order keeps href as the first key in the serialized JSON.
 */
public class Link extends LinkedHashMap<String, Object> {

	private static final long serialVersionUID = -6114263208474518437L;
	
	/** link to subPath under the application's base URI*/
	public Link(UriInfo info, String subPath) {
		put("href", info.getBaseUriBuilder().path(subPath).build().toString());
	}
	
}
