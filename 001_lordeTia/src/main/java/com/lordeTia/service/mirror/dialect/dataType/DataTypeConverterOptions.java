/*
 * Immutable converter settings made of an optional Synapse index type and an Iceberg flag. DEFAULT
 * has neither. The of method wraps a possibly null index type with Iceberg off. withIceberg
 * returns this when the flag already matches, and otherwise a copy.
 */
package com.lordeTia.service.mirror.dialect.dataType;

import com.lordeTia.mirrordb.dialect.SynapseIndexType;

import java.util.Optional;

/**
 * DataTypeConverterOptions
 *
 * Represents the options for converting data types.
 * This record is immutable.
 */
public record DataTypeConverterOptions(Optional<SynapseIndexType> synapseIndexType, boolean iceberg) {
	public static final DataTypeConverterOptions DEFAULT = new DataTypeConverterOptions(Optional.empty(), false);

	public static DataTypeConverterOptions of(SynapseIndexType synapseIndexType) {
		return new DataTypeConverterOptions(Optional.ofNullable(synapseIndexType), false);
	}

	public DataTypeConverterOptions withIceberg(boolean iceberg) {
		return this.iceberg == iceberg ? this : new DataTypeConverterOptions(synapseIndexType, iceberg);
	}
}
