/*
 * Builds and sends HTTP requests through a fluent chain: endpoint, path, optional sub path and
 * path parameter, query parameters, then GET or POST, then reading the JSON reply. One
 * RequesterSteps object implements every step and returns itself, so the step interfaces only
 * limit which call may come next. All chains share one lazily created Jersey Client. Replies are
 * parsed with the shared ObjectMapper and unwrapped from an envelope key: "items", "item" or
 * "value".
 */
package com.cc.rest.client;

import com.cc.rest.client.enumerators.IPARAM;
import com.cc.rest.client.enumerators.IREST_PATH;
import com.cc.rest.client.error.PostDBException;
import com.cc.rest.jersey.ObjectMapperProvider;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.MediaType;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.JsonMappingException;

public class Requester {

	/**
	 * Shared by every chain; the first create() call creates it and later calls reuse it.
	 */
	private static Client client;
	
	public interface EndpointStep {
		/**
		 * Set target endpoint for request
		 * 
		 * @param endpoint
		 * @return {@link PathStep}
		 */
		PathStep endpoint(String endpoint);
	}
	
	public interface PathStep {
		/**
		 * Set rest path for endpoint
		 * 
		 * @param path
		 * @return {@link SubPathStep}
		 */
		SubPathStep path(IREST_PATH path);
	}
	
	/**
	 * pathParam returns ParamsStep, so at most one path parameter follows the path, and only query
	 * parameters or a request come after it.
	 */
	public interface PathParamStep extends ParamsStep {

		ParamsStep pathParam(Object pathParam);
		
	}
	
	/**
	 * Extending PathParamStep makes subPath optional: after path() a caller may go straight to
	 * pathParam, setParam or a request.
	 */
	public interface SubPathStep extends PathParamStep{

		PathParamStep subPath(IREST_PATH subPath);
	}
	
	public interface ParamsStep extends RequestStep {
		/**
		 * Set query params for rest resource
		 * 
		 * @param queryParam - name of param
		 * @param value - value for param
		 * @return {@link ParamsStep}
		 */
		ParamsStep setParam(IPARAM queryParam, Object value);
	}
	
	public interface RequestStep {
		/**
		 * Send GET request to resource
		 * 
		 * @param accept - return {@link ACCEPT_TYPE}
		 * @return {@link ResponseStep}
		 */
		ResponseStep get(ACCEPT_TYPE accept);
		
		/**
		 * Send POST request to resource with {@link MediaType#APPLICATION_JSON}
		 * 
		 * @param body - request body in JSON format
		 * @return {@link ResponseStep}
		 * 
		 * @throws JsonGenerationException
		 * @throws JsonMappingException
		 * @throws UniformInterfaceException
		 * @throws IOException
		 * @throws PostDBException
		 */
		ResponseStep post(Object body) throws JsonGenerationException, JsonMappingException, UniformInterfaceException, IOException, PostDBException;
		
		/**
		 * Sends a POST with no body and no content type set.
		 */
		ResponseStep post() throws UniformInterfaceException, PostDBException;
	}
	
	public interface ResponseStep {
		/**
		 * Get JSON list of items as object list
		 * 
		 * @param listType - type of items in list
		 * @return - list <T>
		 * 
		 * @throws JsonProcessingException
		 * @throws IOException
		 */
		<T> List<T> getResponseList(Class<T> listType) throws JsonProcessingException, IOException;
		
		/**
		 * Get JSON item as object T
		 * 
		 * @param objectType - type of returning object
		 * @return <T>
		 * 
		 * @throws JsonProcessingException
		 * @throws IOException
		 */
		<T> T getResponseObject(Class<T> objectType) throws JsonProcessingException, IOException;
		
		<T> T getResponseValue(Class<T> valueType) throws JsonProcessingException, IOException;
		
	}
	
	/**
	 * Value sent as the Accept header by get; JSON's media type is also the Content-Type used by
	 * post(Object).
	 */
	public static enum ACCEPT_TYPE {
		JSON (MediaType.APPLICATION_JSON),
		XML (MediaType.APPLICATION_XML);
		
		private final String contentType;
		
		private ACCEPT_TYPE(String contentType) {
			this.contentType = contentType;
		}
		
		public String getContentType() {
			return contentType;
		}
	}
	
	/** Start point of fluent interface chain
	 * @return {@link EndpointStep}
	 */
	public static EndpointStep create() {
		// The client must exist before path() calls client.resource.
		initClient();
		return new RequesterSteps();
	}
	
	private static void initClient() {
		if ( client == null ) {
			client = Client.create();
		}
	}
	
	/**
	 * Each create() call makes a new instance, and its three fields carry state from one step to
	 * the next.
	 */
	private static class RequesterSteps implements EndpointStep, PathStep, SubPathStep, PathParamStep, ParamsStep, ResponseStep {

