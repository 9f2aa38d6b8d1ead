package com.lordeTia.ws.requests;

import com.google.common.base.Splitter;
import com.lordeTia.service.mirror.resume.SncEncodedQueryDeserializer;
import com.lordeTia.service.mirror.resume.SncEncodedQuerySerializer;
import com.lordeTia.util.StringUtilsExtension;

import java.util.Collection;
import java.util.Iterator;

import org.apache.commons.text.StringEscapeUtils;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonSerialize;

/**
 * A wrapper around a String query for simpler and more controlled query composition.
 */
@JsonSerialize(using = SncEncodedQuerySerializer.class)
@JsonDeserialize(using = SncEncodedQueryDeserializer.class)
public class SncEncodedQuery
{
	public static class Keywords
	{
		public static final String ORDER_BY = "ORDERBY";
	}

	/**
	 * Splitter on the "^NQ" (new query) operator.
	 */
	private static final Splitter NQ_SPLITTER = Splitter.on("^NQ");

	/**
	 * StringBuilder for efficient query manipulation
	 */
	private final StringBuilder query;

	public SncEncodedQuery()
	{
		this("");
	}

	public SncEncodedQuery(SncEncodedQuery encodedQuery)
	{
		this(encodedQuery != null ? encodedQuery.query.toString() : "");
	}

	public SncEncodedQuery(String rawQuery)
	{
		// A null raw query gives an empty query.
		this.query = new StringBuilder(rawQuery != null ? rawQuery.length() : 0);
		if (rawQuery != null)
			appendMultiple(rawQuery);
	}

	@Override
	public String toString()
	{
		return (query.isEmpty() ? "" : query.toString());
	}

	/**
	 * Returns the query string with escaped entities, better suited for inclusion in a SOAP request.
	 */
	public String getEscaped()
	{
		// XML 1.1 escaping; for example, "a<b^c>d" becomes "a&lt;b^c&gt;d".
		return (query.isEmpty() ? "" : StringEscapeUtils.escapeXml11(toString()));
	}

	/**
	 * Returns the unescaped query string.
	 */
	public String getRawQuery()
	{
		return toString();
	}

	// Append methods

	public final SncEncodedQuery append(String param)
	{
		return appendMultiple(param);
	}
	public SncEncodedQuery append(Number param)
	{
		// param must not be null; toString is called on it directly.
		return appendMultiple(param.toString());
	}
	public final SncEncodedQuery andAppend(String toAppend)
	{
		return appendLogicalOperator("^", toAppend);
	}
	public final SncEncodedQuery andAppendToAllSubQueries(String... toAppend)
	{
		return appendToAllSubQueries("^", toAppend);
	}
	public final SncEncodedQuery andNewQueryAppend(String toAppend)
	{
		return appendLogicalOperator("^NQ", toAppend);
	}
	public final SncEncodedQuery orAppend(String toAppend)
	{
		return appendLogicalOperator("^OR", toAppend);
	}
	public final SncEncodedQuery orAppendToAllSubQueries(String... toAppend)
	{
		return appendToAllSubQueries("^OR", toAppend);
	}

	/**
	 * Adds the operator and values to every "^NQ" branch. With operator "^" and value "x": "a^NQb"
	 * becomes "a^x^NQb^x", "a" becomes "a^x", and "a^NQ" becomes "a^x^NQx". An empty query just
	 * receives the values.
	 */
	private SncEncodedQuery appendToAllSubQueries(String operator, String... toAppend)
	{
		if (query.isEmpty())
		{
			appendMultiple(toAppend);
			return this;
		}

		// Splits a String snapshot, so clearing the builder inside the loop does not disturb the
		// iteration.
		Iterator<String> subQueriesIterator = splitIntoIteratorByNQ();
		int i = 0;
		while (subQueriesIterator.hasNext())
		{
			String subQuery = subQueriesIterator.next();
			// && binds tighter than ||, so this is true exactly when there are two or more
			// sub-queries.
			boolean hasSubQueries = i > 0 || i == 0 && subQueriesIterator.hasNext();

			// With several sub-queries the query is rebuilt from them
			if (i == 0 && hasSubQueries)
				query.setLength(0);

			// Append 'NQ' before all remaining subQueries
			if (i > 0)
				query.append("^NQ");

			if (!subQuery.isEmpty())
			{
				if (hasSubQueries)
					query.append(subQuery);

				query.append(operator);
			}
			appendMultiple(toAppend);
			i++;
		}

		return this;
	}

	public Iterator<String> splitIntoIteratorByNQ()
	{
		return NQ_SPLITTER.split(toString()).iterator();
	}

	private SncEncodedQuery appendLogicalOperator(String operator, String... toAppend)
	{
		// The operator is added only between non-empty parts. An empty query with andAppend("a")
		// gives "a", and "a" with andAppend("") stays "a".
		if (! query.isEmpty() && toAppend != null && toAppend.length > 0 && atLeastOneStringHasLength(toAppend))
		{
			query.append(operator);
		}
		return appendMultiple(toAppend);
	}

	private boolean atLeastOneStringHasLength(String... strings)
	{
		for (String string : strings)
		{
			if (string != null && ! string.isEmpty())
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Appends all given values to the query.
	 *
	 * @param toAppend values to append
	 * @return A reference to this query.
	 */
	private SncEncodedQuery appendMultiple(String... toAppend)
	{
		if (toAppend != null)
		{
			for (String value : toAppend)
			{
				// StringBuilder appends a null element as the text "null".
				query.append(value);
			}
		}
		return this;
	}

	// Smart query builder methods

	/**
	 * Static constructor version for creating an "IN" condition.
	 */
	public static SncEncodedQuery fieldIn(String param, Collection<String> items)
	{
		return new SncEncodedQuery().andFieldIn(param, items);
	}

	/**
	 * ANDs a condition restricting the field to the given values: "field=value" for a single
	 * value, "fieldIN" followed by the comma separated values otherwise. Nothing is appended
	 * for an empty collection.
	 *
	 * @param items the items to include in the query for the field.
	 * @return A reference to this query.
	 */
	public final SncEncodedQuery andFieldIn(String param, Collection<String> items)
	{
		// items must not be null. andAppend adds "^" before param only when the query is already
		// non-empty.
		if (items.isEmpty())
			return this;

		if (items.size() == 1)
		{
			andAppend(param)
				.append("=")
				.append(items.iterator().next());
		}
		else
		{
			andAppend(param)
				.append("IN");
			StringUtilsExtension.appendCsv(query, items);
		}

		return this;
	}

	/**
	 * Rewrite the whole query object to the new value.
	 *
	 * @param rawQuery new query string
	 */
	public void setRaw(String rawQuery)
	{
		query.setLength(0);
		query.append(rawQuery);
	}

	/**
	 * Get a copy of the query (up to String representation).
	 *
	 * @return - a copy of the query.
	 */
	public SncEncodedQuery getCopy()
	{
		return new SncEncodedQuery(this.toString());
	}

	/**
	 * Whether the query is empty or contains only whitespace.
	 */
	public boolean isEmpty()
	{
		// Trims before checking, so a query of only whitespace counts as empty even though
		// toString still returns it.
		return this.toString().trim().isEmpty();
	}
}
