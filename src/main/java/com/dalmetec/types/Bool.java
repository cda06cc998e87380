/*
 * A mutable boolean holder that bindFlag sets and callers read afterwards.
 */
package com.dalmetec.types;

public class Bool
{
	public boolean m_bValue		= false;
}
