package com.dalmetec.compiler;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GnuCPlusPlusTest
{
	@Rule
	public TemporaryFolder m_pTemp	= new TemporaryFolder();
	
	File write(String szName, String szText) throws Exception
	{
		File f = new File(m_pTemp.getRoot(), szName);
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), szText);
		return f;
	}
	
	static String run(File fExe) throws Exception
	{
		Process pProcess = new ProcessBuilder(fExe.getAbsolutePath()).start();
		String szOut = new String(pProcess.getInputStream().readAllBytes()).trim();
		assertEquals(0, pProcess.waitFor());
		return szOut;
	}
	
	@Test
	public void compilesLibraryAndExecutable() throws Exception
	{
		GnuCPlusPlus pCompiler = new GnuCPlusPlus();
		assertTrue(pCompiler.compilerExists());
		
		write("inc/greet.h", "const char * greet();\n");
		File fGreet = write("greet.cpp", "#include \"greet.h\"\nconst char * greet() { return WHO; }\n");
		File fMain = write("main.cpp", "#include <cstdio>\n#include \"greet.h\"\nint main() { std::printf(\"hello %s\\n\", greet()); }\n");
		pCompiler.m_alIncludeDirs.add(new File(m_pTemp.getRoot(), "inc").getAbsolutePath());
		pCompiler.m_alPreDefines.add("WHO=\"world\"");
		
		File fObj = pCompiler.compileCPP(fGreet, m_pTemp.getRoot(), true);
		assertEquals("greet.o", fObj.getName());
		assertTrue(fObj.exists());
		assertEquals(fObj, pCompiler.compileCPP(fGreet, m_pTemp.getRoot(), false));
		
		pCompiler.m_alObjs.add(fObj.getAbsolutePath());
		File fLib = pCompiler.linkLibrary("greet", m_pTemp.getRoot(), true);
		assertEquals("greet.a", fLib.getName());
		assertTrue(fLib.exists());
		
		pCompiler.m_alObjs.clear();
		pCompiler.m_alObjs.add(pCompiler.compileCPP(fMain, m_pTemp.getRoot(), true).getAbsolutePath());
		pCompiler.m_alLibs.add(fLib.getAbsolutePath());
		File fExe = pCompiler.linkExecutable("hello", m_pTemp.getRoot(), true);
		assertEquals("hello world", run(fExe));
	}
	
	@Test
	public void compileErrorGivesNullAndMessage() throws Exception
	{
		GnuCPlusPlus pCompiler = new GnuCPlusPlus();
		assertNull(pCompiler.compileCPP(write("bad.cpp", "int main( {\n"), m_pTemp.getRoot(), true));
		assertTrue(String.join("\n", pCompiler.m_alLastOutput).contains("error"));
	}
}
