/*
 * Mutable holder for one leaderboard entry whose string form is just leaderboardName.
 */
package com.valtavik.extensions.core.object;

public class LeaderboardListItem
{
	public String leaderboardName;
	public String leaderboardTypeId;
	public String leaderboardScoreType;
	
	public String toString()
	{
		return leaderboardName;
	}
}
