/*
 * Map from a MirrorColumn to its TypeConversion, so lookups depend on MirrorColumn's equals and
 * hashCode.
 */
package com.lordeTia.dao;

import com.lordeTia.dto.MirrorColumn;

import java.util.HashMap;

public class TypeConversions extends HashMap<MirrorColumn, TypeConversion> {
}
