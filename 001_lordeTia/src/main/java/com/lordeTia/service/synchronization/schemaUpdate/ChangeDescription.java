/*
 * Describes one schema change as readable text plus whether it can be done without dropping.
 */
package com.lordeTia.service.synchronization.schemaUpdate;

public interface ChangeDescription {

    String getDescription();

    boolean isDoableWithoutDropping();

}
