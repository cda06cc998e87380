/*
 * Drives the GNU toolchain through bash to compile C++ sources, archive objects into static
 * libraries and link executables. Each build method builds an argument list from the include
 * directories, flags, defines, objects and libraries held by the CPlusPlusCompiler base. It joins
 * that list into one string and runs it with bash -c through ShellCommand. Every method clears
 * m_alLastOutput and fills it with the command's output lines. A build step is skipped when its
 * output is newer than its inputs, unless a clean build is asked for.
 */
package com.dalmetec.compiler;

import com.dalmetec.console.AConsole;
import com.dalmetec.os.ShellCommand;

import java.io.File;
import java.util.ArrayList;

public class GnuCPlusPlus extends CPlusPlusCompiler
{
	public GnuCPlusPlus()
	{
		// The g++ driver both compiles and links, and ar builds archives.
		m_szCompilerCmd = "g++";
		m_szLibraryCmd = "ar";
		m_szLinkerCmd = "g++";
		// -Wno-write-strings silences g++ warnings about string literals converted to non-const
		// char pointers.
		m_alFlags.add("-Wno-write-strings");
	}
	
	@Override
	public String getCompilerName()
	{
		return "g++";
	}
	
	/**
	 * Commands are joined into one string for bash -c, so paths and defines are wrapped in single
	 * quotes and each embedded quote becomes '\''; for example, it's becomes 'it'\''s'.
	 */
	private static String shellQuote(String szArg)
	{
		return "'" + szArg.replace("'", "'\\''") + "'";
	}
	
	@Override
	public boolean compilerExists()
	{
		m_alLastOutput.clear();
		
		try
		{
			ArrayList<String> alCommand = new ArrayList<String>();
			
			alCommand.add("bash");
			alCommand.add("-c");
			// A successful exit from "g++ --version" is the existence test, and its output is kept
			// in m_alLastOutput either way.
			alCommand.add(m_szCompilerCmd + " --version");
			
			String[] pCmd = alCommand.toArray(new String[0]);
			
			ShellCommand cmd = new ShellCommand("Compiler Check", pCmd, new File("/"));
				
			AConsole.debug_info(cmd.getCmd());
			
			if(cmd.Execute())
			{
				String [] alResults = cmd.GetResults();
				for(String szLine: alResults)
				{
					m_alLastOutput.add(szLine);
					
					AConsole.debug_info(szLine);
				}
				
				AConsole.debug_info("Compiler exists");
				return true;
			}
			else
			{
				String [] alResults = cmd.GetResults();
				for(String szLine: alResults)
				{
					m_alLastOutput.add(szLine);
					
					AConsole.debug_info(szLine);
				}
			}
		
			AConsole.debug_warning("Could not confirm that compiler is accessable");
			return false;
		}
		catch(Exception ex)
		{
			AConsole.app_error("An exception occured checking for a compiler.");
			
			AConsole.debug_info(ex);
			
			return false;
		}
	}
	
