/*
 * Runs importFile on its own thread, with the activity's file path and monitor read at the moment
 * the thread starts running.
 */
package com.talmeria.activity;

final class ImportCsvThread extends Thread {

	final ImportCSV csv;

	ImportCsvThread(ImportCSV csv) {
		this.csv = csv;
	}

	@Override
	public void run() {
		csv.importFile(csv.filePath, csv.selectedMonitor);
	}

}
