/*
 * Runs an external program, reads every line it prints with standard error merged in, then waits
 * for it to end. Success means an exit status of 0. An exception while starting or reading becomes
 * a result line holding its message, and the result is false.
 */
package com.dalmetec.os;

import com.dalmetec.console.AConsole;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class ShellCommand
{
	String m_szName;
	String [] m_pCmd;
	File m_fDir;
	
	ArrayList<String> m_alResults		= new ArrayList<String>();
	boolean m_bSuccess					= false;
	
	public ShellCommand(String szName, String szCmd)
	{
		// Trims the string and splits it on runs of whitespace, so "g++  -c a.cpp" gives three
		// arguments; quote characters get no special handling.
		this(szName, szCmd.trim().split("\\s+"));
	}
	
	public ShellCommand(String szName, String [] pCmd)
	{
		this(szName, pCmd, null);
	}
	
	public ShellCommand(String szName, String [] pCmd, File fDir)
	{
		m_szName = szName;
		m_pCmd = pCmd;
		// A null directory makes the process start in the Java process's current working
		// directory.
		m_fDir = fDir;
	}
	
	public boolean Execute()
	{
		// The results and the flag are reset so that Execute can be run again.
		m_alResults.clear();
		m_bSuccess = false;
		
		AConsole.debug_info(m_szName);
		
		try
		{
			// Standard error goes into the same lines as standard output, in the order printed
			Process pProcess = new ProcessBuilder(m_pCmd).directory(m_fDir).redirectErrorStream(true).start();
			
			BufferedReader pReader = new BufferedReader(new InputStreamReader(pProcess.getInputStream()));
			// All output is read before waitFor, so the child never blocks on a full output pipe
			// while this thread waits.
			for(String szLine = pReader.readLine(); szLine != null; szLine = pReader.readLine())
			{
				m_alResults.add(szLine);
			}
			
			m_bSuccess = pProcess.waitFor() == 0;
		}
		catch(Exception ex)
		{
			m_alResults.add(ex.getMessage());
		}
		
		return m_bSuccess;
	}
	
	public String [] GetResults()
	{
		return m_alResults.toArray(new String[0]);
	}
	
	public String getCmd()
	{
		return String.join(" ", m_pCmd);
	}
	
	public boolean IsSuccess()
	{
		return m_bSuccess;
	}
}
