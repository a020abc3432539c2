<%@ page contentType="text/html;charset=UTF-8" import="com.cybevex.upload.server.*" %>
<html>
<body>
<ul>
<% for (FileInformation information : UploadHelper.getFileInformations(request)) {
	UploadHelper.uploadCallback(information); %>
	<li><%= information.getOriginalFileName() %> (<%= information.getFileSize() %>)</li>
<% } %>
</ul>
</body>
</html>
