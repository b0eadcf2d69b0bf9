/*
 * Lets the client ask for a greeting without blocking; the reply or failure reaches the callback.
 */
package com.belnefen.gwt.test2.client;

import com.google.gwt.user.client.rpc.AsyncCallback;

/*
 * The async counterpart of GreetingService.
 */
public interface GreetingServiceAsync {
	void greetServer(String input, AsyncCallback<String> callback) throws IllegalArgumentException;
}
