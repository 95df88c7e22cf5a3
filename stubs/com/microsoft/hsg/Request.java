// Stand-in for the HealthVault SDK's Request (com.microsoft.hsg), written for this project from its callers.
package com.microsoft.hsg;

/** One platform call: the method name and its info XML. */
public class Request {
	private String methodName;
	private String info;

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public String getMethodName() {
		return methodName;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public String getInfo() {
		return info;
	}
}
