/*
 * Forwards both listener callbacks to the same Unity game object and method through
 * UnitySendMessage, so the receiver cannot tell sendMessage and cloudMessage apart from the call
 * alone.
 */
package com.pelnera.gaia;

import com.unity3d.player.UnityPlayer;

public class UnityMessageHandler implements ServiceProvider.ServiceListener
{
	private String m_objectName;
	private String m_functionName;
	
	public UnityMessageHandler(String p_objectName, String p_functionName)
	{
		m_objectName = p_objectName;
		m_functionName = p_functionName;
	}

	@Override
	public void sendMessage(String p_data)
	{
		UnityPlayer.UnitySendMessage(m_objectName, m_functionName, p_data);
	}

	@Override
	public void cloudMessage(String p_data)
	{
		UnityPlayer.UnitySendMessage(m_objectName, m_functionName, p_data);
	}

}
