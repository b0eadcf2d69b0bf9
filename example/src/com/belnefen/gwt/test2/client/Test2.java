/*
 * Builds a page with a text box, a Send button and a reply label, and wires the button to a click
 * handler that reads the box and calls the server. Texts shorter than four characters get a local
 * message and no call. Otherwise the label later shows the server's reply, or a failure message
 * when the call fails.
 */
package com.belnefen.gwt.test2.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.TextBox;

/*
 * Entry point: a text box and a Send button that sends the text to the server.
 */
public class Test2 implements EntryPoint {

	public void onModuleLoad() {
		final GreetingServiceAsync greetingService = GWT.create(GreetingService.class);
		final TextBox nameField = new TextBox();
		final Label replyLabel = new Label();

		class MyHandler implements ClickHandler {
			public void onClick(ClickEvent event) {
				String text = nameField.getText();
				// Example: "abc" (length 3) stops here, while "abcd" (length 4) is sent.
				if (text.length() < 4) {
					replyLabel.setText("Please enter at least 4 characters");
					return;
				}
				greetingService.greetServer(text, new AsyncCallback<String>() {
					public void onFailure(Throwable caught) {
						replyLabel.setText("Remote procedure call failed");
					}

					public void onSuccess(String result) {
						replyLabel.setText(result);
					}
				});
			}
		}

		Button sendButton = new Button("Send");
		sendButton.addClickHandler(new MyHandler());

		RootPanel.get().add(nameField);
		RootPanel.get().add(sendButton);
		RootPanel.get().add(replyLabel);
	}
}
