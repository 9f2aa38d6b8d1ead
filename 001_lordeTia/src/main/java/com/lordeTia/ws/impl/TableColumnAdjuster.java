/*
 * Raises each column's max length to what the data types named by its internal type allow, using a
 * configured default when a type gives no length. Every matching type is applied in turn, keeping
 * the largest length, while a DataTypeDuplicate counts types created before the column and tracks
 * the newest one. If more than one qualifies, the length is reset and recomputed from that newest
 * type alone.
 */
package com.lordeTia.ws.impl;

import com.google.common.collect.ImmutableList;
import com.lordeTia.dto.snc.SncDataType;
import com.lordeTia.dto.snc.SncDataTypeMap;
import com.lordeTia.dto.snc.TableColumn;
import com.lordeTia.dto.snc.TableColumnList;

import java.util.Comparator;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class TableColumnAdjuster {

	@Value("${serviceNow.dataTypes.defaultLength:40}")
	private Integer defaultLength;

	public void fixTableColumnsLengthsToReal(final TableColumnList tableColumnList, final SncDataTypeMap sncDataTypes) {
		final DataTypeDuplicate dataTypeDuplicate = new DataTypeDuplicate();

		for (final TableColumn tableColumn : tableColumnList) {
			// The tracker is shared across columns, so it must be reset before each one.
			dataTypeDuplicate.clear();
			fixTableColumnByDataTypes(tableColumn, sncDataTypes, dataTypeDuplicate);
		}
	}

	private void fixTableColumnByDataTypes(final TableColumn tableColumn, final SncDataTypeMap sncDataTypes,
			final DataTypeDuplicate dataTypeDuplicate) {
		if (tableColumn == null) {
			return;
		}

		final Integer originalLength = tableColumn.getMaxLength();

		final ImmutableList<SncDataType> possibleSncDataTypes = sncDataTypes.findByName(tableColumn.getInternalType());
		for (final SncDataType sncDataType : possibleSncDataTypes) {
			fixLengthToColumnByType(tableColumn, sncDataType);
			dataTypeDuplicate.tryToAddCandidateDataType(tableColumn, sncDataType);
		}

		// Example: original length 20, earlier types of length 100 and 50, with the 50 one newer;
		// the loop gives 100, but this path resets to 20 and applies 50, giving 50.
		if (dataTypeDuplicate.getCandidateCount() > 1) {
			tableColumn.setMaxLength(originalLength);
			fixDuplicate(tableColumn, dataTypeDuplicate);
		}
	}

	private void fixLengthToColumnByType(final TableColumn tableColumn, final SncDataType sncDataType) {
		Integer realLength = tableColumn.getMaxLength();
		Integer scalarLength = this.defaultLength;

		if (sncDataType.getScalarLength() != null) {
			scalarLength = sncDataType.getScalarLength();
		}

		// Only ever raises the length: a null takes the scalar length, a smaller value is
		// replaced, and a larger one is kept.
		if (realLength == null || scalarLength > realLength) {
			realLength = scalarLength;
		}

		tableColumn.setMaxLength(realLength);
	}

	private void fixDuplicate(final TableColumn tableColumn, final DataTypeDuplicate dataTypeDuplicate) {
		final SncDataType bestCandidate = dataTypeDuplicate.getBestCandidate();
		fixLengthToColumnByType(tableColumn, bestCandidate);
	}

	public static class DataTypeDuplicate {

		/**
		 * Sorts the newest creation date first; a null best candidate sorts last, so the first
		 * qualifying type replaces it.
		 */
		private static final Comparator<SncDataType> CANDIDATE_DATA_TYPE_COMPARATOR =
				Comparator.nullsLast(Comparator.comparing(SncDataType::getCreatedOn).reversed());

		private int candidateCount;

		private SncDataType bestCandidate;

		private DataTypeDuplicate() {
			clear();
		}

		private void clear() {
			this.candidateCount = 0;
			this.bestCandidate = null;
		}

		private void tryToAddCandidateDataType(final TableColumn tableColumn, final SncDataType sncDataType) {
			// A column or type with no creation date never yields a candidate.
			if (tableColumn.getCreatedOn() == null || sncDataType.getCreatedOn() == null) {
				return;
			}

			// Only types created strictly before the column count; on equal dates the type seen
			// first stays best.
			if (tableColumn.getCreatedOn().after(sncDataType.getCreatedOn())) {
				if (CANDIDATE_DATA_TYPE_COMPARATOR.compare(sncDataType, this.bestCandidate) < 0) {
					this.bestCandidate = sncDataType;
				}

				this.candidateCount++;
			}
		}

		private int getCandidateCount() {
			return this.candidateCount;
		}

		private SncDataType getBestCandidate() {
			return this.bestCandidate;
		}
	}
}
