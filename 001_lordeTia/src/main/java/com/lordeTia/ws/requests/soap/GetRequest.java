/*
 * Describes a SOAP read of one record by sys id from the named table. The id is fixed at
 * construction, and the request is always replica-eligible.
 */
package com.lordeTia.ws.requests.soap;

import com.lordeTia.ws.requests.SncObjectNamesEnum;

public class GetRequest extends SoapApiRequest {

	private final String sysId;

	public GetRequest(String sysId, String tableName, SncObjectNamesEnum namespace) {
		super(tableName, namespace);
		this.sysId = sysId;
	}

	public String getSysId() {
		return sysId;
	}

	@Override
	public boolean isReadReplicaEligible() {
		return true;
	}
}
