/*
 * Exercises the upload protocol over HTTP: a POST without a file part registers a uuid with its
 * name and size, later POSTs append chunks at declared offsets, and each answer reads
 * code,offset,message, with code 0 for accepted and offset the bytes held so far. Jetty starts
 * once per class on a free port; FormServlet stands in for an application form parsed with
 * SmartUpload and passes its Request back through a static field.
 */
package com.cybevex.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.cybevex.upload.core.smartupload.Request;
import com.cybevex.upload.core.smartupload.SmartUpload;
import com.cybevex.upload.core.smartupload.SmartUploadException;
import com.cybevex.upload.event.DefaultUploadEvent;
import com.cybevex.upload.event.EmptyUploadEvent;
import com.cybevex.upload.server.FileInformation;
import com.cybevex.upload.server.UploadHelper;
import com.cybevex.upload.server.UploadServlet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Drives UploadServlet over HTTP in embedded Jetty, configured as a webapp's web.xml would. */
public class UploadServletTest {

	static Server server;
	/**
	 * Shared by all tests; each test uses its own uuids and file names so their uploads never
	 * meet.
	 */
	static String tempDir;
	static String destDir;

	@BeforeClass
	public static void start() throws Exception {
		// folders configured without a trailing separator
		tempDir = Files.createTempDirectory("upload-temp").toString();
		destDir = Files.createTempDirectory("upload-dest").toString();
		// Port 0 lets Jetty choose a free port, which server.getURI() reports.
		server = new Server(0);
		ServletContextHandler context = new ServletContextHandler();
		ServletHolder holder = context.addServlet(UploadServlet.class, "/upload");
		holder.setInitParameter("tempDir", tempDir);
		holder.setInitParameter("destDir", destDir);
		holder.setInitParameter("fileNameEncoding", "UTF-8");
		holder.setInitParameter("eventClass", "com.cybevex.upload.event.DefaultUploadEvent");
		// Load-on-startup runs the servlet's init when the server starts, not on the first
		// request.
		holder.setInitOrder(1);
		context.addServlet(FormServlet.class, "/form");
		server.setHandler(context);
		server.start();
	}

	/** A webapp's form handler: parses its multipart form with SmartUpload. */
	public static class FormServlet extends HttpServlet {
		/**
		 * post waits for the response, so doPost has stored this before a test reads it.
		 */
		static Request form;

		@Override
		protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException {
			SmartUpload smartUpload = new SmartUpload();
			smartUpload.initialize(getServletConfig(), request, response);
			try {
				smartUpload.upload();
			} catch (SmartUploadException e) {
				// A parse failure surfaces as a ServletException, so the container answers with an
				// error status and the test's post throws.
				throw new ServletException(e);
			}
			form = smartUpload.getRequest();
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	static HttpURLConnection connect(String path) throws Exception {
		return (HttpURLConnection) new URL(server.getURI() + path).openConnection();
	}

	static String post(byte[] file, String... fields) throws Exception {
		return post("upload", file, fields);
	}

	/** Posts the fields (name, value, ...) and, when given, the bytes as a file part; returns the answer. */
	static String post(String path, byte[] file, String... fields) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// fields must hold name/value pairs; each pair becomes one part delimited by the boundary
		// b.
		for (int i = 0; i < fields.length; i += 2) {
			body.write(("--b\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n"
					+ fields[i + 1] + "\r\n").getBytes("UTF-8"));
		}
		if (file != null) {
			body.write("--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"blob\"\r\n\r\n".getBytes("UTF-8"));
			body.write(file);
			body.write("\r\n".getBytes("UTF-8"));
		}
		body.write("--b--\r\n".getBytes("UTF-8"));
		HttpURLConnection connection = connect(path);
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=b");
		connection.getOutputStream().write(body.toByteArray());
		// getInputStream throws on an error status, so a failing request fails the test; trim
		// removes whitespace around the answer.
		return IOUtils.toString(connection.getInputStream(), "UTF-8").trim();
	}

	static String chunk(String uuid, long start, byte[] bytes) throws Exception {
		// endoffset is inclusive: 35000 bytes starting at 35000 are declared as 35000 to 69999.
		return post(bytes, "uuid", uuid, "startoffset", "" + start, "endoffset", "" + (start + bytes.length - 1),
				"length", "" + bytes.length, "iszip", "0");
	}

	static byte[] content(int size) {
		byte[] bytes = new byte[size];
		for (int i = 0; i < size; i++) {
			// Position-based pattern, so a shifted or reordered chunk changes the bytes, while
			// equal sizes always give equal content.
			bytes[i] = (byte) (i * 31 + 7);
		}
		return bytes;
	}

	/** Uploads the bytes in two chunks and checks each answer. */
	static void upload(String uuid, String name, byte[] bytes) throws Exception {
		// Registration sends no file part; nothing is held yet, so the offset must be 0.
		assertTrue(post(null, "uuid", uuid, "uploadname", name, "filesize", "" + bytes.length).startsWith("0,0,"));
		// For 70000 bytes half is 35000: the first answer must report 35000 held, the second all
		// 70000 with the final message.
		int half = bytes.length / 2;
		assertTrue(chunk(uuid, 0, Arrays.copyOfRange(bytes, 0, half)).startsWith("0," + half + ","));
		assertEquals("0," + bytes.length + ",接收成功", chunk(uuid, half, Arrays.copyOfRange(bytes, half, bytes.length)));
	}

	@Test
	public void chunksAreJoinedAndMovedToDestDirUnderTheOriginalName() throws Exception {
		byte[] bytes = content(70000);
		upload("job1", "报告.bin", bytes);
		assertArrayEquals(bytes, Files.readAllBytes(new File(destDir, "报告.bin").toPath()));
		// Both temporary files of the uuid are removed once the file is in destDir.
		assertFalse(new File(tempDir, "job1.tmp").exists());
		assertFalse(new File(tempDir, "job1.dat").exists());
	}

