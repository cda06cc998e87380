package com.dalmetec.bnf.symbols;

import java.util.ArrayList;
import java.util.HashMap;

public class Register
{
	HashMap<String, ArrayList<Symbol>> m_hmSymbols	= new HashMap<String, ArrayList<Symbol>>();
	
	// Takes the symbol, if it is named, and every named symbol inside it
	public void add(Symbol pSymbol)
	{
		// An unnamed symbol is not stored, but its children are still walked.
		if(pSymbol.m_szName != null)
			m_hmSymbols.computeIfAbsent(pSymbol.m_szName, szName -> new ArrayList<Symbol>()).add(pSymbol);
		
		for(Symbol pChild : pSymbol.m_alChildren)
		{
			add(pChild);
		}
	}
	
	public ArrayList<Symbol> get(String szName)
	{
		// The default list is new on each call and not stored, so adding to it registers nothing.
		return m_hmSymbols.getOrDefault(szName, new ArrayList<Symbol>());
	}
}
