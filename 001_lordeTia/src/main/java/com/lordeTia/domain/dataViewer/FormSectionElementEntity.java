/*
 * Form element subtype saved with discriminator FORM_ELEMENT, adding internalType and maxLength
 * columns to the shared table. Those columns stay null on rows of the other subtype. Equality and
 * hashing extend the base comparison with these two fields.
 */
package com.lordeTia.domain.dataViewer;

import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;

import java.util.Objects;

@Entity(name = "formSectionElement")
@DiscriminatorValue(value = "FORM_ELEMENT")
public class FormSectionElementEntity extends FormElementEntity {

	private String internalType;

	private Integer maxLength;

	public String getInternalType() {
		return internalType;
	}

	public void setInternalType(String internalType) {
		this.internalType = internalType;
	}

	public Integer getMaxLength() {
		return maxLength;
	}

	public void setMaxLength(Integer maxLength) {
		this.maxLength = maxLength;
	}

	@Override
	public boolean equals(Object object) {
		if (this == object) {
			return true;
		}
		// A section element can equal only another section element; the base fields are then
		// checked through super.equals before the two added fields.
		if (!(object instanceof FormSectionElementEntity that)) {
			return false;
		}
		if (!super.equals(object)) {
			return false;
		}
		return Objects.equals(internalType, that.internalType)
				&& Objects.equals(maxLength, that.maxLength);
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), internalType, maxLength);
	}
}
