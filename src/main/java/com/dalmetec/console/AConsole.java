/*
 * Sends info lines to standard output and errors to standard error. The debug_ methods print only
 * after setDebugEnabled(true), and because that switch is static it applies to every caller.
 */
package com.dalmetec.console;

public class AConsole
{
	static boolean m_bDebugEnabled		= false;
	
	public static void setDebugEnabled(boolean bEnabled)
	{
		m_bDebugEnabled = bEnabled;
	}
	
	public static boolean getDebugEnabled()
	{
		return m_bDebugEnabled;
	}
	
	public static void app_info(String szMessage)
	{
		System.out.println(szMessage);
	}
	
	public static void app_error(String szMessage)
	{
		System.err.println(szMessage);
	}
	
	public static void debug_info(String szMessage)
	{
		if(m_bDebugEnabled)
			System.out.println(szMessage);
	}
	
	public static void debug_info(Exception ex)
	{
		// The stack trace goes to standard output, not to standard error.
		if(m_bDebugEnabled)
			ex.printStackTrace(System.out);
	}
	
	public static void debug_warning(String szMessage)
	{
		if(m_bDebugEnabled)
			System.out.println("Warning: " + szMessage);
	}
}
