package com.dalmetec.bnf.alu;

public class FSMDataSource
{
	public char [] m_pData;
	public int m_nPosition		= 0;
	
	public FSMDataSource(char [] pData)
	{
		m_pData = pData;
	}
	
	public boolean atEnd()
	{
		return m_nPosition >= m_pData.length;
	}
	
	int getLineStart(int nPosition)
	{
		// Steps back until the previous character is a line feed or the start of the data is
		// reached.
		while(nPosition > 0 && m_pData[nPosition - 1] != '\n')
			nPosition--;
		
		return nPosition;
	}
	
	// Lines and columns count from 1
	public int getLine(int nPosition)
	{
		int nLine = 1;
		for(int n = 0; n < nPosition; n++)
		{
			if(m_pData[n] == '\n')
				nLine++;
		}
		
		return nLine;
	}
	
	public int getColumn(int nPosition)
	{
		return nPosition - getLineStart(nPosition) + 1;
	}
	
	// The text of the position's line without its line break
	public String getLineText(int nPosition)
	{
		int nStart = getLineStart(nPosition);
		int nEnd = nStart;
		// Stopping at a carriage return keeps the CR of a CRLF ending out of the returned text.
		while(nEnd < m_pData.length && m_pData[nEnd] != '\n' && m_pData[nEnd] != '\r')
			nEnd++;
		
		return new String(m_pData, nStart, nEnd - nStart);
	}
}
