/*
 * Unchecked exception that SmartcardReader throws when a reader frame carries a NACK or no ACK, or
 * when a T=1 reply block has the wrong type.
 */
package com.cyvanor.secommunication;

/**
 * Because it extends RuntimeException, callers of reader commands are not forced to catch or
 * declare it.
 */
public class UnsuccessfulCommandException extends RuntimeException {

	public UnsuccessfulCommandException(){

	}

	public UnsuccessfulCommandException(String detailMessage){
		super(detailMessage);
	}

	public UnsuccessfulCommandException(String detailMessage, Throwable throwable){
		super(detailMessage, throwable);
	}

	public UnsuccessfulCommandException(Throwable throwable){
		super(throwable);
	}
}
