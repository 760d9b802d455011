/*
 * Hosts an in-memory book store as a JAX-RS resource on the JDK HttpServer and drives it through
 * Requester as a worked example. BookPath and BookParam supply the path segments and query names
 * Requester puts into URLs, and Book is the JSON body in both directions. Books keeps every book
 * in one map shared by all requests. Results come back wrapped in Link, SingleResource or
 * SingleValue, and failures as a 500 with an error map, which the client raises as IOException on
 * GET and PostDBException on POST. start must run before any request, and the returned server must
 * be stopped when done.
 */
package com.cc.rest.example;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jackson.jaxrs.JacksonJsonProvider;

import com.cc.rest.client.Requester;
import com.cc.rest.client.Requester.ACCEPT_TYPE;
import com.cc.rest.client.enumerators.IPARAM;
import com.cc.rest.client.enumerators.IREST_PATH;
import com.cc.rest.client.error.PostDBException;
import com.cc.rest.controller.Link;
import com.cc.rest.controller.SingleResource;
import com.cc.rest.controller.SingleValue;
import com.cc.rest.jersey.ObjectMapperProvider;
import com.sun.jersey.api.container.ContainerFactory;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** A caller of cc-rest: a small book store served on loopback and called through {@link Requester}*/
public class Example {

	/**
	 * Each constant's getPath gives the URL segment Requester appends, so BOOKS followed by COUNT
	 * forms books/count.
	 */
	public static enum BookPath implements IREST_PATH {
		BOOKS ("books"),
		COUNT ("count"),
		REMOVE ("remove");
		
		private final String path;
		
		private BookPath(String path) {
			this.path = path;
		}
		
		public String getPath() {
			return path;
		}
	}
	
	public static enum BookParam implements IPARAM {
		AUTHOR ("author"),
		BEFORE ("before");
		
		private final String name;
		
		private BookParam(String name) {
			this.name = name;
		}
		
		public String getStringValue() {
			return name;
		}
	}
	
	/**
	 * Public fields and the empty constructor let Jackson read and write a Book; id stays 0 until
	 * the server assigns one in add.
	 */
	public static class Book {
		public int id;
		public String title;
		public String author;
		public Date published;
		
		public Book() {
		}
		
		public Book(String title, String author, Date published) {
			this.title = title;
			this.author = author;
			this.published = published;
		}
		
		@Override
		public String toString() {
			return id + ": " + title + " by " + author + ", " + published;
		}
	}
	
	@Path("books")
	@Produces(MediaType.APPLICATION_JSON)
	public static class Books {
		
		/**
		 * Insertion order is kept, so list returns books in the order they were posted; nextId
		 * only grows, so a removed book's id is not handed out again.
		 */
		private final Map<Integer, Book> books = new LinkedHashMap<Integer, Book>();
		private int nextId;
		
		@GET
		public Link list(@Context UriInfo info, @QueryParam("author") String author) {
			List<Book> found = new ArrayList<Book>();
			for (Book book : books.values()) {
				// A missing author query parameter arrives as null and matches every book.
				if (author == null || author.equals(book.author)) {
					found.add(book);
				}
			}
			// info.getPath() is the request path without the query string, e.g. books, so the href
			// never carries the author filter.
			Link link = new Link(info, info.getPath());
			link.put("items", found);
			return link;
		}
		
		@GET
		@Path("{id}")
		public Response get(@Context UriInfo info, @PathParam("id") int id) {
			Book book = books.get(id);
			// An unknown id gets a 500 carrying an error map.
			return book == null ? error("no book " + id) : Response.ok(new SingleResource(info, info.getPath(), book)).build();
		}
		
		@GET
		@Path("count/{author}")
		public SingleValue count(@Context UriInfo info, @PathParam("author") String author, @QueryParam("before") long before) {
			int count = 0;
			for (Book book : books.values()) {
				// published is never null here because add refuses books without a date.
				if (author.equals(book.author) && book.published.getTime() < before) {
					count++;
				}
			}
			return new SingleValue(info, info.getPath(), count);
		}
		
