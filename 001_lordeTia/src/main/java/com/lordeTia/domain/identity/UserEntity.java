/*
 * Persists an application user in the users table: credentials, active flag, time zone, eagerly
 * loaded roles, the security realms the user may sign in through, and a failed-login counter. Four
 * named queries look users up by username, optionally only active ones, count users holding a
 * realm, and rename a time zone across all users in one bulk update. Ids come from the USER row of
 * the shared generator table. Helper methods flatten roles into id or name lists and keep the
 * counter non-null when it is read or raised.
 */
package com.lordeTia.domain.identity;

import com.lordeTia.domain.CommonEntity;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;
import jakarta.persistence.Transient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;

@Entity(name = "user")
@Table(name = "users")
@TableGenerator(
        name = "sequenceGenerator_user",
        table = "SEQUENCE_TABLE_GENERATOR",
        pkColumnName = "SEQ_TABLE_NAME",
        pkColumnValue = "USER",
        valueColumnName = "SEQ_NEXT_VALUE",
        initialValue = 1,
        allocationSize = 1
)
		@NamedQueries({
		// Queries use the entity name user, not the table name users. The rename query is a bulk
		// update, so entities already loaded in a persistence context keep their old time zone
		// until refreshed.
		@NamedQuery(name = UserEntity.FIND_USER_BY_USERNAME_QUERY,
				query = "SELECT u FROM user u where u.username = :username"
		),
		@NamedQuery(name = UserEntity.FIND_ACTIVE_USER_BY_USERNAME_QUERY,
				query = "SELECT u FROM user u where u.username = :username AND u.active = true"
		),
		@NamedQuery(name = UserEntity.COUNT_BY_SECURITY_REALM,
				query = "SELECT count(u) FROM user u JOIN u.securityRealms s where s = :securityRealm"
		),
		@NamedQuery(name = UserEntity.RENAME_TIMEZONE_FOR_ALL_USERS,
				query = "UPDATE user u SET u.timezone = :newTimezone WHERE u.timezone = :oldTimezone"
		)
})
public class UserEntity extends CommonEntity {

	public static final String FIND_USER_BY_USERNAME_QUERY = "user.findByUsername";
	public static final String FIND_ACTIVE_USER_BY_USERNAME_QUERY = "user.findActiveByUsername";
	public static final String COUNT_BY_SECURITY_REALM = "user.countBySecurityRealm";
	public static final String RENAME_TIMEZONE_FOR_ALL_USERS = "user.renameTimezoneForAllUsers";

	@Id
	@Column(name = "id")
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "sequenceGenerator_user")
	private Long id;

	@Override
	public Long getId() {
		return this.id;
	}

	public void setEntityId(Long id) {
		this.id = id;
	}

	// The unique constraint means the username lookups return at most one row.
	@Column(unique = true)
	private String username;


	private String password;

	// New users start active; the active-user query skips those set to false.
	private boolean active = true;

	private TimeZone timezone;

	// No initial value, so roles is null until set; the role helpers below treat null as no roles.
	@ManyToMany(fetch = FetchType.EAGER)
	@JoinTable(name = "user_role",
			joinColumns = @JoinColumn(name = "users_id"),
			inverseJoinColumns = @JoinColumn(name = "roles_id")
	)
	private Collection<RoleEntity> roles;

	// Each realm is stored as its constant name in the name column of userSecurityRealm, so
	// renaming a SecurityRealm constant leaves stored rows that no longer map to it.
	@ElementCollection(fetch = FetchType.EAGER)
	@CollectionTable(name = "userSecurityRealm", joinColumns = @JoinColumn(name = "user_id"))
	@Column(name = "name")
	@Enumerated(EnumType.STRING)
	private List<SecurityRealm> securityRealms;

	// Nullable in storage; the getter reports null as 0.
	private Long failedLoginCount;

	public String getPassword() {
		return this.password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUsername() {
		return this.username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public Collection<RoleEntity> getRoles() {
		return this.roles;
	}

	public void setRoles(Collection<RoleEntity> roles) {
		this.roles = roles;
	}

	public List<SecurityRealm> getSecurityRealms() {
		return securityRealms;
	}

	public void setSecurityRealms(List<SecurityRealm> securityRealms) {
		this.securityRealms = securityRealms;
	}

	public boolean isActive() {
		return this.active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public TimeZone getTimezone() {
		return timezone;
	}

	// A null argument stores UTC, so this setter never stores null.
	public void setTimezone(TimeZone timezone) {
		if (timezone == null) {
			this.timezone = TimeZone.getTimeZone("UTC");
			return;
		}
		this.timezone = timezone;
	}

	public Long getFailedLoginCount() {
		return Objects.requireNonNullElse(failedLoginCount, 0L);
	}

	public void setFailedLoginCount(Long failedLoginCount) {
		this.failedLoginCount = failedLoginCount;
	}

	@Transient
	public Long increaseFailedLoginCount() {
		if (failedLoginCount == null) {
			this.failedLoginCount = 0L;
		}
		var failedLoginCount = this.failedLoginCount;
		this.failedLoginCount++;
		return this.failedLoginCount;
	}

	@Transient
	public void clearFailedLoginCount() {
		this.failedLoginCount = 0L;
	}

	// Returns a new list of each role's getEntityId() in the roles collection's iteration order,
	// or an empty list when roles is null.
	@Transient
	public List<Long> getRolesIds() {
		if (roles == null) {
			return new ArrayList<>(0);
		}
		List<Long> ids = new ArrayList<>(roles.size());
		for (RoleEntity role : roles) {
			ids.add(role.getEntityId());
		}
		return ids;
	}

	// Same walk as getRolesIds, collecting role names instead.
	@Transient
	public List<String> getRolesNames() {
		if (roles == null) {
			return new ArrayList<>(0);
		}
		List<String> ids = new ArrayList<>(roles.size());
		for (RoleEntity role : roles) {
			ids.add(role.getRoleName());
		}
		return ids;
	}
}
