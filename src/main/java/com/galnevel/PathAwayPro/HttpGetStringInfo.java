package com.galnevel.PathAwayPro;

	/**
	 * Result of an HttpGetToString or HttpPostToString request, sent as Message.obj. err is 0 on
	 * success; outString is the response body, or null when it was not read.
	 */
	public class HttpGetStringInfo {
		public int err;
		public String url;
		public int idRef;
		public int type;
		public String outString;
		public long callbackPtr;

		public HttpGetStringInfo(int result, String request, int id, int itype, String out, long cPtr) {
			err = result;
			url = request;
			idRef = id;
			type = itype;
			outString = out;
			callbackPtr = cPtr;
		}
	}
