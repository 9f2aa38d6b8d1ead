/*
 * A mutable tally for a bulk process: int counters are raised by the inc methods and name lists
 * grow through the add methods, and both kinds return this so calls can be chained. Counters and
 * name lists are independent, so adding a name does not change any count. The getters hand out the
 * live lists rather than copies, and nothing here synchronizes access.
 */
package com.lordeTia.service.async;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class AsyncProcessSummary {

	/**
	 * The counters start at zero and only ever go up by one through the inc methods; nothing here
	 * resets them.
	 */
	private int created;
	private int duplicates;
	private int warnings;
	private int renamed;
	private int updated;
	/**
	 * The lists are final and are created empty in the constructor, so the getters never return
	 * null.
	 */
	private final List<String> duplicateNames;
	private final List<String> renamedNames;
	private final List<String> notFoundNames;
	private final List<String> objectsWithoutWsAccess;
	private final List<String> objectsWithInvalidQuery;
	private int errors = 0;
	/**
	 * No add method exists for ids; values get in only through the list returned by getIds.
	 */
	private final List<Long> ids;

	public AsyncProcessSummary() {
		this.duplicateNames = new ArrayList<>();
		this.renamedNames = new ArrayList<>();
		this.notFoundNames = new ArrayList<>();
		this.objectsWithoutWsAccess = new ArrayList<>();
		this.objectsWithInvalidQuery = new ArrayList<>();
		this.ids = new ArrayList<>();
	}

	/**
	 * For example, summary.incDuplicateCount().addDuplicateName("A") records both the count and
	 * the name; either call alone changes only its own field.
	 */
	public AsyncProcessSummary addDuplicateName(String objectName) {
		this.duplicateNames.add(objectName);
		return this;
	}

	public AsyncProcessSummary addRenamedName(String objectName) {
		this.renamedNames.add(objectName);
		return this;
	}

	public AsyncProcessSummary addNotFoundName(String objectName) {
		this.notFoundNames.add(objectName);
		return this;
	}

	public AsyncProcessSummary addObjectNameWithoutWsAccess(String objectName) {
		this.objectsWithoutWsAccess.add(objectName);
		return this;
	}

	public AsyncProcessSummary addObjectNameWithInvalidQuery(String objectName) {
		this.objectsWithInvalidQuery.add(objectName);
		return this;
	}

	public int getCreatedCount() {
		return this.created;
	}

	public int getDuplicateCount() {
		return this.duplicates;
	}

	/**
	 * This returns the live list, so a caller that adds to or clears it changes the summary
	 * itself.
	 */
	public List<String> getDuplicateNames() {
		return this.duplicateNames;
	}

	public int getErrorCount() {
		return this.errors;
	}

	public int getRenamedCount() {
		return this.renamed;
	}

	public List<String> getRenamedNames() {
		return this.renamedNames;
	}

	public List<String> getNotFoundNames() {
		return this.notFoundNames;
	}

	public List<String> getObjectsWithoutWsAccess() {
		return this.objectsWithoutWsAccess;
	}

	public List<String> getObjectsWithInvalidQuery() {
		return this.objectsWithInvalidQuery;
	}

	public int getWarningCount() {
		return this.warnings;
	}

	public int getUpdatedCount() {
		return this.updated;
	}

	public AsyncProcessSummary incCreatedCount() {
		this.created++;
		return this;
	}

	public AsyncProcessSummary incDuplicateCount() {
		this.duplicates++;
		return this;
	}

	public AsyncProcessSummary incErrorCount() {
		this.errors++;
		return this;
	}

	public AsyncProcessSummary incRenamedCount() {
		this.renamed++;
		return this;
	}

	public AsyncProcessSummary incWarningCount() {
		this.warnings++;
		return this;
	}

	public AsyncProcessSummary incUpdatedCount() {
		this.updated++;
		return this;
	}

	/**
	 * This is the same live list the summary holds, and it is the only way to fill ids.
	 */
	public List<Long> getIds() {
		return this.ids;
	}

	@Override
	public String toString() {
		// Shows all counters but only three name lists, each joined with ", "; for example,
		// duplicateNames ["a", "b"] prints as duplicateNames=a, b. The ids, objectsWithoutWsAccess
		// and objectsWithInvalidQuery are not included.
		return "AsyncProcessSummary [created=" + this.created + ", duplicates=" + this.duplicates + ", warnings=" + this.warnings + ", renamed=" + this.renamed + ", updated=" + this.updated + ", duplicateNames=" + StringUtils.join(this.duplicateNames, ", ") + ", renamedNames=" + StringUtils.join(this.renamedNames, ", ") + ", notFoundNames=" + StringUtils.join(this.notFoundNames, ", ") + ", errors=" + this.errors + "]";
	}
}
