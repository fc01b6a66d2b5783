/*
 * Mutable holder for one ranking row, with every value, even the rank and score, kept as a string.
 */
package com.valtavik.extensions.core.object;

public class ScoreItem
{
	public String rankNumber;
	public String rankName;
	public String rankScore;
	public String rankScoreType;
	
	public ScoreItem(
		String p_rankNumber
		, String p_rankName
		, String p_rankScore
		, String p_rankScoreType)
	{
		rankNumber = p_rankNumber;
		rankName = p_rankName;
		rankScore = p_rankScore;
		rankScoreType = p_rankScoreType;
	}
	
	/**
	 * Leaves all four fields null for callers that fill them in afterwards.
	 */
	public ScoreItem(){}
	
}