	@Override
	public File compileCPP(File fInputCPPFile, File fOutputDir, boolean bClean)
	{
		m_alLastOutput.clear();
		
		if (!fInputCPPFile.exists())
		{
			AConsole.app_error(fInputCPPFile.getName() + " does not exist");
			return null;
		}
		
		String szInputFile = fInputCPPFile.getAbsolutePath();
		
		// Only the last extension is stripped: main.cpp gives main.o, a.b.cpp gives a.b.o, and a
		// name with no dot just gains .o.
		String szOutputFile = fInputCPPFile.getName().replaceAll("\\.[^.]*$", "") + ".o";
		File fOutputFile = new File(fOutputDir.getAbsolutePath() + File.separator + szOutputFile);
		
		// Deleting the object here, or when it is stale, makes the existence check after compiling
		// reflect only this run; equal timestamps count as up to date.
		if (bClean)
		{
			if (fOutputFile.exists())
				fOutputFile.delete();
		}
		else
		{
			if (fOutputFile.exists())
			{
				if(fInputCPPFile.lastModified() <= fOutputFile.lastModified())
				{
					AConsole.app_info(fInputCPPFile.getName() + " is up to date");
					return fOutputFile;
				}
				
				fOutputFile.delete();
			}
		}
		
		ArrayList<String> alCommand = new ArrayList<String>();
		alCommand.add(m_szCompilerCmd);
		
		for (String szInlude : m_alIncludeDirs)
		{
			alCommand.add(shellQuote("-I" + szInlude));
		}
		alCommand.add("-c");
	
		// Flags are not quoted, so bash splits and expands each one as written.
		for (String szFlag : m_alFlags)
		{
			alCommand.add(szFlag);
		}
		
		for (String szDefine : m_alPreDefines)
		{
			alCommand.add(shellQuote("-D" + szDefine));
		}
		
		alCommand.add(shellQuote(szInputFile));
		
		String[] pCmd = alCommand.toArray(new String[0]);
		
		String szFlatCommand = "";
		
		for (String szCmdArd : pCmd)
		{
			szFlatCommand += szCmdArd + " ";
		}
		
		// g++ -c without -o writes the object into the working directory, which is fOutputDir, so
		// it appears at the path computed for fOutputFile.
		alCommand.clear();
		
		alCommand.add("bash");
		alCommand.add("-c");
		alCommand.add(szFlatCommand);
		
		pCmd = alCommand.toArray(new String[0]);
		
		ShellCommand cmd = new ShellCommand("Compiling " + fInputCPPFile.getName(), pCmd, fOutputDir);
	
		boolean bSuccessful = cmd.Execute();
		// Success needs both a good exit and the expected object file; otherwise the method
		// returns null.
		if (bSuccessful && fOutputFile.exists())
		{
			AConsole.app_info(fInputCPPFile.getName() + " compilation successful");
		}
		else
		{
			AConsole.app_error(fInputCPPFile.getName() + " compilation failed!");
			fOutputFile = null;
		}
		
		AConsole.app_info(cmd.getCmd());
		
		String [] alResults = cmd.GetResults();
		for(String szLine: alResults)
		{
			m_alLastOutput.add(szLine);
			
			AConsole.app_info(szLine);
		}
		
		return fOutputFile;
	}
	
	@Override
	public File linkLibrary(String szOutputName, File fOutputDir, boolean bClean)
	{
		m_alLastOutput.clear();
		
		// Any name containing ".a" anywhere, such as libcore.a or libcore.abc, is left as is;
		// libcore becomes libcore.a.
		if(!szOutputName.contains(".a"))
		{
			szOutputName = szOutputName + ".a";
		}
		
		File fOutputFile = new File(fOutputDir + File.separator + szOutputName);


		ArrayList<String> alCommand = new ArrayList<String>();
		alCommand.add(m_szLibraryCmd);
		
		alCommand.add("rc");
		
		alCommand.add(shellQuote(fOutputFile.getAbsolutePath()));
		
		boolean bUpToDate = true;
		
		for (String szObj : m_alObjs)
		{
			alCommand.add(shellQuote(szObj));
			
			File fInputObj = new File(szObj);
			
			// The archive is stale only when an existing object is newer than an existing archive;
			// missing objects do not force a rebuild.
			if (fOutputFile.exists() && fInputObj.exists() && fInputObj.lastModified() > fOutputFile.lastModified())
			{
				bUpToDate = false;
			}
		}
		
		if (fOutputFile.exists() && !bClean && bUpToDate)
		{
			AConsole.app_info(szOutputName + " is up to date");
			return fOutputFile;
		}
		
		// ar rc adds members to an existing archive, so the old archive is deleted to keep objects
		// no longer listed out of the new one.
		if (fOutputFile.exists())
		{
			fOutputFile.delete();
		}
		
		String[] pCmd = alCommand.toArray(new String[0]);
		
		String szFlatCommand = "";
		for (String szCmdArd : pCmd)
		{
			szFlatCommand += szCmdArd + " ";
		}
		
		alCommand.clear();
		
		alCommand.add("bash");
		alCommand.add("-c");
		alCommand.add(szFlatCommand);
		
		pCmd = alCommand.toArray(new String[0]);
		
		ShellCommand cmd = new ShellCommand("Creating Library " + szOutputName, pCmd, fOutputDir);
		
		boolean bSuccessful = cmd.Execute();
		if (bSuccessful && fOutputFile.exists())
		{
			AConsole.app_info(fOutputFile.getName() + " library created");
		}
		else
		{
			AConsole.app_error(fOutputFile.getName() + " library creation failed!");
		}
		
		AConsole.debug_info(cmd.getCmd());
		
		String [] alResults = cmd.GetResults();
		for(String szLine: alResults)
		{
			m_alLastOutput.add(szLine);
			
			AConsole.app_info(szLine);
		}
			
		//Now we need to run ranlib on the output if we got it to prepare it for linking.
		if (bSuccessful && fOutputFile.exists())
		{
			
			// ranlib writes the archive's symbol index and runs only when ar succeeded; the method
			// returns null when ar fails.
			alCommand = new ArrayList<String>();
			
			alCommand.add("ranlib");
			
			alCommand.add(shellQuote(fOutputFile.getAbsolutePath()));
			
			pCmd = alCommand.toArray(new String[0]);
			
			szFlatCommand = "";
			for (String szCmdArd : pCmd)
			{
				szFlatCommand += szCmdArd + " ";
			}
			
			alCommand.clear();
			
			alCommand.add("bash");
			alCommand.add("-c");
			alCommand.add(szFlatCommand);
			
			pCmd = alCommand.toArray(new String[0]);
			
			cmd = new ShellCommand("Creating Library " + szOutputName, pCmd, fOutputDir);
			
			bSuccessful = cmd.Execute();
			if (bSuccessful && fOutputFile.exists())
			{
				AConsole.app_info(fOutputFile.getName() + " compilation successful");
			}
			else
			{
				AConsole.app_error(fOutputFile.getName() + " compilation failed!");
			}
			
			AConsole.debug_info(cmd.getCmd());
			
			alResults = cmd.GetResults();
			for(String szLine: alResults)
			{
				m_alLastOutput.add(szLine);
				
				AConsole.app_info(szLine);
			}
			
			return fOutputFile;
		}
		return null;
	}
	
