package com.dalmetec.bnf.alu;

import com.dalmetec.bnf.alu.memory.Instruction;
import com.dalmetec.bnf.alu.memory.InstructionMemory;
import com.dalmetec.bnf.symbols.Register;
import com.dalmetec.bnf.symbols.RootSymbol;
import com.dalmetec.bnf.symbols.Symbol;

/**
 * Runs grammar states against the input; each CALL runs the called rule in a new manager whose
 * parent is this one.
 */
public class FSMManager
{
	/**
	 * FAIL and any type not listed here fall to the default branch, which fails the rule.
	 */
	public static final int FAIL		= 0;
	public static final int ACCEPT		= 1;
	public static final int RANGE		= 2;
	public static final int CALL		= 3;
	public static final int JUMP		= 4;
	
	// Where the parse got furthest before failing
	public static int g_nLastLine		= 0;
	public static int g_nLastColumn		= 0;
	public static String g_szLastLine	= "";
	/**
	 * -1 means no failure is recorded yet; these fields are static, so every manager in the
	 * process shares them.
	 */
	static int g_nLastPosition			= -1;
	
	InstructionMemory m_pIMem;
	FSMDataSource m_pSource;
	FSMManager m_pParent;
	String [] m_pSymbols				= null;
	
	public FSMManager(InstructionMemory pIMem, FSMDataSource pSource, FSMManager pParent)
	{
		m_pIMem = pIMem;
		m_pSource = pSource;
		m_pParent = pParent;
		
		if(pParent != null)
			m_pSymbols = pParent.m_pSymbols;
	}
	
	public void setSymbols(String [] pSymbols)
	{
		m_pSymbols = pSymbols;
	}
	
	void recordFailure()
	{
		// Keeps only the furthest position, so backing out of an alternative never moves the
		// report back.
		g_nLastPosition = Math.max(g_nLastPosition, m_pSource.m_nPosition);
	}
	
	// Called by the outermost manager when its parse ends, so that lines are counted once
	void setFailedPosition()
	{
		if(g_nLastPosition < 0)
			return;
		
		g_nLastLine = m_pSource.getLine(g_nLastPosition);
		g_nLastColumn = m_pSource.getColumn(g_nLastPosition);
		g_szLastLine = m_pSource.getLineText(g_nLastPosition);
	}
	
	// Runs the rule that starts at nState; what it makes goes into pParent, or into pRoot when pParent is null
	public boolean runParser(int nState, Symbol pParent, RootSymbol pRoot, Register pClassRegister)
	{
		// Only the outermost manager clears the record; nested rules add to the same one.
		if(m_pParent == null)
		{
			g_nLastLine = 0;
			g_nLastColumn = 0;
			g_szLastLine = "";
			g_nLastPosition = -1;
		}
		
		int nStart = m_pSource.m_nPosition;
		
		// Collects the symbols made inside this rule, and becomes the rule's own symbol when it has a name
		Symbol pMade = new Symbol();
		
		while(true)
		{
			Instruction pInstr = m_pIMem.get(nState);
			boolean bPassed = false;
			
			switch(pInstr.m_nStateType)
			{
			case ACCEPT:
				// The outermost rule has to consume the whole input
				if(m_pParent == null && !m_pSource.atEnd())
				{
					// The break leads to the instruction's fail state, as a failed RANGE does.
					recordFailure();
					break;
				}
				
				Symbol pTarget = (pParent == null) ? pRoot : pParent;
				// A negative operand is an unnamed rule: its symbols are moved up into the target
				// instead of being wrapped.
				if(pInstr.m_nOperand < 0)
				{
					pTarget.m_alChildren.addAll(pMade.m_alChildren);
				}
				else
				{
					pMade.m_szName = m_pSymbols[pInstr.m_nOperand];
					// The text runs from where this rule began to the current position.
					pMade.m_szText = new String(m_pSource.m_pData, nStart, m_pSource.m_nPosition - nStart);
					pTarget.m_alChildren.add(pMade);
				}
				
				if(m_pParent == null)
				{
					setFailedPosition();
					
					// Symbols are registered only after the whole parse succeeds, so a failed
					// parse adds nothing.
					if(pClassRegister != null)
						pClassRegister.add(pRoot);
				}
				
				return true;
				
			case RANGE:
				if(!m_pSource.atEnd())
				{
					char ch = m_pSource.m_pData[m_pSource.m_nPosition];
					// char is unsigned, so bounds above 127 compare as 0x80..0xFF rather than as
					// negatives.
					bPassed = ch >= pInstr.m_chMin && ch <= pInstr.m_chMax;
				}
				
				if(bPassed)
					m_pSource.m_nPosition++;
				else
					recordFailure();
				break;
				
			case CALL:
				// The called rule moves the shared position on success and puts it back where it
				// started on failure.
				bPassed = new FSMManager(m_pIMem, m_pSource, this).runParser(pInstr.m_nOperand, pMade, pRoot, pClassRegister);
				break;
				
			case JUMP:
				nState = pInstr.m_nOperand;
				// continue skips the state update below, so a jump never takes the fail state.
				continue;
				
			default:
				// The rule fails: the input goes back to where it began
				m_pSource.m_nPosition = nStart;
				
				if(m_pParent == null)
					setFailedPosition();
				
				return false;
			}
			
			// On a pass, go to the next instruction; otherwise go to this instruction's fail
			// state.
			nState = bPassed ? nState + 1 : pInstr.m_nFailState;
		}
	}
}
