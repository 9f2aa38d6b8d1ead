/*
 * A String-to-String HashMap under its own type name, adding no behaviour.
 */
package com.lordeTia.ws;

import java.util.HashMap;

public class ColumnMapping extends HashMap<String, String> { }
