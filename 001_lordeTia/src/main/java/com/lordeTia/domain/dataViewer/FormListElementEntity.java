/*
 * Concrete form element saved with discriminator LIST_ELEMENT in the shared formElement table,
 * adding no fields of its own.
 */
package com.lordeTia.domain.dataViewer;

import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;

@Entity(name = "formListElement")
@DiscriminatorValue(value = "LIST_ELEMENT")
public class FormListElementEntity extends FormElementEntity {

}
