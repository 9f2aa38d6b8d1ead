/*
 * Holds one table's settings for building a view: an optional prefix, the table name, the join
 * mode, the tokens that describe the join and the chosen columns. The constructor reduces the Join
 * enum to a single boolean, so only INNER versus LEFT_OUTER is kept.
 */
package com.lordeTia.dto.view;

import com.lordeTia.service.view.Token;

import java.util.List;
import java.util.Objects;

/**
 Simple model class holding the user-specified settings of a table used when creating a view.
 */
public class CreateViewTable {

    private String prefix;

    private String name;

    private boolean leftOuterJoin;

    private List<Token> joinTokens;

    private List<String> columns;

    public CreateViewTable() {
    }

    public CreateViewTable(String prefix, String name, Join join, List<Token> joinTokens, List<String> columns) {
        this.prefix = prefix;
        this.name = name;
        // Only LEFT_OUTER sets the flag. INNER and a null join both leave it false.
        this.leftOuterJoin = join == Join.LEFT_OUTER;
        this.joinTokens = joinTokens;
        this.columns = columns;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Token> getJoinTokens() {
        return joinTokens;
    }

    public void setJoinTokens(List<Token> joinTokens) {
        this.joinTokens = joinTokens;
    }

    public List<String> getColumns() {
        return columns;
    }

    public void setColumns(List<String> columns) {
        this.columns = columns;
    }

    /**
     * A null list and an empty list both count as having no join tokens.
     */
    public boolean hasJoinTokens() {
        return joinTokens != null && !joinTokens.isEmpty();
    }

    //#region *** Properties ***

    public boolean isLeftOuterJoin() {
        return leftOuterJoin;
    }

    public void setLeftOuterJoin(Boolean leftOuterJoin) {
        // Takes a boxed Boolean so that a null value becomes false instead of failing on unboxing.
        this.leftOuterJoin = Objects.requireNonNullElse(leftOuterJoin, false);
    }

    //#endregion

    public enum Join {
        INNER,
        LEFT_OUTER
    }
}
