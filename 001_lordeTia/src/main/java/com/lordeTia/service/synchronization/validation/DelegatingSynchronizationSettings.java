/*
 * Wraps another SynchronizationSettings and forwards each method overridden here to it. Because
 * fillInHiddenFields goes straight to the wrapped object, later reads see the values it filled in.
 * The only behaviour added is in getEntityType, where a type given at construction takes
 * precedence over the delegate's own.
 */
package com.lordeTia.service.synchronization.validation;

import com.lordeTia.domain.snow.BackupFormat;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.service.mirror.tasks.deletingStrategies.DeleteType;
import com.lordeTia.ws.requests.SncEncodedQuery;

import java.util.Optional;

public class DelegatingSynchronizationSettings implements SynchronizationSettings {
	private final SynchronizationSettings delegate;
	private final SnowEntityDefinitionType type;

	public DelegatingSynchronizationSettings(SynchronizationSettings delegate, SnowEntityDefinitionType type) {
		super();
		this.delegate = delegate;
		this.type = type;
	}

	@Override
	public void fillInHiddenFields(Optional<Long> mirrorDbId, Optional<Long> mirrorFsId,
		DeleteType defaultDeleteType) {
		delegate.fillInHiddenFields(mirrorDbId, mirrorFsId, defaultDeleteType);
	}

	@Override
	public BackupFormat getFormat() {
		return delegate.getFormat();
	}

	@Override
	public Long getMirrorDbId() {
		return delegate.getMirrorDbId();
	}

	@Override
	public Long getMirrorFsId() {
		return delegate.getMirrorFsId();
	}

	@Override
	public String getMirrorTableName() {
		return delegate.getMirrorTableName();
	}

	@Override
	public SncEncodedQuery getSncEncodedQuery() {
		return delegate.getSncEncodedQuery();
	}

	@Override
	public String getSynchronizationName() {
		return delegate.getSynchronizationName();
	}

	@Override
	public Optional<SnowEntityDefinitionType> getEntityType() {
		// A null type passes the delegate's Optional through unchanged; otherwise the fixed type
		// wins, so wrapping with TABLE reports TABLE even when the delegate holds VIEW.
		return type == null ? delegate.getEntityType() : Optional.of(type);
	}
}
