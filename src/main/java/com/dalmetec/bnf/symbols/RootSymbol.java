/*
 * The top node of a parse tree; it adds nothing to Symbol.
 */
package com.dalmetec.bnf.symbols;

public class RootSymbol extends Symbol
{
}
