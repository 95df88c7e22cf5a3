// Stand-in for the HealthVault SDK's SimpleRequestTemplate (com.microsoft.hsg.request), written for this project from its callers.
package com.microsoft.hsg.request;

import com.microsoft.hsg.Connection;
import com.microsoft.hsg.Request;

import java.io.ByteArrayInputStream;

/**
 * Sends requests for one person's record over a connection. Failures come out as unchecked
 * exceptions.
 */
public class SimpleRequestTemplate {
	private final Connection connection;
	private final String personId;
	private final String recordId;

	public SimpleRequestTemplate(Connection connection, String personId, String recordId) {
		this.connection = connection;
		this.personId = personId;
		this.recordId = recordId;
	}

	/** Sends the request; the response is not read. */
	public void makeRequest(Request request) {
		send(request);
	}

	/** Sends the request and hands the response to the marshaller; returns what it makes. */
	public Object makeRequest(Request request, RequestMarshaller marshaller) {
		byte[] response = send(request);
		try {
			return marshaller.marshal(new ByteArrayInputStream(response));
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private byte[] send(Request request) {
		if (connection == null) {
			throw new IllegalStateException("Not connected to HealthVault");
		}
		try {
			return connection.execute(personId, recordId, request.getMethodName(), request.getInfo()).getBytes("UTF-8");
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
