package com.lordeTia.ws.connection;

import org.springframework.beans.factory.annotation.Value;

public class JobProblemConfigImpl implements JobProblemConfig
{
	/**
	 * Defaults to true when the property is absent, so all sessions are cleared unless configured
	 * otherwise.
	 */
	@Value( "${serviceNow.problem.auth.cleanAllSessionsOnAuthIssue:true}" )
	private boolean cleanAllSessionsOnAuthIssue;

	/**
	 * Controls the behaviour while handling an authentication issue.
	 * <ul>
	 * <li><code>true</code> - Clear all user sessions</li>
	 * <li><code>false</code> - Clear only the user sessions of the nodes involved in the failed request</li>
	 * </ul>
	 */
	@Override
	public boolean cleanAllSessionsOnAuthIssue()
	{
		return cleanAllSessionsOnAuthIssue;
	}
}
