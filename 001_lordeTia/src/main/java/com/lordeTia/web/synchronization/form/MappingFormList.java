/*
 * A named LinkedList of MappingForm that adds no behavior of its own.
 */
package com.lordeTia.web.synchronization.form;

import java.util.LinkedList;

public class MappingFormList extends LinkedList<MappingForm>{

}
