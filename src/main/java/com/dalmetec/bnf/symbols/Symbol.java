/*
 * Parse tree node holding a rule name, matched text and children.
 */
package com.dalmetec.bnf.symbols;

import java.util.ArrayList;

public class Symbol
{
	public String m_szName;
	public String m_szText;
	public ArrayList<Symbol> m_alChildren	= new ArrayList<Symbol>();
}
