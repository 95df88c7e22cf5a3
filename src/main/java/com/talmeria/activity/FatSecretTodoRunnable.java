package com.talmeria.activity;

final class FatSecretTodoRunnable implements Runnable {

	final ImportFatSecret secret;

	FatSecretTodoRunnable(ImportFatSecret secret) {
		this.secret = secret;
	}

	@Override
	public void run() {
		// Touches a view, so it must run on the UI thread.
		secret.userControl.setInput("todo");
	}

}
