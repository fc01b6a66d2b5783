/*
 * Mutable holder for one achievement's fields, displayed by its id.
 */
package com.valtavik.extensions.core.object;

public class AchievementItem
{
	public String id;
	public String title;
	public String desc;
	public String link;
	public String filename;
	public String version;
	public int layoutIndex;
	
	/**
	 * Returns id, which stays null until a caller sets it.
	 */
	public String toString()
	{
		return id;
	}
}
