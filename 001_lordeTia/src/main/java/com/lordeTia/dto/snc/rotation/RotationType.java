/*
 * Kind of rotation held in a TableRotationGroup's type field.
 */
package com.lordeTia.dto.snc.rotation;

public enum RotationType {
	ROTATION,
	EXTENSION
}
