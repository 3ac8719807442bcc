/*
 * Runs HttpPostToString against a local HttpServer on a free port. The server records each
 * request's query and body and answers with a fixed JSON text, and a main-looper Handler collects
 * the reply Messages. The first post checks the multipart fields, the file part and the reply's
 * fields. The second post, sent after the server stops, checks the failure code.
 */
package com.galnevel.PathAwayPro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The cloud upload (ViewTracks' upload row, behind a flag that is off): a multipart POST whose reply comes back as a Message. */
@RunWith(RobolectricTestRunner.class)
public class HttpPostToStringTest {
	@Test
	public void uploadSendsFieldsAndFileAndPostsTheReply() throws Exception {
		StringBuilder body = new StringBuilder();
		// Port 0 lets the system pick a free port, which getAddress reads back for the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/upload", ex -> {
			// The query and the body are joined by a newline, so the query can be checked as the
			// first line of the recorded text.
			body.append(ex.getRequestURI().getQuery()).append('\n')
					.append(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] out = "{\"status\":\"OK\"}".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		});
		server.start();
		File gpx = File.createTempFile("route", ".gpx");
		Files.write(gpx.toPath(), "<gpx>lake</gpx>".getBytes(StandardCharsets.UTF_8));
		List<Message> replies = new ArrayList<>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message m) {
				// Message.obtain(m) copies the message, because the Handler's own instance is
				// recycled after handleMessage returns.
				replies.add(Message.obtain(m));
			}
		};
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
			HttpPostToString post = new HttpPostToString(handler, url, "op=upload", 0);
			// 257 must come back unchanged as the reply's arg1, while arg2 0 marks success.
			post.setarg(257);
			post.setFileName(gpx.getPath());
			post.setFileTitle("Lake.gpx");
			post.setFileType("text/plain");
			post.setUserID("42");
			post.setDataType("route");
			post.start();
			TestSupport.waitFor(() -> !replies.isEmpty());
			assertEquals(257, replies.get(0).arg1);
			assertEquals(0, replies.get(0).arg2);
			assertTrue(((HttpGetStringInfo) replies.get(0).obj).outString.startsWith("{\"status\":\"OK\"}"));
			String sent = body.toString();
			assertTrue(sent, sent.startsWith("op=upload\n"));
			assertTrue(sent, sent.contains("name=\"userID\"\r\n\r\n42\r\n"));
			assertTrue(sent, sent.contains("name=\"dataType\"\r\n\r\nroute\r\n"));
			// shareUserID was never set, so no part with that name may be sent.
			assertTrue(sent, !sent.contains("shareUserID"));
			assertTrue(sent, sent.contains("name=\"file\"; filename=\"Lake.gpx\"\r\nContent-Type: text/plain\r\n\r\n<gpx>lake</gpx>"));

			// a server that is gone gives -1 and no reply text
			replies.clear();
			server.stop(0);
			// The second post carries only an empty query and a file name.
			post = new HttpPostToString(handler, url, "", 0);
			post.setFileName(gpx.getPath());
			post.start();
			TestSupport.waitFor(() -> !replies.isEmpty());
			assertEquals(-1, replies.get(0).arg2);
		} finally {
			// Runs even when an assertion fails, so the port is freed.
			server.stop(0);
		}
	}
}
