/*
 * Loads a binary state-machine program from a stream and uses it to parse input into a RootSymbol
 * tree. The constructor decodes fixed-size instruction records into an InstructionMemory. Each
 * ParseSymbols call wraps the input in an FSMDataSource and runs a new FSMManager over that
 * program, using the symbol names from setSymbols. The failure-position getters read static
 * FSMManager fields.
 */
package com.dalmetec.bnf.alu;

import com.dalmetec.bnf.alu.memory.Instruction;
import com.dalmetec.bnf.alu.memory.InstructionMemory;
import com.dalmetec.bnf.symbols.Register;
import com.dalmetec.bnf.symbols.RootSymbol;
import com.dalmetec.console.AConsole;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

public class Parser
{
	InstructionMemory m_pIMem	= null;
	
	public Parser(InputStream pGrammar)
	{
        m_pIMem = new InstructionMemory();
        
        DataInputStream pDI = new DataInputStream(pGrammar);
         
        try
        {
        	// Read fixed-size instructions until the end of the stream
        	while(true)
        	{
        		// Each record is 11 bytes: one signed byte, two unsigned bytes widened to chars,
        		// and two big-endian ints. A truncated last record throws before add, so it is
        		// dropped.
        		Instruction pInstr = new Instruction();
        		
        		pInstr.m_nStateType = pDI.readByte();
        		pInstr.m_chMin = (char) pDI.readUnsignedByte();
        		pInstr.m_chMax = (char) pDI.readUnsignedByte();
        		pInstr.m_nOperand = pDI.readInt();
        		pInstr.m_nFailState = pDI.readInt();
        		
        		m_pIMem.add(pInstr);
        	}
        }
        catch (EOFException e) 
        {
            // End of stream is the loop's normal exit, and the stream is closed on this path.
            try 
            {
                if (pDI != null)
                	pDI.close();
            } 
            catch (IOException ex) 
            {
            }
        }
        catch (IOException ex) 
        {
        }
         
		AConsole.debug_info("Loaded grammar from binary file. Program length = " + m_pIMem.size() + "");
	}
	
	String [] m_pSymbols	= null;
	
	public void setSymbols(String [] pSymbols)
	{
		m_pSymbols = pSymbols;
	}
	
	/**
	 * These values come from static FSMManager fields, so every Parser instance shares them
	 * instead of holding its own.
	 */
	public int getFailedLine()
	{
		return FSMManager.g_nLastLine;
	}
	
	public int getFailedColumn()
	{
		return FSMManager.g_nLastColumn;
	}
	
	public String getFailedString()
	{
		return FSMManager.g_szLastLine;
	}
	
	public RootSymbol ParseSymbols(File pInput, Register pClassRegister)
	{
		if(!pInput.exists() || pInput.isDirectory())
		{
			AConsole.app_error(pInput.getAbsolutePath() + " does not exist!");
			return null;
		}
	
		try
		{
			byte[] pData = Files.readAllBytes(pInput.toPath());
			
			return ParseSymbols(pData, pClassRegister);
		} 
		catch (IOException ex)
		{
			AConsole.app_error("Could not read file " + pInput.getAbsolutePath());
			return null;
		} 
		
	}
	
	public RootSymbol ParseSymbols(byte[] pData, Register pClassRegister)
	{
		char [] pDataChar = new char[pData.length];
		
		for(int i = 0; i < pData.length; i++)
		{
			// Masking to 0-255 before widening turns byte -1 into char 255 instead of the
			// sign-extended char 65535.
			pDataChar[i] = (char) (pData[i] & 0xFF);
		}
		
		FSMDataSource fsmSource = new FSMDataSource(pDataChar);
	
		FSMManager fsmManager = new FSMManager(m_pIMem, fsmSource, null);
		
		RootSymbol pRoot = new RootSymbol();
		
        boolean bPassed;
        try 
        {
            fsmManager.setSymbols(m_pSymbols);
            
            // Any exception from the run is logged and ends in a null result, the same as a failed
            // parse.
            bPassed = fsmManager.runParser(1, null, pRoot, pClassRegister);
        } 
        catch (Exception ex) 
        {
            AConsole.app_error(ex.getMessage());
            return null;
        }

        if (bPassed)
            return pRoot;
        
        return null;
	}
}
