/*
 * Runs the Requester client against a fresh Example book store for each test, checking that lists,
 * single resources and single values read back correctly and that 500 answers surface as
 * exceptions. Each test starts its own server on a port the OS picks, so ids begin at zero and no
 * books carry over between tests. The helpers build the books path and post a Book, while raw
 * fetches unparsed JSON with a plain Jersey client to check what goes over the wire.
 */
package com.cc.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.cc.rest.client.Requester;
import com.cc.rest.client.Requester.ACCEPT_TYPE;
import com.cc.rest.client.Requester.ParamsStep;
import com.cc.rest.client.Requester.SubPathStep;
import com.cc.rest.client.error.PostDBException;
import com.cc.rest.example.Example;
import com.cc.rest.example.Example.Book;
import com.cc.rest.example.Example.BookParam;
import com.cc.rest.example.Example.BookPath;
import com.sun.jersey.api.client.Client;
import com.sun.net.httpserver.HttpServer;

public class RequesterTest {

	private HttpServer server;
	private String endpoint;
	
	@Before
	public void start() throws IOException {
		// Port 0 lets the OS choose a free port; the port actually bound is read back from the
		// server address to build the endpoint.
		server = Example.start(URI.create("http://localhost:0/"));
		endpoint = "http://localhost:" + server.getAddress().getPort() + "/";
	}
	
	@After
	public void stop() {
		// A delay of 0 stops the server at once, so the next test can start its own.
		server.stop(0);
	}
	
	private SubPathStep books() {
		return Requester.create().endpoint(endpoint).path(BookPath.BOOKS);
	}
	
	private Book post(String title, String author, long published) throws Exception {
		return books().post(new Book(title, author, new Date(published))).getResponseObject(Book.class);
	}
	
	private String raw(String path) {
		return Client.create().resource(endpoint + path).get(String.class);
	}
	
	@Test
	public void getResponseListReadsItems() throws Exception {
		post("The Hobbit", "Tolkien", 0);
		post("Lilith", "MacDonald", 0);
		// This AUTHOR step is built before the MacDonald query but sent after it, so the check
		// also shows a held step still sends its own parameter.
		ParamsStep tolkien = books().setParam(BookParam.AUTHOR, "Tolkien");
		assertEquals("Lilith", books().setParam(BookParam.AUTHOR, "MacDonald").get(ACCEPT_TYPE.JSON).getResponseList(Book.class).get(0).title);
		List<Book> found = tolkien.get(ACCEPT_TYPE.JSON).getResponseList(Book.class);
		assertEquals(1, found.size());
		assertEquals("The Hobbit", found.get(0).title);
		assertTrue(books().setParam(BookParam.AUTHOR, "nobody").get(ACCEPT_TYPE.JSON).getResponseList(Book.class).isEmpty());
	}
	
	@Test
	public void getResponseObjectReadsSingleResourceWithProviderDates() throws Exception {
		// 86401000 ms is one day and one second after the epoch; the raw JSON must show it as text
		// in the server mapper's format, while Requester still returns the same Date.
		post("The Hobbit", "Tolkien", 86401000L);
		Book book = books().pathParam(0).get(ACCEPT_TYPE.JSON).getResponseObject(Book.class);
		assertEquals("The Hobbit", book.title);
		assertEquals(new Date(86401000L), book.published);
		String json = raw("books/0");
		// Output is pretty-printed with two-space indents, the href first and the book under item.
		assertTrue(json, json.startsWith("{\n  \"href\" : \"" + endpoint + "books/0\",\n  \"item\" : {\n"));
		assertTrue(json, json.contains("\"published\" : \"1970-01-02T00:00:001Z\""));
	}
	
	@Test
	public void getResponseValueReadsSingleValueAtSubPathPathParamAndParam() throws Exception {
		post("The Hobbit", "Tolkien", 1000000L);
		post("The Silmarillion", "Tolkien", 3000000L);
		post("Lilith", "MacDonald", 1000000L);
		// Only The Hobbit (1000000) is by Tolkien and before 2000000, so the count is 1; raising
		// the bound to 4000000 adds The Silmarillion for 2.
		assertEquals(Integer.valueOf(1), books().subPath(BookPath.COUNT).pathParam("Tolkien").setParam(BookParam.BEFORE, 2000000L)
				.get(ACCEPT_TYPE.JSON).getResponseValue(Integer.class));
		assertEquals(Integer.valueOf(2), books().subPath(BookPath.COUNT).pathParam("Tolkien").setParam(BookParam.BEFORE, 4000000L)
				.get(ACCEPT_TYPE.JSON).getResponseValue(Integer.class));
		assertEquals(Integer.valueOf(1), books().subPath(BookPath.COUNT).pathParam("MacDonald").setParam(BookParam.BEFORE, 4000000L)
				.get(ACCEPT_TYPE.JSON).getResponseValue(Integer.class));
		// The href comes from the request path alone, so the before query string does not appear
		// in it.
		assertEquals("{\n  \"href\" : \"" + endpoint + "books/count/Tolkien\",\n  \"value\" : 2\n}", raw("books/count/Tolkien?before=4000000"));
	}
	
	@Test
	public void postSendsBodyAndThrowsPostDBExceptionOn500() throws Exception {
		Book book = post("The Hobbit", "Tolkien", 1000L);
		// A fresh server starts its id counter at 0.
		assertEquals(0, book.id);
		assertEquals("The Hobbit", book.title);
		assertEquals(new Date(1000L), book.published);
		// An empty Book has no title, so the server answers 500 and post throws.
		assertThrows(PostDBException.class, () -> books().post(new Book()));
	}
	
	@Test
	public void postWithoutBodyThrowsPostDBExceptionOn500() throws Exception {
		post("The Hobbit", "Tolkien", 0);
		post("Lilith", "MacDonald", 0);
		// Removing id 0 leaves one book, which is the value returned; a second removal of the same
		// id finds nothing and gets a 500.
		assertEquals(Integer.valueOf(1), books().subPath(BookPath.REMOVE).pathParam(0).post().getResponseValue(Integer.class));
		assertThrows(PostDBException.class, () -> books().subPath(BookPath.REMOVE).pathParam(0).post());
	}
	
	@Test
	public void getAnswering500ThrowsIOException() {
		// Id 9 was never posted, so the server answers 500 with an error map, and each reader
		// method turns that into an IOException.
		IOException e = assertThrows(IOException.class, () -> books().pathParam(9).get(ACCEPT_TYPE.JSON).getResponseObject(Book.class));
		assertEquals("Response code 500! No items inside this json!", e.getMessage());
		assertThrows(IOException.class, () -> books().pathParam(9).get(ACCEPT_TYPE.JSON).getResponseList(Book.class));
		assertThrows(IOException.class, () -> books().pathParam(9).get(ACCEPT_TYPE.JSON).getResponseValue(Integer.class));
	}
	
}
