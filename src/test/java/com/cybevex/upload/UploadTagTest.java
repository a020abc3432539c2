/*
 * Renders each upload tag against a mocked page and compares the markup: the single-row controls
 * and link, the multi-row template, the no-index row with its embedded script, and the standalone
 * script.
 */
package com.cybevex.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.cybevex.upload.tag.ImportJavaScriptTag;
import com.cybevex.upload.tag.MultiRowNoIndexUploadTag;
import com.cybevex.upload.tag.MultiRowUploadTag;
import com.cybevex.upload.tag.SingleRowUploadTag;
import com.cybevex.upload.tag.UploadTagSupport;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;

import org.junit.Test;
import org.mockito.ArgumentCaptor;

public class UploadTagTest {

	/** Runs the tag in a page requested as http://files.test:8080/app/page.jsp and returns what it printed. */
	static String render(UploadTagSupport tag) throws Exception {
		// Deep stubs allow request.getSession().getId() to be stubbed without a separate session
		// mock.
		HttpServletRequest request = mock(HttpServletRequest.class, RETURNS_DEEP_STUBS);
		when(request.getSession().getId()).thenReturn("S1");
		when(request.getRequestURL()).thenReturn(new StringBuffer("http://files.test:8080/app/page.jsp"));
		when(request.getRequestURI()).thenReturn("/app/page.jsp");
		when(request.getContextPath()).thenReturn("/app");
		when(request.getServerName()).thenReturn("files.test");
		PageContext pageContext = mock(PageContext.class);
		JspWriter out = mock(JspWriter.class);
		when(pageContext.getRequest()).thenReturn(request);
		when(pageContext.getOut()).thenReturn(out);
		tag.setPageContext(pageContext);
		// All output is written in doStartTag, and the body must be skipped.
		assertEquals(Tag.SKIP_BODY, tag.doStartTag());
		ArgumentCaptor<Object> printed = ArgumentCaptor.forClass(Object.class);
		// verify expects exactly one call and the Object captor matches print(Object), so the tag
		// must print its whole output once through that overload.
		verify(out).print(printed.capture());
		return printed.getValue().toString();
	}

	@Test
	public void tagsWriteTheControlsAndTheScript() throws Exception {
		SingleRowUploadTag single = new SingleRowUploadTag();
		single.setIndex(3);
		single.setHtmlClass("upload");
		assertEquals("<input type='file' id=\"file3\" name='file3' class='upload' style='null'>"
				+ "<input type=\"hidden\" id=\"fileHidden3\" name=\"fileHidden3\" value=\"\">"
				+ "<a href=\"javascript:doUploadIndex('3')\">断点上传</a>", render(single));

		MultiRowUploadTag multi = new MultiRowUploadTag();
		// The index stays a {0} placeholder instead of a number.
		assertTrue(render(multi).contains("name=\"fileHidden{0}\""));

		MultiRowNoIndexUploadTag noIndex = new MultiRowNoIndexUploadTag();
		noIndex.setImportJS(true);
		String written = render(noIndex);
		assertTrue(written.startsWith("<script type=\"text/javascript\">"));
		// Without an index the controls have no ids and share the name fileHidden, the shape
		// getNoIndexFileInformations reads.
		assertTrue(written.endsWith("</script><input type='file' name='file' class='null' style='null'>"
				+ "<input type=\"hidden\" name=\"fileHidden\" value=\"\">"
				+ "<a href=\"#\" onClick=\"doUploadNoIndex(this)\">断点上传</a>"));

		String script = render(new ImportJavaScriptTag());
		// The upload address joins the page's scheme, host and port with the context path and
		// /upload.
		assertTrue(script, script.contains("'http://files.test:8080/app/upload'"));
		// No JSP expression marker may be left in the script.
		assertFalse(script, script.contains("<%="));
		// With importJS the no-index tag embeds exactly what the standalone script tag prints.
		assertTrue(written.contains(script));
	}
}
