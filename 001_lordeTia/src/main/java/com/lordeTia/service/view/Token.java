package com.lordeTia.service.view;

/**
 * One token of a view table's where clause, produced by {@link WhereClauseLexer}: its type and its
 * text (the column name, the quoted string or the operator).
 * <p>
 * Not joined with web.filter.query.QueryTokenizer.Token: that one is an encoded-query token with a
 * name, operator and value of another token type set.
 */
public class Token
{
    private TokenType type;
    private String value;

    public Token()
    {
    }

    public Token(TokenType type, String value)
    {
        this.type = type;
        this.value = value;
    }

    public TokenType getType()
    {
        return type;
    }

    public void setType(TokenType type)
    {
        this.type = type;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    @Override
    public String toString()
    {
        return type + ":" + value;
    }
}
