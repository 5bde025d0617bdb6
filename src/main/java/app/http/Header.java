/*
 * Holds one header name and its text, both fixed at construction and returned unchanged; nothing
 * checks them for null.
 */
package app.http;

/**
 * One HTTP header: its name and its text as sent or received.
 */
public class Header
{
	private final String name;

	private final String text;

	public Header( final String name, final String text )
	{
		this.name = name;
		this.text = text;
	}

	public String getName()
	{
		return name;
	}

	public String getText()
	{
		return text;
	}
}