		@POST
		@Consumes(MediaType.APPLICATION_JSON)
		public Response add(@Context UriInfo info, Book book) {
			// A book without a title or date is refused with a 500, which the client reports as
			// PostDBException.
			if (book.title == null || book.published == null) {
				return error("a book needs a title and a date");
			}
			// Any id sent in the body is overwritten, so the first book gets 0, the next 1, and so
			// on.
			book.id = nextId++;
			books.put(book.id, book);
			// The href is built from the new id because the request path here is just books.
			return Response.ok(new SingleResource(info, "books/" + book.id, book)).build();
		}
		
		@POST
		@Path("remove/{id}")
		public Response remove(@Context UriInfo info, @PathParam("id") int id) {
			// The value returned is the number of books left, with an href to the collection; an
			// id already removed or never posted gets a 500.
			return books.remove(id) == null ? error("no book " + id) : Response.ok(new SingleValue(info, "books", books.size())).build();
		}
		
		/**
		 * Every failure shares this body: status 500 and a JSON object with a single error key.
		 */
		private static Response error(String message) {
			return Response.serverError().entity(Collections.singletonMap("error", message)).build();
		}
	}
	
	/** Serves {@link Books} with the library's {@link ObjectMapperProvider} at a loopback URI such as http://localhost:0/ */
	public static HttpServer start(URI uri) throws IOException {
		ResourceConfig config = new DefaultResourceConfig(ObjectMapperProvider.class, JacksonJsonProvider.class);
		// Registering Books as a singleton keeps one instance, and so one map and counter, across
		// requests; a per-request resource would start empty every time.
		config.getSingletons().add(new Books());
		// Turns off the WADL description Jersey would otherwise generate for the resources.
		config.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, true);
		// A backlog of 0 leaves the queue length to the system default; port 0 in the URI lets the
		// OS pick a free port, read back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
		// The Jersey container handles every request under the URI's path.
		server.createContext(uri.getPath(), ContainerFactory.createContainer(HttpHandler.class, config));
		server.start();
		return server;
	}
	
	public static void main(String[] args) throws Exception {
		HttpServer server = start(URI.create("http://localhost:0/"));
		String endpoint = "http://localhost:" + server.getAddress().getPort() + "/";
		try {
			// -50000000000 ms falls before 1970, which the count below relies on.
			Book posted = Requester.create().endpoint(endpoint).path(BookPath.BOOKS)
					.post(new Book("A Wizard of Earthsea", "Le Guin", new Date(-50000000000L))).getResponseObject(Book.class);
			System.out.println("posted: " + posted);
			Requester.create().endpoint(endpoint).path(BookPath.BOOKS).post(new Book("The Dispossessed", "Le Guin", new Date(130000000000L)));
			System.out.println("list: " + Requester.create().endpoint(endpoint).path(BookPath.BOOKS)
					.setParam(BookParam.AUTHOR, "Le Guin").get(ACCEPT_TYPE.JSON).getResponseList(Book.class));
			System.out.println("item: " + Requester.create().endpoint(endpoint).path(BookPath.BOOKS)
					.pathParam(posted.id).get(ACCEPT_TYPE.JSON).getResponseObject(Book.class));
			// BEFORE 0 counts books before the epoch, and only A Wizard of Earthsea qualifies, so
			// 1 is printed.
			System.out.println("before 1970: " + Requester.create().endpoint(endpoint).path(BookPath.BOOKS).subPath(BookPath.COUNT)
					.pathParam("Le Guin").setParam(BookParam.BEFORE, 0).get(ACCEPT_TYPE.JSON).getResponseValue(Integer.class));
			// Removes the first book; one book remains, so 1 is printed.
			System.out.println("left after remove: " + Requester.create().endpoint(endpoint).path(BookPath.BOOKS).subPath(BookPath.REMOVE)
					.pathParam(posted.id).post().getResponseValue(Integer.class));
			try {
				// The removed id now gets a 500, which getResponseObject raises as an IOException.
				Requester.create().endpoint(endpoint).path(BookPath.BOOKS).pathParam(posted.id).get(ACCEPT_TYPE.JSON).getResponseObject(Book.class);
			} catch (IOException e) {
				System.out.println("removed book: " + e.getMessage());
			}
			try {
				Requester.create().endpoint(endpoint).path(BookPath.BOOKS).post(new Book());
			} catch (PostDBException e) {
				System.out.println("book without title: " + e);
			}
		} finally {
			// Stopping in finally frees the port even when a request throws.
			server.stop(0);
		}
	}
	
}
