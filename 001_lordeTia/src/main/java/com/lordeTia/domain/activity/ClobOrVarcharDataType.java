package com.lordeTia.domain.activity;

import com.lordeTia.database.util.JpaLobAnnotationUsage;

import java.sql.Types;

import org.hibernate.usertype.UserTypeSupport;

/**
 * String type stored as CLOB or VARCHAR. The choice is read once, when the instance is
 * constructed, so the Lob setting must be fixed before Hibernate builds the type.
 */
public class ClobOrVarcharDataType extends UserTypeSupport<String> {

	public ClobOrVarcharDataType() {
		// Switching between CLOB and VARCHAR depending on whether the JPA Lob annotation is used
		super(String.class, JpaLobAnnotationUsage.useJpaLobAnnotation() ? Types.CLOB : Types.VARCHAR);
	}

}
