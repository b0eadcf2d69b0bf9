/*
 * Answers the greeting call on the server: a name over 40 characters is rejected with an
 * exception, and any other name comes back inside a greeting.
 */
package com.belnefen.gwt.test2.server;

import com.belnefen.gwt.test2.client.GreetingService;
import com.google.gwt.user.server.rpc.RemoteServiceServlet;

/*
 * The server side implementation of the RPC service.
 */
public class GreetingServiceImpl extends RemoteServiceServlet implements GreetingService {

	public String greetServer(String input) throws IllegalArgumentException {
		if (input.length() > 40) {
			throw new IllegalArgumentException("Name must be at most 40 characters long");
		}
		return "Hello, " + input + "!";
	}
}
