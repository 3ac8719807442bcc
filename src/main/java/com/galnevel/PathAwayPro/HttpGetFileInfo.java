package com.galnevel.PathAwayPro;

	/**
	 * Result of an HttpGetToFile download, sent as Message.obj. err is 0 when outFileName holds
	 * the downloaded file.
	 */
	public class HttpGetFileInfo {
		public int err;
		public String url;
		public String outFileName;

		public HttpGetFileInfo(int result, String request, String toFile) {
			err = result;
			url = request;
			outFileName = toFile;
		}
	}
