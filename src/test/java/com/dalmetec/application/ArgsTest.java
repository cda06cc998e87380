/*
 * Checks command-line binding. Positional values fill bound builders in order, and "-name value"
 * or "-flag" set a named argument or a flag. Surplus positional values, unknown flags and a
 * missing required argument are refused. The help text shows the required argument bare and the
 * optional one in brackets.
 */
package com.dalmetec.application;

import static org.junit.Assert.*;

import com.dalmetec.types.Bool;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;

public class ArgsTest
{
	StringBuilder m_pInput		= new StringBuilder();
	StringBuilder m_pOutput		= new StringBuilder("default");
	Bool m_bVerbose				= new Bool();
	
	/**
	 * JUnit makes a new test instance per test method, so the bound fields start fresh in every
	 * test.
	 */
	Args makeArgs()
	{
		Args pArgs = new Args("tool");
		pArgs.bindArgument(m_pInput, "input", "file to read", false);
		pArgs.bindArgument(m_pOutput, "output", "file to write", true);
		pArgs.bindFlag(m_bVerbose, "verbose", "say more");
		return pArgs;
	}
	
	@Test
	public void commandLineFillsArgumentsAndFlags()
	{
		assertTrue(makeArgs().processArgs(new String[] {"in.txt", "-verbose", "-output", "out.txt"}));
		assertEquals("in.txt", m_pInput.toString());
		assertEquals("out.txt", m_pOutput.toString());
		assertTrue(m_bVerbose.m_bValue);
	}
	
	@Test
	public void surplusArgumentOrUnknownFlagIsRefused()
	{
		// Three positional values for only two bound arguments.
		assertFalse(makeArgs().processArgs(new String[] {"a", "b", "c"}));
		assertFalse(makeArgs().processArgs(new String[] {"a", "/quiet"}));
	}
	
	@Test
	public void missingRequiredArgumentIsRefusedUnlessNamed()
	{
		// A flag alone leaves the required input unset; naming it with -input satisfies it.
		assertFalse(makeArgs().processArgs(new String[] {"-verbose"}));
		assertTrue(makeArgs().processArgs(new String[] {"-input", "in.txt"}));
		assertEquals("in.txt", m_pInput.toString());
	}
	
	@Test
	public void helpListsArgumentsAndFlags()
	{
		PrintStream pOut = System.out;
		ByteArrayOutputStream pBuffer = new ByteArrayOutputStream();
		// displayHelp writes to System.out, so output is captured here and restored in finally so
		// later tests print normally.
		System.setOut(new PrintStream(pBuffer, true));
		try
		{
			makeArgs().displayHelp();
		}
		finally
		{
			System.setOut(pOut);
		}
		String szHelp = pBuffer.toString();
		// The tool name is followed by two spaces, and the optional argument appears in brackets.
		assertTrue(szHelp, szHelp.contains("tool  input [ output ]"));
		assertTrue(szHelp, szHelp.contains("-verbose : say more"));
	}
}
