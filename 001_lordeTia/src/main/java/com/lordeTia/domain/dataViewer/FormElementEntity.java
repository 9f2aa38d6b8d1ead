/*
 * Abstract JPA base entity for form elements, with every subtype stored in the one formElement
 * table (the @Inheritance default is single-table) and told apart by the "type" discriminator
 * column. Each element must belong to a synchronization. The unique constraint allows one element
 * per column name and type within a synchronization. Ids come from a row in a shared generator
 * table, and a named query reports the newest creation time across all elements.
 */
package com.lordeTia.domain.dataViewer;

import com.lordeTia.domain.CommonEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;

import jakarta.persistence.Column;
import jakarta.persistence.DiscriminatorColumn;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Inheritance;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;
import jakarta.persistence.UniqueConstraint;

import java.time.LocalDateTime;
import java.util.Objects;

import org.hibernate.annotations.CreationTimestamp;

@Entity(name = "formElement")
@Table(name = "formElement", uniqueConstraints = @UniqueConstraint(columnNames = {"synchronization_id", "type", "columnName"}))
@Inheritance
@DiscriminatorColumn(name="type")
@TableGenerator(name = "sequenceGenerator_formElement", table = "SEQUENCE_TABLE_GENERATOR", pkColumnName = "SEQ_TABLE_NAME", pkColumnValue = "FORM_ELEMENT", valueColumnName = "SEQ_NEXT_VALUE", initialValue = 1, allocationSize = 10)
@NamedQuery(name = FormElementEntity.FIND_NEWEST_CREATED_AT, query = "SELECT MAX(f." + FormElementEntity_.CREATED_AT + ") FROM formElement f")
public abstract class FormElementEntity extends CommonEntity {

	// Must stay equal to FormElementEntity_.QUERY_FORM_ELEMENT_ENTITY_FIND_NEWEST_CREATED_AT so
	// both constants reach the same query.
	public static final String FIND_NEWEST_CREATED_AT = "FormElementEntity.findNewestCreatedAt";

	@Id
	@Column(name = "id")
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "sequenceGenerator_formElement")
	private Long id;

	// Hibernate sets this on insert, so it stays null on a new instance until it is persisted.
	@CreationTimestamp
	private LocalDateTime createdAt;

	private String columnName;

	private Integer position;

	// Loaded only on first access; since the join column is not nullable, a synchronization must
	// be set before the row is flushed.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "synchronization_id", nullable = false)
	private SynchronizationEntity synchronization;

	@Override
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public LocalDateTime getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(LocalDateTime createdAt) {
		this.createdAt = createdAt;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public Integer getPosition() {
		return position;
	}

	public void setPosition(Integer position) {
		this.position = position;
	}

	public SynchronizationEntity getSynchronization() {
		return synchronization;
	}

	public void setSynchronization(SynchronizationEntity synchronization) {
		this.synchronization = synchronization;
	}

	@Override
	public boolean equals(Object object) {
		if (this == object) {
			return true;
		}
		// Pattern matching lets any subtype instance get past this check, and the cast result is
		// reused for the field comparison.
		if (!(object instanceof FormElementEntity that)) {
			return false;
		}
		if (!super.equals(object)) {
			return false;
		}
		// Only id, columnName and position are compared here; createdAt and synchronization do not
		// affect equality.
		return Objects.equals(id, that.id)
				&& Objects.equals(columnName, that.columnName)
				&& Objects.equals(position, that.position);
	}

	@Override
	public int hashCode() {
		// Hashes the same fields that equals compares, so equal objects give equal hashes.
		return Objects.hash(super.hashCode(), id, columnName, position);
	}

}
