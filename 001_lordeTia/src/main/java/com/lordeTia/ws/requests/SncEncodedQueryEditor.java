package com.lordeTia.ws.requests;

import java.beans.PropertyEditorSupport;

/**
 * Custom Spring editor for working with query strings in controller endpoints and their params.
 */
public class SncEncodedQueryEditor extends PropertyEditorSupport
{
	/**
	 * Given a String, parses it and sets the object's state.
	 *
	 * @param text the text representing the object in a string form.
	 */
	@Override
	public void setAsText(String text)
	{
		// Null text gives an empty query rather than a null value, so getAsText then returns "".
		setValue(new SncEncodedQuery(text));
	}

	/**
	 * Returns the String representation of the object.
	 */
	@Override
	public String getAsText()
	{
		// A null value set directly maps back to null text.
		if (getValue() == null)
			return null;

		SncEncodedQuery query = (SncEncodedQuery) getValue();
		return query.toString();
	}
}
