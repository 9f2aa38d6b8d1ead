/*
 * Converts form elements between entity and DTO forms in both directions. The target class is
 * chosen from the runtime subtype of the input. The list methods run each element through toDto or
 * toEntity and keep the input order. Only the list and section subtypes are handled.
 */
package com.lordeTia.dto;

import com.lordeTia.domain.dataViewer.FormElementEntity;
import com.lordeTia.domain.dataViewer.FormListElementEntity;
import com.lordeTia.domain.dataViewer.FormSectionElementEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;

import java.util.List;

public class FormElementMapper {

	private FormElementMapper() {
	}

	/**
	 * The caller picks T and the cast is unchecked. Asking for FormListElementDto with a section
	 * entity therefore fails with ClassCastException only where the result is used. A null entity
	 * fails both instanceof tests and throws NullPointerException while building the message.
	 */
	public static <T extends FormElementDto> T toDto(FormElementEntity entity) {
		if (entity instanceof FormListElementEntity listEntity) {
			return (T) new FormListElementDto(listEntity.getColumnName(), listEntity.getPosition());
		} else if (entity instanceof FormSectionElementEntity sectionEntity) {
			return (T) new FormSectionElementDto(sectionEntity.getColumnName(), sectionEntity.getPosition(), sectionEntity.getInternalType());
		} else {
			throw new IllegalArgumentException("Unsupported FormElementEntity type: " + entity.getClass());
		}
	}

	public static <T extends FormElementDto> List<T> toDtoList(List<? extends FormElementEntity> entities) {
		return entities.stream()
		               .map(FormElementMapper::<T>toDto)
		               .map(dto -> (T) dto)
		               .toList();
	}

	/**
	 * Section-only fields are set inside the branch, while the variable still has the section
	 * type. The shared fields are then set once for both kinds. A list element gets no internal
	 * type or max length, even when the DTO holds them.
	 */
	public static FormElementEntity toEntity(FormElementDto dto, SynchronizationEntity sync) {
		FormElementEntity entity;
		if (dto instanceof FormListElementDto) {
			entity = new FormListElementEntity();
		} else if (dto instanceof FormSectionElementDto) {
			FormSectionElementEntity sectionEntity = new FormSectionElementEntity();
			entity = sectionEntity;
			sectionEntity.setInternalType(dto.getInternalType());
			sectionEntity.setMaxLength(dto.getMaxLength());
		} else {
			throw new IllegalArgumentException("Unsupported FormElementDto subclass: " + dto.getClass());
		}
		entity.setSynchronization(sync);
		entity.setColumnName(dto.getColumnName());
		entity.setPosition(dto.getPosition());
		return entity;
	}

	public static List<FormElementEntity> toEntityList(List<? extends FormElementDto> dtos, SynchronizationEntity sync) {
		return dtos.stream()
		           .map(dto -> toEntity(dto, sync))
		           .toList();
	}
}
