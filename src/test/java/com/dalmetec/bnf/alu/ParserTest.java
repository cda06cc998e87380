/*
 * Exercises Parser with the list grammar. A successful parse builds one top-level list symbol
 * whose nested pair, word and number nodes carry their matched text, and the Register counts each
 * of them. A failed parse returns null, reports the furthest line, column and line text reached,
 * and leaves the register untouched. A hand-built three-state grammar checks that a range above
 * 127 matches a high byte, and a missing input file gives null.
 */
package com.dalmetec.bnf.alu;

import static org.junit.Assert.*;

import com.dalmetec.bnf.symbols.Register;
import com.dalmetec.bnf.symbols.RootSymbol;
import com.dalmetec.bnf.symbols.Symbol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import org.junit.Test;

public class ParserTest
{
	static Parser load() throws Exception
	{
		Parser pParser = new Parser(new FileInputStream("example/list.grammar"));
		// An accepting state's operand indexes this array, so the order must match the grammar
		// file.
		pParser.setSymbols(new String[] {"list", "pair", "word", "number"});
		return pParser;
	}
	
	// NAME 'TEXT' (children...)
	static String show(Symbol pSymbol)
	{
		// For example, word 'size', or for a pair, pair 'size=12' (word 'size') (number '12').
		String sz = pSymbol.m_szName + " '" + pSymbol.m_szText + "'";
		for(Symbol pChild : pSymbol.m_alChildren)
			sz += " (" + show(pChild) + ")";
		return sz;
	}
	
	@Test
	public void parsesIntoTreeAndRegister() throws Exception
	{
		Register pRegister = new Register();
		RootSymbol pRoot = load().ParseSymbols("size=12,abc\n7".getBytes(), pRegister);
		
		assertEquals(1, pRoot.m_alChildren.size());
		assertEquals("list 'size=12,abc\n7' (pair 'size=12' (word 'size') (number '12')) (word 'abc') (number '7')", show(pRoot.m_alChildren.get(0)));
		// The words are size and abc, and the numbers are 12 and 7.
		assertEquals(2, pRegister.get("word").size());
		assertEquals(2, pRegister.get("number").size());
		// An unknown name gives an empty list, not an exception.
		assertEquals(0, pRegister.get("item").size());
	}
	
	@Test
	public void failureReportsFurthestPosition() throws Exception
	{
		Parser pParser = load();
		Register pRegister = new Register();
		assertNull(pParser.ParseSymbols("size=12\nabc,=7".getBytes(), pRegister));
		assertEquals(2, pParser.getFailedLine());
		assertEquals(5, pParser.getFailedColumn());
		assertEquals("abc,=7", pParser.getFailedString());
		// Symbols are registered only when a parse succeeds.
		assertEquals(0, pRegister.get("word").size());
		
		assertNull(pParser.ParseSymbols(new byte[0], pRegister));
		assertEquals(1, pParser.getFailedLine());
		assertEquals(1, pParser.getFailedColumn());
	}
	
	@Test
	public void rangeAbove127MatchesHighBytes() throws Exception
	{
		// FAIL; RANGE 0x80..0xFF; ACCEPT symbol 0
		ByteArrayOutputStream pGrammar = new ByteArrayOutputStream();
		DataOutputStream pOut = new DataOutputStream(pGrammar);
		// Each record is three bytes (the state kind and the two range bounds) followed by two
		// ints written as zero.
		for(int [] pRecord : new int[][] {{0, 0, 0}, {2, 0x80, 0xFF}, {1, 0, 0}})
		{
			pOut.writeByte(pRecord[0]);
			pOut.writeByte(pRecord[1]);
			pOut.writeByte(pRecord[2]);
			pOut.writeInt(0);
			pOut.writeInt(0);
		}
		Parser pParser = new Parser(new ByteArrayInputStream(pGrammar.toByteArray()));
		pParser.setSymbols(new String[] {"high"});
		// As a Java byte, 0xE9 is negative, so it matches only if the parser reads it as 233.
		assertNotNull(pParser.ParseSymbols(new byte[] {(byte) 0xE9}, new Register()));
	}
	
	@Test
	public void missingFileGivesNull() throws Exception
	{
		// A missing input file makes the parser return null rather than throw.
		assertNull(load().ParseSymbols(new File("example/none.txt"), new Register()));
	}
}
