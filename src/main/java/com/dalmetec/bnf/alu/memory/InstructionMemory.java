package com.dalmetec.bnf.alu.memory;

import java.util.ArrayList;

// The grammar's states; state n is instruction n
public class InstructionMemory extends ArrayList<Instruction>
{
}