	@Override
	public File linkExecutable(String szOutputName, File fOutputDir, boolean bClean)
	{
		m_alLastOutput.clear();
		
		File fOutputFile = new File(fOutputDir + File.separator + szOutputName);

		ArrayList<String> alCommand = new ArrayList<String>();
		alCommand.add(m_szLinkerCmd);
		alCommand.add("-o");
		alCommand.add(shellQuote(fOutputFile.getAbsolutePath()));
		
		boolean bUpToDate = true;
		
		// Objects come first and libraries later, with -lpthread last, because the linker takes
		// archive members only for symbols referenced earlier on the command line.
		for (String szObj : m_alObjs)
		{
			alCommand.add(shellQuote(szObj));
			
			File fInputObj = new File(szObj);
			
			if (fOutputFile.exists() && fInputObj.exists() && fInputObj.lastModified() > fOutputFile.lastModified())
			{
				bUpToDate = false;
			}
		}
		
		for (String szLib : m_alLibs)
		{
			alCommand.add(shellQuote(szLib));
			
			File fInputObj = new File(szLib);
			
			if (fOutputFile.exists() && fInputObj.exists() && fInputObj.lastModified() > fOutputFile.lastModified())
				bUpToDate = false;
			
		}
		
		alCommand.add("-lpthread");
		
		// For example, a relinked .o with a later timestamp than the executable sets bUpToDate
		// false and forces a relink.
		if (fOutputFile.exists() && !bClean && bUpToDate)
		{
			AConsole.app_info(szOutputName + " is up to date");
			return fOutputFile;
		}

		
		String[] pCmd = alCommand.toArray(new String[0]);
		
		String szFlatCommand = "";
		for (String szCmdArd : pCmd)
		{
			szFlatCommand += szCmdArd + " ";
		}
		
		alCommand.clear();
		
		alCommand.add("bash");
		alCommand.add("-c");
		alCommand.add(szFlatCommand);
		
		pCmd = alCommand.toArray(new String[0]);
		
		ShellCommand cmd = new ShellCommand("Creating Executable " + szOutputName, pCmd, fOutputDir);
		
		boolean bSuccessful = cmd.Execute();
		// On failure the method returns null, but the command and its output lines are still
		// logged and recorded.
		if (bSuccessful && fOutputFile.exists())
		{
			AConsole.app_info(fOutputFile.getName() + " linking successful");
		}
		else
		{
			AConsole.app_error(fOutputFile.getName() + " linking failed!");
			fOutputFile = null;
		}
		
		AConsole.app_info(cmd.getCmd());
		
		String [] alResults = cmd.GetResults();
		for(String szLine: alResults)
		{
			m_alLastOutput.add(szLine);
			
			AConsole.app_info(szLine);
		}
		
		
		return fOutputFile;
	}
}
