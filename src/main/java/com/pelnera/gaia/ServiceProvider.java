/*
 * Base class for request handlers that take an integer request id and up to ten string arguments
 * and return a string result. Subclasses implement only the ten-argument request_for. Each shorter
 * overload fills the unused arguments with null and calls that method. The activity and Gaia
 * instance are fixed at construction. The listener, used for results that arrive after request_for
 * has returned, starts as null and is attached with setListener.
 */
package com.pelnera.gaia;

import android.app.Activity;

public abstract class ServiceProvider
{
	private	Activity 		m_activity		= null;
	/**
	 * Protected so subclasses can report asynchronous results directly; it stays null until
	 * setListener is called.
	 */
	protected ServiceListener m_listener	= null;
	private	Gaia			m_gaia			= null;

	public interface ServiceListener
	{
		// called when asynchronous request has finished.
		void sendMessage( String p_message );
		// called when data received from cloud.
		void cloudMessage( String p_message );
	}
	
	public ServiceProvider( Activity context, Gaia p_gaia )
	{
		m_activity = context;
		m_gaia = p_gaia;
		m_listener = null;
	}
	
	/**
	 * 
	 * @param	code			Request id
	 * @param	p_arg1			Argument 1
	 * @param	p_arg2			Argument 2
	 * @param	p_arg3			Argument 3
	 * @param	p_arg4			Argument 4
	 * @param	p_arg5			Argument 5
	 * @param	p_arg6			Argument 6
	 * @param	p_arg7			Argument 7
	 * @param	p_arg8			Argument 8
	 * @param	p_arg9			Argument 9
	 * @param	p_arg10			Argument 10
	 * @return	the result of the request
	 */
	public abstract String request_for( int code, String p_arg1, String p_arg2, String p_arg3, String p_arg4, String p_arg5, String p_arg6, String p_arg7, String p_arg8, String p_arg9, String p_arg10 );

	public Activity getActivity()
	{
		return m_activity;
	}
	
	public Gaia getMainGaia()
	{
		return m_gaia;
	}
	
	/**
	 * Replaces any earlier listener; passing null detaches it.
	 */
	public void setListener( ServiceListener p_listener )
	{
		m_listener = p_listener;
	}
	
	/**
	 * Each overload from here on is a shorthand: for example, request_for(code, a) calls the full
	 * method with a as p_arg1 and null for p_arg2 through p_arg10.
	 */
	public String request_for( int code ) 
	{ 
		return request_for( code, null, null, null, null, null, null, null, null, null, null ); 
	}

	public String request_for( int code, String p_arg1 ) 
	{ 
		return request_for( code, p_arg1, null, null, null, null, null, null, null, null, null ); 
	}

	public String request_for( int code, String p_arg1, String p_arg2 ) 
	{ 
		return request_for( code, p_arg1, p_arg2, null, null, null, null, null, null, null, null ); 
	}

	public String request_for( int code, String p_arg1, String p_arg2, String p_arg3 ) 
	{ 
		return request_for( code, p_arg1, p_arg2, p_arg3, null, null, null, null, null, null, null ); 
	}

	public String request_for( int code, String p_arg1, String p_arg2, String p_arg3, String p_arg4 ) 
	{ 
		return request_for( code, p_arg1, p_arg2, p_arg3, p_arg4, null, null, null, null, null, null ); 
	}
	
	public String request_for( int code, String p_arg1, String p_arg2, String p_arg3, String p_arg4, String p_arg5 ) 
	{ 
		return request_for( code, p_arg1, p_arg2, p_arg3, p_arg4, p_arg5, null, null, null, null, null ); 
	}

	public String request_for( int code, String p_arg1, String p_arg2, String p_arg3, String p_arg4, String p_arg5, String p_arg6 )
	{
		return request_for( code, p_arg1, p_arg2, p_arg3, p_arg4, p_arg5, p_arg6, null, null, null, null );
	}

	public String request_for( int code, String p_arg1, String p_arg2, String p_arg3, String p_arg4, String p_arg5, String p_arg6, String p_arg7 )
	{
		return request_for( code, p_arg1, p_arg2, p_arg3, p_arg4, p_arg5, p_arg6, p_arg7, null, null, null );
	}

	public String request_for( int code, String p_arg1, String p_arg2, String p_arg3, String p_arg4, String p_arg5, String p_arg6, String p_arg7, String p_arg8 )
	{
		return request_for( code, p_arg1, p_arg2, p_arg3, p_arg4, p_arg5, p_arg6, p_arg7, p_arg8, null, null );
	}

	public String request_for( int code, String p_arg1, String p_arg2, String p_arg3, String p_arg4, String p_arg5, String p_arg6, String p_arg7, String p_arg8, String p_arg9 )
	{
		return request_for( code, p_arg1, p_arg2, p_arg3, p_arg4, p_arg5, p_arg6, p_arg7, p_arg8, p_arg9, null );
	}

}
