/*
 * Turns any Throwable sent to a Flex client into a MessageException. The message is the top stack
 * frames, and the code and details depend on the exception type. A cause, when present, takes over
 * the code and details.
 */
package com.zendavel.vwcp.exceptiontranslator;

import com.zendavel.qapi.client.QRemoteApiException;

import flex.messaging.MessageException;

import org.springframework.flex.core.ExceptionTranslator;

public class ExceptionTranslatorService implements ExceptionTranslator{

	@Override
	public boolean handles(Class<?> clazz) {
		// Returning true for every class makes this translator take every exception it is offered.
		return true;
	}

	@Override
	public MessageException translate(Throwable t) {
		
		MessageException ex = new MessageException();
		
		StackTraceElement[] stElements = t.getStackTrace();
		// Caps the trace at three frames: a two-frame trace gives two lines, and an empty trace
		// leaves the message empty.
		int stackLayer = stElements.length < 3 ? stElements.length : 3;
		
		String errorMsg = "";
		for(int i = 0; i  < stackLayer; i++){
			errorMsg += stElements[i].toString() + System.getProperty("line.separator");
		}
		ex.setMessage(errorMsg);
		
		if(t instanceof QRemoteApiException){
			QRemoteApiException qapiException = (QRemoteApiException)t;
			ex.setCode(qapiException.getClass().getName());
			ex.setDetails(String.valueOf(qapiException.getResultCode()));
		}
		else if(t instanceof QnapPluginException){
			
			QnapPluginException pluginException = (QnapPluginException)t; 
			ex.setCode(pluginException.getClass().getName());
			ex.setDetails(String.valueOf(pluginException.getErrorCode()));
			// For plugin exceptions, the plugin's own message replaces the stack-frame text set
			// above.
			ex.setMessage(pluginException.getMessage());

		}
		else{
			// toString gives the class name followed by any message.
			ex.setCode(t.toString());
		}
		
		// A cause, if present, overrides the code and details set above
		Throwable rootCause = t.getCause();
		if(rootCause != null){
			ex.setCode(rootCause.getClass().getName());
			ex.setRootCause(rootCause);
			ex.setDetails(rootCause.getLocalizedMessage());
		}
		return ex;
	}

}
