/*
 * Checked exception carrying a message and numeric result code; only the message-and-code
 * constructor is public.
 */
package com.zendavel.qapi.client;

public class QRemoteApiException extends Exception{
	/**
	 * Integer.MIN_VALUE remains when a private constructor built the exception without a code.
	 */
	private int resultCode = Integer.MIN_VALUE;
	private QRemoteApiException() { super(); }
	private QRemoteApiException( String message ) 	{ super( message ); }
	public  QRemoteApiException( String message, int rCode ){ 
		super( message );
		this.resultCode = rCode;
	}
	
	private QRemoteApiException (Throwable cause) 
	{ 
		super(cause); 
	} 
	private QRemoteApiException( String message, Throwable cause) 
	{ 
		super(message, cause); 
	} 
	
	public int getResultCode(){ return this.resultCode;}
}
