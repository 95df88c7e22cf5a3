// Stand-in for the HealthVault SDK's RequestMarshaller (com.microsoft.hsg.request), written for this project from its callers.
package com.microsoft.hsg.request;

import java.io.InputStream;

/** Turns a platform response into the caller's objects. */
public interface RequestMarshaller {
	Object marshal(InputStream data) throws Exception;
}
