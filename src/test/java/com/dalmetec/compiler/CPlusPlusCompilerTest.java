/*
 * Runs each toolchain class through a real build in a temporary folder. A header in an include
 * directory and a WHO define feed greet.cpp, whose object is archived into a library. main.cxx is
 * then linked against that library into a program whose output "hello 42" shows that the define,
 * the include path and the link all worked. The tests also check that a non-clean compile reuses
 * an up-to-date object, that output names follow each toolchain's conventions, and that a syntax
 * error or a missing object makes a step return null.
 */
package com.dalmetec.compiler;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// GnuCPlusPlus on the machine's g++, ar and ranlib; MicrosoftVisualC on the stand-in in stubs/msvc, put on PATH by the pom
public class CPlusPlusCompilerTest
{
	@Rule
	public TemporaryFolder m_pTemp	= new TemporaryFolder();
	
	File write(String szName, String szText) throws Exception
	{
		File f = new File(m_pTemp.getRoot(), szName);
		// Creates subdirectories such as inc/ before the file is written.
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), szText);
		return f;
	}
	
	// Compiles (and finds up to date), makes a library, links a program with it and returns what the program prints
	String buildAndRun(CPlusPlusCompiler pCompiler, String szObj, String szLib, String szExe) throws Exception
	{
		File fDir = m_pTemp.getRoot();
		assertTrue(pCompiler.compilerExists());
		
		// greet.h lives only in inc/, so #include "greet.h" resolves only through m_alIncludeDirs.
		write("inc/greet.h", "int greet();\n");
		File fGreet = write("greet.cpp", "#include \"greet.h\"\nint greet() { return WHO; }\n");
		// a source that isn't .cpp gets its own object name, and a clean build keeps the source
		File fMain = write("main.cxx", "#include <cstdio>\n#include \"greet.h\"\nint main() { std::printf(\"hello %d\\n\", greet()); }\n");
		pCompiler.m_alIncludeDirs.add(new File(fDir, "inc").getAbsolutePath());
		// Makes greet() return 42.
		pCompiler.m_alPreDefines.add("WHO=42");
		
		File fObj = pCompiler.compileCPP(fGreet, fDir, true);
		assertEquals(szObj, fObj.getName());
		// Makes the object two seconds newer than its source, so a non-clean compile should treat
		// it as up to date.
		long nStamp = fGreet.lastModified() + 2000;
		fObj.setLastModified(nStamp);
		assertEquals(fObj, pCompiler.compileCPP(fGreet, fDir, false));
		// An unchanged time stamp shows that the object was not rebuilt.
		assertEquals(nStamp, fObj.lastModified());
		
		pCompiler.m_alObjs.add(fObj.getAbsolutePath());
		File fLib = pCompiler.linkLibrary("greet", fDir, true);
		assertEquals(szLib, fLib.getName());
		assertTrue(fLib.exists());
		
		// Only main's object and the library are left for the executable link.
		pCompiler.m_alObjs.clear();
		pCompiler.m_alObjs.add(pCompiler.compileCPP(fMain, fDir, true).getAbsolutePath());
		pCompiler.m_alLibs.add(fLib.getAbsolutePath());
		File fExe = pCompiler.linkExecutable(szExe, fDir, true);
		
		Process pProcess = new ProcessBuilder(fExe.getAbsolutePath()).start();
		// trim drops the trailing newline that printf writes.
		String szOut = new String(pProcess.getInputStream().readAllBytes()).trim();
		assertEquals(0, pProcess.waitFor());
		return szOut;
	}
	
	void checkFailedSteps(CPlusPlusCompiler pCompiler) throws Exception
	{
		// The unclosed parenthesis makes compilation fail, and the compiler's message should
		// mention "error".
		assertNull(pCompiler.compileCPP(write("bad.cpp", "int main( {\n"), m_pTemp.getRoot(), true));
		assertTrue(String.join("\n", pCompiler.m_alLastOutput).contains("error"));
		
		// The object path does not exist, so archiving it into a library must fail.
		pCompiler.m_alObjs.add(new File(m_pTemp.getRoot(), "missing.o").getAbsolutePath());
		assertNull(pCompiler.linkLibrary("none", m_pTemp.getRoot(), true));
	}
	
	@Test
	public void gnuBuildsProgram() throws Exception
	{
		// The GNU naming is greet.o, greet.a and an executable with no extension.
		assertEquals("hello 42", buildAndRun(new GnuCPlusPlus(), "greet.o", "greet.a", "hello"));
	}
	
	@Test
	public void gnuFailedStepGivesNull() throws Exception
	{
		checkFailedSteps(new GnuCPlusPlus());
	}
	
	@Test
	public void visualCBuildsProgram() throws Exception
	{
		assertEquals("hello 42", buildAndRun(new MicrosoftVisualC(), "greet.obj", "greet.lib", "hello.exe"));
	}
	
	@Test
	public void visualCFailedStepGivesNull() throws Exception
	{
		checkFailedSteps(new MicrosoftVisualC());
	}
}
