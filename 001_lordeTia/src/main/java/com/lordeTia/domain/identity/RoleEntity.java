/*
 * Persists a named role and the permissions it grants, linked through the role_permission join
 * table. Permissions load eagerly with each role, and a named query fetches all roles whose names
 * fall in a given collection. Ids come from the ROLE row of the shared generator table, one value
 * per insert.
 */
package com.lordeTia.domain.identity;

import com.lordeTia.domain.CommonEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import java.util.ArrayList;
import java.util.Collection;

@Entity(name = "role")
@Table(name = "role")
@TableGenerator(
        name = "sequenceGenerator_role",
        table = "SEQUENCE_TABLE_GENERATOR",
        pkColumnName = "SEQ_TABLE_NAME",
        pkColumnValue = "ROLE",
        valueColumnName = "SEQ_NEXT_VALUE",
        initialValue = 1,
        allocationSize = 1
)
@NamedQuery(name = RoleEntity.FIND_ROLE_BY_NAMES_QUERY,
        query = "select r from role r where r.roleName in :roles")
public class RoleEntity extends CommonEntity {

	/**
	 * Name under which the role-name lookup is registered; its :roles parameter is bound to a
	 * collection of role names.
	 */
	public static final String FIND_ROLE_BY_NAMES_QUERY = "role.findRoleByNames";

	@Id
	@Column(name = "id")
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "sequenceGenerator_role")
	private Long id;

	@Override
	public Long getId() {
		return this.id;
	}

	/**
	 * Sets the primary key directly, outside the table generator.
	 */
	public void setEntityId(Long id) {
		this.id = id;
	}

	@Column(name = "role_name")
	private String roleName;

	/**
	 * Only the permission-side column of the join table is named here; the role-side column takes
	 * the provider's default name.
	 */
	@ManyToMany(fetch = FetchType.EAGER)
	@JoinTable(name = "role_permission",
			inverseJoinColumns = @JoinColumn(table = "permission", name = "permission_id", referencedColumnName = "id")
	)
	private Collection<PermissionEntity> permissions = new ArrayList<>();


	public Collection<PermissionEntity> getPermissions() {
		return this.permissions;
	}

	public void setPermissions(Collection<PermissionEntity> permissions) {
		this.permissions = permissions;
	}

	public String getRoleName() {
		return this.roleName;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}
}
