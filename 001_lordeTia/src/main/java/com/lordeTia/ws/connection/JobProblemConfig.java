/*
 * Says whether an authentication issue clears all user sessions or only those of the failed
 * request's nodes.
 */
package com.lordeTia.ws.connection;

public interface JobProblemConfig
{
	boolean cleanAllSessionsOnAuthIssue();
}
