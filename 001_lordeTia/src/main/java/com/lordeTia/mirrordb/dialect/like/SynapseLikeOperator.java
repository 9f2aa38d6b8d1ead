package com.lordeTia.mirrordb.dialect.like;

public class SynapseLikeOperator extends AnsiLikeOperator {

    /**
     * The closing bracket is escaped too, so ] becomes []]. No ESCAPE clause is emitted.
     */
    public SynapseLikeOperator() {
        // special characters are escaped by enclosing them in square brackets, e.g. [%]
        super('[', ']', false, false, '\\', '[');
    }

}
