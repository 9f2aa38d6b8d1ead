/*
 * Pairs columns to add with columns to update; empty only when both are.
 */
package com.lordeTia.dto;

public record MirrorColumnsToAddOrUpdate(MirrorColumns toAdd, MirrorColumns toUpdate) {

    public boolean isEmpty(){
        return toAdd.isEmpty() && toUpdate.isEmpty();
    }
}