		/**
		 * Set by get or post and read by the getResponse methods, so a request must run first.
		 */
		private ClientResponse clientResponse;
		/**
		 * Stored by endpoint() and read only when path() builds the resource.
		 */
		private String targetEndpoint;
		/**
		 * Jersey's path and queryParam return a new WebResource, so each step stores the result
		 * back here; without the assignment the added segment or parameter would be lost.
		 */
		private WebResource webResource;
		
		@SuppressWarnings("unchecked")
		@Override
		public <T> List<T> getResponseList(Class<T> listType) throws JsonProcessingException, IOException {
			// Parsed before the status check so a 500 body can be printed; this consumes the
			// entity stream, so read one response per request.
			JsonNode mainNode = ObjectMapperProvider.objectMapper.readTree(clientResponse.getEntityInputStream());			
			
			// Only status 500 is rejected; any other status goes on to the envelope lookup.
			if ( clientResponse.getStatus() == 500) {
				System.out.println("========ERROR JSON=======");
				System.out.println(mainNode);
				throw new IOException("Response code 500! No items inside this json!");
			}
			
			// A null first element means an empty array: {"items":[]} returns a new empty list,
			// while {"items":[{...},{...}]} returns two objects of listType.
			if (mainNode.get("items").get(0) != null) {			
				// The collection type makes Jackson bind each element to listType instead of a
				// generic map.
				return ObjectMapperProvider.objectMapper.readValue(mainNode.get("items"), 
						ObjectMapperProvider.objectMapper.getTypeFactory().constructCollectionType(List.class, listType));
			}
			
			return new ArrayList<T>();
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public <T> T getResponseObject(Class<T> objectType) throws JsonProcessingException, IOException {
			JsonNode mainNode = ObjectMapperProvider.objectMapper.readTree(clientResponse.getEntityInputStream());
			
			if ( clientResponse.getStatus() == 500) {
				System.out.println("========ERROR JSON=======");
				System.out.println(mainNode);
				throw new IOException("Response code 500! No items inside this json!");
			}
			
			// SingleResource writes entities under "item"; without that key the method returns
			// null.
			if (mainNode.get("item") != null) {
				return ObjectMapperProvider.objectMapper.readValue(mainNode.get("item"), objectType);
			}
			
			return null;
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public <T> T getResponseValue(Class<T> valueType) throws JsonProcessingException, IOException {
			JsonNode mainNode = ObjectMapperProvider.objectMapper.readTree(clientResponse.getEntityInputStream());
			
			if ( clientResponse.getStatus() == 500) {
				System.out.println("========ERROR JSON=======");
				System.out.println(mainNode);
				throw new IOException("Response code 500! No items inside this json!");
			}
			
			// SingleValue writes under "value"; a reply without it yields null.
			if (mainNode.get("value") != null) {
				return ObjectMapperProvider.objectMapper.readValue(mainNode.get("value"), valueType);
			}
			
			return null;
		}
		
		@Override
		public ResponseStep get(ACCEPT_TYPE accept) {
			System.out.println("======= GET " + webResource);
			clientResponse = webResource
					.accept(accept.getContentType())
					.get(ClientResponse.class);
			
			return this;
		}
		
		@Override
		public ResponseStep post(Object body) throws JsonGenerationException, JsonMappingException, UniformInterfaceException, IOException, PostDBException {
			System.out.println("======= POST " + webResource);
			// The shared mapper turns the body into a JSON string, so its indenting and date
			// settings apply.
			clientResponse = webResource
					.type(ACCEPT_TYPE.JSON.getContentType())
					.post(ClientResponse.class, ObjectMapperProvider.objectMapper.writeValueAsString(body));
			
			// A 500 reply becomes PostDBException; any other status is kept for the getResponse
			// methods.
			if ( clientResponse.getStatus() == 500) {
				throw new PostDBException();
			}
			
			return this;
		}

		@Override
		public ResponseStep post() throws UniformInterfaceException, PostDBException {
			System.out.println("======= POST " + webResource);
			clientResponse = webResource
					.post(ClientResponse.class);
			
			if ( clientResponse.getStatus() == 500) {
				throw new PostDBException();
			}
			
			return this;
		}

		@Override
		public ParamsStep setParam(IPARAM queryParam, Object value) {
			// Non-null values go through String.valueOf, e.g. the integer 5 is sent as "5".
			webResource = webResource.queryParam(queryParam.getStringValue(), value != null ? String.valueOf(value) : null);
			return this;
		}

		@Override
		public ParamsStep pathParam(Object pathParam) {
			// Appended as a path segment via String.valueOf, e.g. 42 adds "/42".
			webResource = webResource.path(String.valueOf(pathParam));
			return this;
		}
		
		@Override
		public PathParamStep subPath(IREST_PATH subPath) {
			webResource = webResource.path(subPath.getPath());
			return this;
		}

		@Override
		public SubPathStep path(IREST_PATH path) {
			// Starts a fresh resource from the stored endpoint; later segments and parameters
			// build on this base.
			webResource = client.resource(targetEndpoint)
					.path(path.getPath());
			return this;
		}

		@Override
		public PathStep endpoint(String endpoint) {
			targetEndpoint = endpoint;
			return this;
		}
		
	}
	
}
