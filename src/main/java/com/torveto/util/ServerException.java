package com.torveto.util;

/**
 * exception of server
 */
public class ServerException extends Exception{
	/**
	 * Post passes the HTTP status in the message, for example "Server error code:500".
	 */
	public ServerException(String msg) {
		super(msg);
	}
}
