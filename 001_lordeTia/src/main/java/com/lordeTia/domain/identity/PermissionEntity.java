/*
 * Maps one row of the permission table to a named permission. Each new row's id comes from the row
 * keyed PERMISSION in the shared SEQUENCE_TABLE_GENERATOR table, starting at 1 and reserving one
 * value per insert.
 */
package com.lordeTia.domain.identity;

import com.lordeTia.domain.CommonEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

@Entity(name = "permission")
@Table(name = "permission")
@TableGenerator(
        name = "sequenceGenerator_permission",
        table = "SEQUENCE_TABLE_GENERATOR",
        pkColumnName = "SEQ_TABLE_NAME",
        pkColumnValue = "PERMISSION",
        valueColumnName = "SEQ_NEXT_VALUE",
        initialValue = 1,
        allocationSize = 1
)
public class PermissionEntity extends CommonEntity {

	/**
	 * With allocationSize 1, no block of ids is cached in memory, so every insert reads and bumps
	 * the generator row.
	 */
	@Id
	@Column(name = "id")
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "sequenceGenerator_permission")
	private Long id;

	@Override
	public Long getId() {
		return this.id;
	}

	@Column(name = "permission_name")
	private String permissionName;

	public String getPermissionName() {
		return this.permissionName;
	}

	public void setPermissionName(String permissionName) {
		this.permissionName = permissionName;
	}

}
