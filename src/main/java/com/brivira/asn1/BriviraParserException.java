/*
 * A checked exception thrown by the parser for malformed or unsupported input and by SequenceTag
 * for bad indexes. Each constructor only forwards its arguments to Exception.
 */
package com.brivira.asn1;

/** @deprecated */
@Deprecated
public class BriviraParserException extends Exception {
	private static final long serialVersionUID = 1L;

	public BriviraParserException() {
		super();
	}

	public BriviraParserException(String message) {
		super(message);
	}

	public BriviraParserException(Throwable th) {
		super(th);
	}

	public BriviraParserException(String message, Throwable th) {
		super(message,th);
	}

	public BriviraParserException(
		String message,
		Throwable th,
		boolean enableSuppression,
		boolean writableStackTrace
	) {
		super(message,th,enableSuppression,writableStackTrace);
	}
}
