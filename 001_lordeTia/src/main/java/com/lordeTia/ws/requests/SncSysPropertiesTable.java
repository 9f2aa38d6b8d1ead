/*
 * Names the sys_properties table and, in the nested Property class, the keys of three properties
 * in it; both classes hold constants only and block instantiation with private constructors.
 */
package com.lordeTia.ws.requests;

public class SncSysPropertiesTable {
	
	public static final String NAME = "sys_properties";
	
	private SncSysPropertiesTable() {
		//static only
	}
	
	
	public static class Property {
		
		public static final String AUDIT_DELETED_TABLES = "glide.ui.audit_deleted_tables";
		public static final String AUDIT_IGNORE_DELETE = "glide.db.audit.ignore.delete";
		public static final String SOAP_OMIT_NULL_VALUES = "glide.soap.omit_null_values";
		
		private Property() {
			//static only
		}
		
		
	}
	
	
}
