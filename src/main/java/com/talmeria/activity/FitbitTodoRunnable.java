package com.talmeria.activity;

final class FitbitTodoRunnable implements Runnable {

	final ImportExportFitbit fitbit;

	FitbitTodoRunnable(ImportExportFitbit fitbit) {
		this.fitbit = fitbit;
	}

	@Override
	public void run() {
		// Touches a view, so it must run on the UI thread.
		fitbit.userControl.setInput("todo");
	}

}
