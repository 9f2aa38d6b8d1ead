/*
 * Read-only style JPA mapping of the "minFireTimeView" view, giving each job name and its next
 * fire time as epoch milliseconds, with a Date convenience accessor.
 */
package com.lordeTia.domain.synchronization;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.util.Date;

@Entity(name = "minFireTimeView")
@Table(name = "minFireTimeView")
public class NextFireTimeViewEntity {

	/**
	 * The job name is the identity, so each view row must have a distinct job name.
	 */
	@Id
	@Column(name = "job_name")
	private String jobName;
	@Column(name = "next_fire_time")
	private Long nextStartLong;

	public String getJobName() {
		return jobName;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	public Long getNextStartLong() {
		return nextStartLong;
	}

	public void setNextStartLong(Long nextStartLong) {
		this.nextStartLong = nextStartLong;
	}

	/**
	 * Not mapped to a column; a null stored value gives null instead of a Date at epoch zero.
	 */
	@Transient
	public Date getNextStart() {
		if (nextStartLong != null) {
			return new Date(nextStartLong);
		} else {
			return null;
		}
	}
}
