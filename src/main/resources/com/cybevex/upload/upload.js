// 断点上传：把选中的文件分片提交给UploadServlet，传完后把uuid放进隐藏字段
var uploadUrl = '<%=pathInfo%>/upload';
var uploadChunkSize = 64 * 1024;

function doUploadIndex(index) {
	uploadFile(document.getElementById('file' + index), document.getElementById('fileHidden' + index));
}

// 标签在链接前依次写了文件框和隐藏字段
function doUploadNoIndex(link) {
	uploadFile(link.previousSibling.previousSibling, link.previousSibling);
}

function uploadFile(input, hidden) {
	var file = input.files[0];
	if (!file) {
		alert('请先选择要上传的文件');
		return;
	}
	// 同一个文件再次点击时沿用原来的uuid，从服务器已保存的位置继续
	var resume = input.upload && input.upload.file === file;
	if (!resume) {
		input.upload = {file: file, uuid: Math.random().toString(36).substring(2) + new Date().getTime().toString(36)};
	}
	var uuid = input.upload.uuid;
	if (hidden.value == uuid) {
		alert('文件已上传完毕');
		return;
	}
	hidden.value = '';

	function send(fields, chunk, probe) {
		var form = new FormData(), xhr = new XMLHttpRequest();
		for (var name in fields) {
			form.append(name, fields[name]);
		}
		if (chunk) {
			form.append('file', chunk);
		}
		xhr.onload = function () {
			// 应答为 标志,偏移,说明：从该偏移继续
			var answer = xhr.responseText.split(','), offset = parseInt(answer[1], 10);
			if (xhr.status != 200 || isNaN(offset) || (answer[0] != '0' && !probe)) {
				alert('上传中断，请再次点击断点上传：' + xhr.responseText);
			} else if (offset >= file.size) {
				hidden.value = uuid;
			} else {
				var next = file.slice(offset, offset + uploadChunkSize);
				send({uuid: uuid, startoffset: offset, endoffset: offset + next.size - 1, length: next.size, iszip: 0}, next);
			}
		};
		xhr.onerror = function () {
			alert('上传中断，请再次点击断点上传');
		};
		xhr.open('POST', uploadUrl);
		xhr.send(form);
	}

	if (resume) {
		// 偏移不一致的空片段，服务器以"1,已保存大小,重置标志位"应答
		send({uuid: uuid, startoffset: 0, endoffset: 0, length: 0, iszip: 0}, new Blob(), true);
	} else {
		send({uuid: uuid, uploadname: file.name, filesize: file.size});
	}
}
