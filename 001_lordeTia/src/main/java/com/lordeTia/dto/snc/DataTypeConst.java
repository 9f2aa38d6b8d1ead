package com.lordeTia.dto.snc;

/**
 * Constants used for column data types.
 */
class DataTypeConst {

    public static final String DOCUMENT_ID_TYPE = "document_id";

    public static final String DOMAIN_ID_TYPE = "domain_id";

    public static final String REFERENCE_TYPE = "reference";
}
