/*
 * Holds one Jackson ObjectMapper, configured once in the static block, that Jersey obtains through
 * this ContextResolver for every type and that Requester uses directly to read and write JSON.
 */
package com.cc.rest.jersey;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;

@Provider
public class ObjectMapperProvider implements ContextResolver<ObjectMapper> {
	
	public static final ObjectMapper objectMapper = new ObjectMapper();
	
	static {
		objectMapper.configure(SerializationConfig.Feature.INDENT_OUTPUT, true);
		// Objects with no serializable properties are written instead of raising an error.
		objectMapper.configure(SerializationConfig.Feature.FAIL_ON_EMPTY_BEANS, false);
		objectMapper.configure(SerializationConfig.Feature.WRITE_DATES_AS_TIMESTAMPS, true);
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:sss'Z'");
		df.setTimeZone(TimeZone.getTimeZone("GMT"));
		objectMapper.setDateFormat(df);
	}

	@Override
	public ObjectMapper getContext(Class<?> type) {
		return objectMapper;
	}

}
