/*
 * Collects command-line argument and flag bindings, then fills them from an argv array. Callers
 * bind positional or named arguments to their own StringBuilders and switches to Bool objects.
 * Then processArgs writes parsed values straight into those bound objects. Positional tokens fill
 * arguments in binding order. A token starting with '-' or '/' is tried first as a flag and then
 * as an argument name that takes the next token as its value.
 */
package com.dalmetec.application;

import com.dalmetec.console.AConsole;
import com.dalmetec.types.Bool;

import java.util.ArrayList;

public class Args
{
	/**
	 * Binds a switch name to a Bool that processFlag sets to true when the switch appears.
	 */
	class Flag
	{
		public String m_szName;
		public String m_szDescription;
		public Bool m_bObj;
	}
	
	/**
	 * Binds an argument name to a caller-owned StringBuilder, which is cleared before each write,
	 * so an empty builder means no value was given.
	 */
	class Argument
	{
		public String m_szName;
		public String m_szDescription;
		public StringBuilder m_pString;
		public boolean m_bOptional;
		
	}
	
	String m_szAppName						= "";
	
	public Args(String szAppName)
	{
		m_szAppName = szAppName;
	}
	
	ArrayList<Flag> m_alOpts				= new ArrayList<Flag>();
	ArrayList<Argument> m_alArgs			= new ArrayList<Argument>();
	
	public void displayHelp()
	{
		AConsole.app_info("Syntax:");
		
		String szCmd = m_szAppName + " ";
		
		for(Argument pArg : m_alArgs)
		{
			if(pArg.m_bOptional)
			{
				szCmd += " [ " + pArg.m_szName + " ]";
				continue;
			}
			
			szCmd += " " + pArg.m_szName + "";
		}
		
		AConsole.app_info(szCmd);
		
		AConsole.app_info("Flags:");
		for(Flag pFlag : m_alOpts)
		{
			AConsole.app_info("-" + pFlag.m_szName + " : " + pFlag.m_szDescription);
		}
	}
	
	public void bindArgument(StringBuilder pString, String szName, String szDescription, boolean bOptional)
	{
		Argument pArg = new Argument();
		pArg.m_pString = pString;
		pArg.m_szName = szName;
		pArg.m_szDescription = szDescription;
		pArg.m_bOptional = bOptional;
		
		// Required arguments must come before optional ones so that positional tokens fill the
		// required slots first; a binding that breaks this is reported and dropped.
		if(!bOptional && m_alArgs.size() > 0 && m_alArgs.get(m_alArgs.size() - 1).m_bOptional)
		{
			AConsole.app_error("bindArgument called with non optional argument after optional argument added.");
		}
		else
		{
			m_alArgs.add(pArg);
		}
	}
	
	public void bindFlag(Bool bObj, String szName, String szDescription)
	{
		Flag pArg = new Flag();
		pArg.m_bObj = bObj;
		pArg.m_szDescription = szDescription;
		pArg.m_szName = szName;
		m_alOpts.add(pArg);
	}

	boolean processArg(String szFlag, String [] args, int n)
	{
		// A named argument needs a following value
		if(n + 1 >= args.length)
			return false;
		
		// Example: args {"-out", "x.txt"} with n = 0 copies "x.txt" into the builder bound to
		// "out", and the caller then skips index 1.
		for(Argument pArg : m_alArgs)
		{
			if(pArg.m_szName.equals(szFlag))
			{
				pArg.m_pString.setLength(0);
				pArg.m_pString.append(args[n + 1]);
				
				return true;
			}
		}
		
		return false;
	}
	
	boolean processFlag(String szFlag)
	{
		for(Flag pFlag : m_alOpts)
		{
			if(pFlag.m_szName.equals(szFlag))
			{
				pFlag.m_bObj.m_bValue = true;
				
				return true;
			}
		}
		
		return false;
	}
	
	public boolean processArgs(String [] args)
	{
		int nArgsMatched = 0;
		int nOptional = 0;
		// Optional arguments sit at the end of the list, so counting them lets the final check
		// cover only the required front part.
		for(Argument pArg : m_alArgs)
		{
			if(pArg.m_bOptional)
				nOptional++;
		}
		
		for(int n = 0; n < args.length; n++)
		{
			String szArg = args[n];
			
			if(!(szArg.startsWith("-") || szArg.startsWith("/")))
			{
				if(nArgsMatched >= m_alArgs.size())
				{
					AConsole.app_error("Too many arguments passed. Unexpected '" + szArg + "'.");
					return false;
				}
				else
				{
					m_alArgs.get(nArgsMatched).m_pString.setLength(0);
					m_alArgs.get(nArgsMatched).m_pString.append(szArg);
					nArgsMatched++;
				}
				continue;
			}
			
			// Only the first character is stripped, so "--out" looks up the name "-out".
			String szFlag = szArg.substring(1);
			
			// A bound flag takes no value
			if(processFlag(szFlag))
				continue;
			
			if(!processArg(szFlag, args, n))
			{
				AConsole.app_error("Unexpected flag '" + szArg + "'.");
				return false;
			}
			
			// Skip the value consumed by the flag
			n++;
			continue;
		}
		
		// A required argument not given by position must have been given by name
		for(int n = nArgsMatched; n < m_alArgs.size() - nOptional; n++)
		{
			// Slots before nArgsMatched were filled by position; with three required arguments and
			// one positional token, indices 1 and 2 are checked for values given by name.
			if(m_alArgs.get(n).m_pString.length() == 0)
			{
				AConsole.app_error("Missing argument '" + m_alArgs.get(n).m_szName + "'.");
				return false;
			}
		}
		
		return true;
	}
}