	@Test
	public void gzipChunkIsUnpackedAndAppended() throws Exception {
		byte[] bytes = content(5000);
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(zipped);
		gzip.write(bytes);
		gzip.close();
		post(null, "uuid", "zip1", "uploadname", "zipped.bin", "filesize", "5000");
		// a truncated gzip chunk is not reported as received, and nothing of it is appended
		byte[] truncated = Arrays.copyOf(zipped.toByteArray(), zipped.size() / 2);
		assertFalse(post(truncated, "uuid", "zip1", "startoffset", "0", "endoffset", "4999",
				"length", "" + truncated.length, "iszip", "1").startsWith("0,"));
		// Restarting at offset 0 is accepted only because the truncated chunk appended nothing;
		// endoffset counts unpacked bytes while length is the packed size.
		assertEquals("0,5000,接收成功", post(zipped.toByteArray(), "uuid", "zip1", "startoffset", "0",
				"endoffset", "4999", "length", "" + zipped.size(), "iszip", "1"));
		assertArrayEquals(bytes, Files.readAllBytes(new File(destDir, "zipped.bin").toPath()));
	}

	@Test
	public void errorAnswers() throws Exception {
		// Declared as 100 bytes, so the upload is still open after 30 arrive.
		post(null, "uuid", "err1", "uploadname", "err.bin", "filesize", "100");
		assertTrue(chunk("err1", 0, content(30)).startsWith("0,30,"));
		assertEquals(30, new File(tempDir, "err1.tmp").length());
		// declared length differs from the bytes sent: nothing is appended
		assertEquals("1,30,数据长度不一致", post(content(10), "uuid", "err1", "startoffset", "30",
				"endoffset", "39", "length", "11", "iszip", "0"));
		// offsets that don't agree tell the client where to resume
		assertEquals("1,30,重置标志位", post(new byte[0], "uuid", "err1", "startoffset", "0",
				"endoffset", "0", "length", "0", "iszip", "0"));
		// A uuid never registered is answered with offset 0, so the client starts from the
		// beginning.
		assertEquals("1,0,请重新上传", chunk("unknown1", 0, content(10)));
		// a uuid holding a path separator gets no answer and nothing is registered
		assertEquals("", post(null, "uuid", "../evil", "uploadname", "x", "filesize", "1"));
		assertNull(UploadServlet.getInformation("../evil"));
	}

	@Test
	public void getHandsOutTheInstaller() throws Exception {
		HttpURLConnection connection = connect("upload");
		// GET serves the installer resource as an attachment, and the body must match it byte for
		// byte.
		assertEquals("attachment;filename=SmartUploader_setup.exe", connection.getHeaderField("Content-disposition"));
		assertArrayEquals(IOUtils.toByteArray(getClass().getResourceAsStream("/com/cybevex/upload/SmartUploader_setup.exe")),
				IOUtils.toByteArray(connection.getInputStream()));
	}

	static String names(List<FileInformation> informations) {
		String names = "";
		// One name and ';' per entry, so the assertions check both order and count.
		for (FileInformation information : informations) {
			names += information.getOriginalFileName() + ";";
		}
		return names;
	}

	@Test
	public void formHandlerFindsTheUploadsItsFormNames() throws Exception {
		upload("h0", "zero.bin", content(10));
		upload("h1", "one.bin", content(10));
		upload("hm", "minus.bin", content(10));
		// indexed rows run from fileHidden0 up and from fileHidden-1 down, each until an empty value
		HttpServletRequest request = mock(HttpServletRequest.class);
		when(request.getParameter("fileHidden0")).thenReturn("h0");
		when(request.getParameter("fileHidden1")).thenReturn("h1");
		when(request.getParameter("fileHidden2")).thenReturn("");
		// Behind the empty fileHidden2, this row is never read on the way up, so hm is listed
		// once, via fileHidden-1.
		when(request.getParameter("fileHidden3")).thenReturn("hm");
		// Unstubbed names such as fileHidden-2 return Mockito's default null, which ends the
		// downward scan.
		when(request.getParameter("fileHidden-1")).thenReturn("hm");
		assertEquals("zero.bin;one.bin;minus.bin;", names(UploadHelper.getFileInformations(request)));
		// Here the fields come from a parsed multipart body; the unknown uuid has no information
		// and is left out.
		post("form", null, "fileHidden0", "h0", "fileHidden1", "unknown", "fileHidden-1", "hm");
		assertEquals("zero.bin;minus.bin;", names(UploadHelper.getFileInformations(FormServlet.form)));
		// the no-index form repeats fileHidden; empty rows are passed over
		post("form", null, "fileHidden", "h1", "fileHidden", "", "fileHidden", "h0");
		assertEquals("one.bin;zero.bin;", names(UploadHelper.getNoIndexFileInformations(FormServlet.form)));
	}

	@Test
	public void uploadCallbackFiresAfterUploadForAFileStillInPlace() throws Exception {
		// The upload event is static and shared by every test, so the default goes back in finally
		// even when the upload fails.
		UploadServlet.setUploadEvent(new EmptyUploadEvent());
		try {
			upload("late", "late.bin", content(20));
		} finally {
			UploadServlet.setUploadEvent(new DefaultUploadEvent());
		}
		assertFalse(new File(destDir, "late.bin").exists());
		// With the default event restored, the callback moves the completed upload, left in place,
		// into destDir under its original name.
		UploadHelper.uploadCallback(UploadServlet.getInformation("late"));
		assertArrayEquals(content(20), Files.readAllBytes(new File(destDir, "late.bin").toPath()));
	}
}
