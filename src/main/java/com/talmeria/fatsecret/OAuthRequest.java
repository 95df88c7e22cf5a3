/*
 * Carries the timestamp, nonce, signature and request URL of one signed request; setters are
 * package-private so OAuthHelper fills them and callers only read. The fields start empty, and the
 * api argument is ignored.
 */
package com.talmeria.fatsecret;

/**
 * The OAuth values of one signed FatSecret request, filled by OAuthHelper.signRequest.
 */
public final class OAuthRequest {

	private String timestamp = "";
	private String nonce = "";
	private String signature = "";
	private String requestUrl = "";

	public OAuthRequest(FatSecretApi api) {
	}

	public String getTimestamp() {
		return timestamp;
	}

	void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public String getNonce() {
		return nonce;
	}

	void setNonce(String nonce) {
		this.nonce = nonce;
	}

	public String getSignature() {
		return signature;
	}

	void setSignature(String signature) {
		this.signature = signature;
	}

	public String getRequestUrl() {
		return requestUrl;
	}

	void setRequestUrl(String requestUrl) {
		this.requestUrl = requestUrl;
	}
}
