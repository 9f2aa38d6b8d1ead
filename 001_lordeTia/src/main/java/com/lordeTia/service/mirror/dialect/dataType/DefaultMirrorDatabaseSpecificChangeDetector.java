package com.lordeTia.service.mirror.dialect.dataType;

import com.lordeTia.domain.snow.SnowColumnEntity;
import com.lordeTia.service.synchronization.schemaUpdate.ChangeDescriptions;
import com.lordeTia.service.synchronization.schemaUpdate.MirrorDatabaseSpecificChangeDetector;

/**
 * DefaultMirrorDatabaseSpecificChangeDetector
 * 
 * Default implementation of the MirrorDatabaseSpecificChangeDetector interface.
 */
public class DefaultMirrorDatabaseSpecificChangeDetector implements MirrorDatabaseSpecificChangeDetector {

	/**
	 * Default constructor for DefaultMirrorDatabaseSpecificChangeDetector.
	 */
	public DefaultMirrorDatabaseSpecificChangeDetector() {
	}

	/**
	 * Returns an empty ChangeDescriptions object, indicating no changes for the default implementation.
	 * 
	 * @param oldColumn the old SnowColumnEntity to compare
	 * @param newColumn the new SnowColumnEntity to compare
	 * @return an empty ChangeDescriptions object
	 */
	@Override
	public ChangeDescriptions getChanges(SnowColumnEntity oldColumn, SnowColumnEntity newColumn) {
		return new ChangeDescriptions();
	}
}
