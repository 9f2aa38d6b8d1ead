/*
 * Builds encoded queries that page through attachment payload records for a set of attachment
 * keys, then fetches one batch through SncService from the table named by the attachmentPayload
 * entry. downloadAttachments picks one of two orderings from the download config. Each builder
 * resumes after the batch described by LastBatch and ends with ORDERBY clauses on the same keys it
 * resumes on. Two Spring-set flags change the query shape: dot-walking the attachment reference
 * column, and replacing position greater-than with a chain of != conditions.
 */
package com.lordeTia.service.mirror.attachment;

import com.google.common.collect.ImmutableList;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.service.mirror.SysColumn;
import com.lordeTia.service.mirror.dataProvider.query.QueryProvider;
import com.lordeTia.service.mirror.replication.impl.attachments.config.OrderByColumns;
import com.lordeTia.service.mirror.replication.impl.records_by_records.attachment.AttachmentDownloadConfig;
import com.lordeTia.service.mirror.tasks.LastSysIds;
import com.lordeTia.util.SncDateHelper;
import com.lordeTia.ws.SncService;
import com.lordeTia.ws.requests.SncEncodedQuery;
import com.lordeTia.ws.requests.SncExcludeColumns;

import jakarta.annotation.Resource;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class SysAttachmentDocAttachmentDataProvider implements AttachmentDataProvider {
	private static final String ATTACHMENT_ID_COLUMN_NAME = "sys_attachment";
	private static final String ATTACHMENT_ID_COLUMN_NAME_DOT = ATTACHMENT_ID_COLUMN_NAME + ".sys_id";
	private static final String POSITION_COLUMN_NAME = "position";

	/**
	 * Single sys_id column given to QueryProvider, so the condition that resumes after the last id
	 * is built on sys_id alone.
	 */
	private static final ImmutableList<SysColumn> SYS_ID_COLUMNS_AS_LIST = ImmutableList.of(new SysColumn("sys_id"));

	/**
	 * Columns requested for each record: the data chunk, its position, the owning attachment
	 * reference and the record's own sys_id.
	 */
	private static final ImmutableList<String> SYS_ATTACHMENT_DOC_COLUMNS_TO_DOWNLOAD =
			ImmutableList.of("data", POSITION_COLUMN_NAME, ATTACHMENT_ID_COLUMN_NAME, "sys_id");


	/**
	 * Sort order used by queryForSysAttachmentAndPosition, whose resume condition also works on
	 * attachment id and then position.
	 */
	private static final String ORDER_BY_SYS_ATTACHMENT_AND_POSITION = "ORDERBYsys_attachment.sys_id^ORDERBYposition";

	/**
	 * Sort order used by queryForSysIdAndPosition, matching its resume on position and then
	 * sys_id.
	 */
	private static final String ORDER_BY_COLUMNS_POSITION_AND_SYS_ID = "ORDERBYposition^ORDERBYsys_id";

	@Resource
	protected Map<String, String> snowWSObjectsNames;

	@Autowired
	private SncService sncService;

	@Autowired
	private SncDateHelper sncDateHelper;

	/**
	 * When dot-walking is active, the attachment reference is queried via sys_attachment.sys_id instead of sys_attachment.
	 */
	private String attachmentIdColumnName = ATTACHMENT_ID_COLUMN_NAME;

	/**
	 * When false, the greater than condition on position is replaced by one != condition for each position up to the last one.
	 */
	private boolean positionUsesGreaterThan = true;

	public SysAttachmentDocAttachmentDataProvider() {
		// SPRING
	}

	/**
	 * Sets only the names map and the service; sncDateHelper and both flags keep their field
	 * values.
	 */
	public SysAttachmentDocAttachmentDataProvider(Map<String, String> snowWSObjectsNames, SncService sncService) {
		this.snowWSObjectsNames = snowWSObjectsNames;
		this.sncService = sncService;
	}

	/**
	 * The chosen column is used for both the IN filter and the = filter on the attachment id.
	 */
	@Value("${lordeTia.attachment.sysAttachmentDoc.dotWalkReference:false}")
	public void setDotWalk(boolean dotWalk) {
		this.attachmentIdColumnName = dotWalk ? ATTACHMENT_ID_COLUMN_NAME_DOT : ATTACHMENT_ID_COLUMN_NAME;
	}

	@Value("${lordeTia.attachment.sysAttachmentDoc.positionCanUseGreaterThan:true}")
	public void setPositionCanUseGreaterThan(boolean positionCanUseGreaterThan) {
		this.positionUsesGreaterThan = positionCanUseGreaterThan;
	}

	/**
	 * lastBatch tells where the previous batch stopped; the config decides the ordering and the
	 * batch size sent with the request.
	 */
	@Override
	public RecordList downloadAttachments(String commaSeparatedAttachmentKeys, LastBatch lastBatch, AttachmentDownloadConfig config) {
		SncEncodedQuery query;

		if (config.orderByColumns() == OrderByColumns.SYS_ATTACHMENT_AND_POSITION) {
			query = queryForSysAttachmentAndPosition(commaSeparatedAttachmentKeys, lastBatch);
		} else {
			query = queryForSysIdAndPosition(commaSeparatedAttachmentKeys, lastBatch);
		}

		return sncService.getAttachments(SncService.GetRecords.rawRecords(
				snowWSObjectsNames.get("attachmentPayload"),
				query,
				config.batchSize(),
				SYS_ATTACHMENT_DOC_COLUMNS_TO_DOWNLOAD,
				SncExcludeColumns.SYS_ATTACHMENT_DOC
		));
	}

	private SncEncodedQuery queryForSysIdAndPosition(String commaSeparatedAttachmentKeys, LastBatch lastBatch) {
		SncEncodedQuery query = new SncEncodedQuery(attachmentIdColumnName + "IN" + commaSeparatedAttachmentKeys);
		// A first call has position 0 and an empty sys_id, so only the IN filter and the ordering
		// apply. Otherwise the query becomes two alternative branches: the last position with
		// sys_id after the last one, or any later position.
		if (lastBatch.position() != 0 || !"".equals(lastBatch.sysId())) {
			QueryProvider queryProviderSamePosition = new QueryProvider(query, sncDateHelper);
			// appendLastSysIds adds the resume condition on sys_id, then each of its subqueries is
			// pinned to the last position, for example position=3.
			queryProviderSamePosition.appendLastSysIds(LastSysIds.from(lastBatch.sysId()), SYS_ID_COLUMNS_AS_LIST, List.of());
			queryProviderSamePosition.andAppendToAllSubQueries(POSITION_COLUMN_NAME + "=" + lastBatch.position());

			SncEncodedQuery queryProviderGreaterPosition = query.getCopy();
			if (positionUsesGreaterThan) {
				queryProviderGreaterPosition.andAppend(POSITION_COLUMN_NAME).append(">").append(lastBatch.position());
			} else {
				positionWithoutGreaterThanOperator(queryProviderGreaterPosition, lastBatch.position());
			}

			// Joins the branches as a new query, so for last position 3 both later sys_ids at
			// position 3 and every record at position 4 or higher match.
			query = queryProviderSamePosition.get().andNewQueryAppend(queryProviderGreaterPosition.getRawQuery());
		}

		return query.andAppend(ORDER_BY_COLUMNS_POSITION_AND_SYS_ID);
	}

	private SncEncodedQuery queryForSysAttachmentAndPosition(String commaSeparatedAttachmentKeys, LastBatch lastBatch) {
		SncEncodedQuery query;
		// A later batch first fetches the rest of the unfinished attachment: the same attachment
		// id with a later position.
		if (lastBatch.position() == 0 && "".equals(lastBatch.attachmentId())) {
			query = new SncEncodedQuery(attachmentIdColumnName + "IN" + commaSeparatedAttachmentKeys);
		} else {
			query = new SncEncodedQuery();

			query.andAppend(attachmentIdColumnName).append("=").append(lastBatch.attachmentId());
			if (positionUsesGreaterThan) {
				query.andAppend(POSITION_COLUMN_NAME).append(">").append(lastBatch.position());
			} else {
				positionWithoutGreaterThanOperator(query, lastBatch.position());
			}

			// With an empty key list, only the unfinished attachment's remaining chunks are
			// requested; otherwise the listed attachments are added as a new query.
			if (!commaSeparatedAttachmentKeys.isEmpty()) {
				query = query.andNewQueryAppend(attachmentIdColumnName + "IN" + commaSeparatedAttachmentKeys);
			}
		}

		return query.andAppend(ORDER_BY_SYS_ATTACHMENT_AND_POSITION);
	}

	/**
	 * Excludes every position from 0 through position inclusive. For position 2 this appends
	 * position!=0, position!=1 and position!=2, which matches position>2 when positions are
	 * non-negative integers.
	 */
	private void positionWithoutGreaterThanOperator(SncEncodedQuery query, int position) {
		for (int i = 0; i <= position; i++) {
			query.andAppend(POSITION_COLUMN_NAME).append("!=").append(i);
		}
	}
}
