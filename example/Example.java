/*
 * Reads a compiled grammar, a list of symbol names and an input file, parses the input, and prints
 * the tree and how many symbols each name produced. It can then compile one C++ file and link it
 * into an executable. processArgs fills the bound builders and Bool flags before any of them is
 * read, and every failure path exits with status 1.
 */
import com.dalmetec.application.Args;
import com.dalmetec.bnf.alu.Parser;
import com.dalmetec.bnf.symbols.Register;
import com.dalmetec.bnf.symbols.RootSymbol;
import com.dalmetec.bnf.symbols.Symbol;
import com.dalmetec.compiler.CPlusPlusCompiler;
import com.dalmetec.compiler.GnuCPlusPlus;
import com.dalmetec.compiler.MicrosoftVisualC;
import com.dalmetec.console.AConsole;
import com.dalmetec.types.Bool;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

// Parses INPUT with a compiled grammar and prints its tree; with CPP, compiles and links it into target/example
public class Example
{
	/**
	 * Prints one node as NAME 'TEXT' and recurses into its children with two more spaces, so a
	 * pair inside a list is printed two spaces further in.
	 */
	static void printSymbol(Symbol pSymbol, String szIndent)
	{
		AConsole.app_info(szIndent + pSymbol.m_szName + " '" + pSymbol.m_szText + "'");
		
		for(Symbol pChild : pSymbol.m_alChildren)
		{
			printSymbol(pChild, szIndent + "  ");
		}
	}
	
	public static void main(String [] args) throws Exception
	{
		StringBuilder szGrammar = new StringBuilder();
		StringBuilder szSymbols = new StringBuilder();
		StringBuilder szInput = new StringBuilder();
		StringBuilder szCpp = new StringBuilder();
		Bool bDebug = new Bool();
		Bool bMsvc = new Bool();
		
		Args pArgs = new Args("Example");
		pArgs.bindArgument(szGrammar, "grammar", "compiled grammar file", false);
		pArgs.bindArgument(szSymbols, "symbols", "symbol names, one a line", false);
		pArgs.bindArgument(szInput, "input", "file to parse", false);
		// This is the only optional argument; if it is absent the builder stays empty and the run
		// ends after the counts are printed.
		pArgs.bindArgument(szCpp, "cpp", "C++ file to compile and link", true);
		pArgs.bindFlag(bDebug, "debug", "show debug output");
		pArgs.bindFlag(bMsvc, "msvc", "use Microsoft Visual C++ instead of g++");
		
		// Per ArgsTest, this is false for a missing required argument, a surplus positional value
		// or an unknown flag.
		if(!pArgs.processArgs(args))
		{
			pArgs.displayHelp();
			System.exit(1);
		}
		
		AConsole.setDebugEnabled(bDebug.m_bValue);
		
		Parser pParser = new Parser(new FileInputStream(szGrammar.toString()));
		// One name per line; a name's position is the index that an accepting grammar state uses
		// to name its symbol, so the line order must match the grammar.
		String [] pSymbols = Files.readAllLines(new File(szSymbols.toString()).toPath()).toArray(new String[0]);
		pParser.setSymbols(pSymbols);
		
		Register pRegister = new Register();
		// Null when the parse fails, and also when the input file is missing, as ParserTest shows.
		RootSymbol pRoot = pParser.ParseSymbols(new File(szInput.toString()), pRegister);
		if(pRoot == null)
		{
			AConsole.app_error("Parse failed at line " + pParser.getFailedLine() + ", column " + pParser.getFailedColumn() + ": " + pParser.getFailedString());
			System.exit(1);
		}
		
		for(Symbol pSymbol : pRoot.m_alChildren)
		{
			printSymbol(pSymbol, "");
		}
		
		for(String szName : pSymbols)
		{
			// get returns an empty list for a name that produced nothing, so the count prints 0.
			AConsole.app_info(szName + ": " + pRegister.get(szName).size());
		}
		
		if(szCpp.length() == 0)
			return;
		
		CPlusPlusCompiler pCompiler = bMsvc.m_bValue ? new MicrosoftVisualC() : new GnuCPlusPlus();
		if(!pCompiler.compilerExists())
		{
			AConsole.app_error(pCompiler.getCompilerName() + " was not found");
			System.exit(1);
		}
		
		File fCpp = new File(szCpp.toString());
		File fOutputDir = new File("target/example");
		fOutputDir.mkdirs();
		
		// Per the compiler tests, passing false returns an object newer than its source without
		// recompiling it.
		File fObj = pCompiler.compileCPP(fCpp, fOutputDir, true);
		// Null means the compile failed; the tool's output lines are then in m_alLastOutput.
		if(fObj == null)
			System.exit(1);
		
		// The link step works from the objects listed in m_alObjs, so the new object is added to
		// that list first.
		pCompiler.m_alObjs.add(fObj.getAbsolutePath());
		// The executable is named after the source with .cpp removed, so hello.cpp gives hello
		// inside target/example.
		File fExe = pCompiler.linkExecutable(fCpp.getName().replace(".cpp", ""), fOutputDir, true);
		if(fExe == null)
			System.exit(1);
		
		AConsole.app_info("Executable: " + fExe.getAbsolutePath());
	}
}
