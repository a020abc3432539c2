<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="/cybevex-upload" prefix="upload" %>
<html>
<body>
<form action="result.jsp" method="post">
	<script type="text/javascript"><upload:importJavaScript/></script>
	<p><upload:singleRowUpload index="0"/></p>
	<p><upload:singleRowUpload index="1"/></p>
	<input type="submit" value="提交">
</form>
</body>
</html>
