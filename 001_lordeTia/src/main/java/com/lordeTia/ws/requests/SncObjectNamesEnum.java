/*
 * Gives each SNC REST API object this code addresses an address key string and a special-namespace
 * flag. Every constant except DELETED_RECORDS uses the one-argument constructor, which sets the
 * flag to false.
 */
package com.lordeTia.ws.requests;

/**
 * SNC REST API object names used by lordeTia 
 */
public enum SncObjectNamesEnum {
	OBJECT("object"), 

	VIEW("view"), 

	VIEW_TABLE("view.table"), 

	VIEW_TABLE_FIELD("view.table.field"), 

	DICTIONARY("dictionary"), 

	DATA("data"), 

	/**
	 * The only constant for which isSpecialNamespace returns true.
	 */
	DELETED_RECORDS("deletedRecords", true),

	DATA_TYPES("dataTypes"), 

	ATTACHMENTS("attachments"), 

	ATTACHMENT_PAYLOAD("attachments_payload"), 

	INDEX("index"),
	
	TABLE_ROTATION_GROUPS("tableRotationGroup"),
	
	TABLE_ROTATION_SCHEDULE("tableRotationSchedule")
	;
	
	private final String addressKey;
	private final boolean specialNamespace;
	
	private SncObjectNamesEnum( String addressKey, boolean specialNamespace ) {
		this.addressKey = addressKey;
		this.specialNamespace = specialNamespace;
	}
	
	private SncObjectNamesEnum( String addressKey ) {
		this( addressKey, false );
	}
	
	public String getAddressKey() {
		return addressKey;
	}
	
	public boolean isSpecialNamespace() {
		return specialNamespace;
	}

}
