/*
 * Processing states of an integration pool record, each tied to the integer code stored for it.
 */
package com.lordeTia.dto;

import com.lordeTia.service.LordeTiaException;

public enum IntegrationPoolState {
	
	NEW(0), IN_PROGRESS(1), FINISHED(2), ERROR(3);
	
	private final int code;

	private IntegrationPoolState(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
	
    /**
     * An unmatched code throws LordeTiaException; this method never returns null.
     */
    public static IntegrationPoolState getByCode(int code) {
        for (IntegrationPoolState state : values()) {
            if (code == state.getCode()) {
                return state;
            }
        }
        throw new LordeTiaException("Unknown IntegrationPoolState code: " + code);
    }
	
    /**
     * Lower-cases the constant name, so IN_PROGRESS prints as in_progress; the integer code never
     * appears in the text.
     */
    @Override
	public String toString() {
		return name().toLowerCase();
	}
}
