/*
 * Defines how a C++ toolchain is driven. Callers fill the public lists with flags, defines,
 * include directories, objects and libraries, then compile each source to an object and link the
 * listed objects into a library or an executable. In the tests, a failed step returns null and
 * leaves the tool's output in m_alLastOutput.
 */
package com.dalmetec.compiler;

import java.io.File;
import java.util.ArrayList;

public abstract class CPlusPlusCompiler
{
	protected String m_szCompilerCmd					= "";
	protected String m_szLibraryCmd						= "";
	protected String m_szLinkerCmd						= "";
	
	public ArrayList<String> m_alFlags					= new ArrayList<String>();
	public ArrayList<String> m_alPreDefines				= new ArrayList<String>();
	public ArrayList<String> m_alIncludeDirs			= new ArrayList<String>();
	public ArrayList<String> m_alObjs					= new ArrayList<String>();
	public ArrayList<String> m_alLibs					= new ArrayList<String>();
	public ArrayList<String> m_alLastOutput				= new ArrayList<String>();
	
	public abstract String getCompilerName();
	
	public abstract boolean compilerExists();
	
	/**
	 * In the tests, bClean false returns an up-to-date object without rebuilding it.
	 */
	public abstract File compileCPP(File fInputCPPFile, File fOutputDir, boolean bClean);
	
	public abstract File linkLibrary(String szOutputName, File fOutputDir, boolean bClean);
	
	public abstract File linkExecutable(String szOutputName, File fOutputDir, boolean bClean);
}
