/*
 * One grammar state: its kind, character range, operand and failure state.
 */
package com.dalmetec.bnf.alu.memory;

public class Instruction
{
	public int m_nStateType;
	public char m_chMin;
	public char m_chMax;
	public int m_nOperand;
	public int m_nFailState;
}
