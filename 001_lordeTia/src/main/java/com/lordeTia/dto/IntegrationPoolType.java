/*
 * The two directions of an integration pool record, each with its stored integer code; an unknown
 * code throws LordeTiaException.
 */
package com.lordeTia.dto;

import com.lordeTia.service.LordeTiaException;

public enum IntegrationPoolType {
	
	/**
	 * Codes do not follow declaration order: OUT comes first but has code 1, so getByCode(0)
	 * returns IN.
	 */
	OUT(1), IN(0);
	
	private final int code;

	private IntegrationPoolType(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

    public static IntegrationPoolType getByCode(int code) {
        for (IntegrationPoolType type : values()) {
            if (code == type.getCode()) {
                return type;
            }
        }
        throw new LordeTiaException("Unknown IntegrationPoolType code: " + code);
    }

    @Override
	public String toString() {
		return name().toLowerCase();
	}

}
