/*
 * Closes each injected EmbeddedContextHolder's embedded context in list order, reporting progress
 * through ConsoleLog rather than a logger.
 */
package com.lordeTia.restart;

import com.lordeTia.context.util.ConsoleLog;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EmbeddedContextsShutdowner {

	@Autowired(required = false)
	private List<EmbeddedContextHolder> embeddedContexts;

	public void closeEmbeddedContexts() {
		ConsoleLog.log("Received ContextClosedEvent - closing all embedded contexts.");
		// The field stays null when no holder beans exist, since injection is optional.
		if (embeddedContexts == null) {
			ConsoleLog.log("No embedded contexts found.");
			return;
		}
		ConsoleLog.log("Found " + embeddedContexts.size() + " contexts to close.");
		for (EmbeddedContextHolder embeddedContext : embeddedContexts) {
			ConsoleLog.log("Closing embedded context: " + embeddedContext + ", " + embeddedContext.getContextLocation());
			// A holder without a live context only logs; an exception from closing stops the
			// remaining holders.
			embeddedContext.closeEmbeddedContext();
		}
		ConsoleLog.log("Embedded contexts successfully closed.");
	}
}
