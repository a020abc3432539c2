/*
 * Servlet endpoint for resumable chunked uploads. The client first posts without endoffset to
 * register a uuid, an original name and a total size. Each later post carries one chunk with start
 * and end offsets and a length; the chunk is checked, gunzipped if flagged, and appended to
 * <tempDir>/<uuid>.tmp. When that file reaches the declared size it is renamed to .dat and
 * afterUpload runs. Each reply is one text line "status,offset,message". Configuration and the
 * uuid map are static and shared by all instances and threads. GET serves an installer from the
 * classpath.
 */
package com.cybevex.upload.server;

import com.cybevex.upload.core.Constant;
import com.cybevex.upload.core.smartupload.Files;
import com.cybevex.upload.core.smartupload.Request;
import com.cybevex.upload.core.smartupload.SmartUpload;
import com.cybevex.upload.core.smartupload.SmartUploadException;
import com.cybevex.upload.core.utils.FileLoader;
import com.cybevex.upload.core.utils.StringUtils;
import com.cybevex.upload.event.EmptyUploadEvent;
import com.cybevex.upload.event.UploadEvent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UploadServlet extends HttpServlet {

	private static final Log log = LogFactory.getLog(UploadServlet.class);
	
	/**
	 * Every .tmp and .dat path is built under this directory. It defaults to java.io.tmpdir when
	 * the init parameter is missing.
	 */
	private static String tempDir;
	
	private static String destDir;
	
	/**
	 * init overwrites this, possibly with null. getSmartUploadParameter applies it only when it is
	 * non-empty.
	 */
	private static String fileNameEncoding = "";
	
	/**
	 * init replaces a null value with EmptyUploadEvent, so doPost can call it without checks.
	 */
	private static UploadEvent uploadEvent;
	
	/**
	 * Maps a uuid to its upload record across requests. Each single get, put or remove is
	 * synchronized, but a sequence of calls is not locked as a whole.
	 */
	private static Map<String,FileInformation> map = Collections.synchronizedMap(new HashMap<String, FileInformation>());
	
	public static UploadEvent getUploadEvent() {
		return uploadEvent;
	}

	public static void setUploadEvent(UploadEvent uploadEvent) {
		UploadServlet.uploadEvent = uploadEvent;
	}

	public static FileInformation getInformation(String uuid) {
		return map.get(uuid);
	}
	
	public static void setInformation(String uuid, FileInformation information) {
		map.put(uuid, information);
	}
	
	public static void removeInformation(String uuid) {
		map.remove(uuid);
	}
	
	public static String getTempDir() {
		return tempDir;
	}

	public static void setTempDir(String tempDir) {
		UploadServlet.tempDir = tempDir;
	}
	
	public static String getDestDir() {
		return destDir;
	}

	public static void setDestDir(String destDir) {
		UploadServlet.destDir = destDir;
	}

	@Override
	public void init() throws ServletException {
		tempDir = this.getInitParameter(Constant.TEMP_DIR);
		destDir =  this.getInitParameter(Constant.DEST_DIR);
		fileNameEncoding = this.getInitParameter(Constant.FILE_NAME_ENCODING);
		String eventClass = this.getInitParameter(Constant.EVENT_CLASS);
		if(tempDir == null || tempDir.equals("")) {
			// The trailing separator does no harm, because paths are built with new File(dir,
			// name).
			tempDir = System.getProperty("java.io.tmpdir") + File.separator;
		}
		try {
			// The boolean result of mkdirs is ignored; only a SecurityException is logged.
			if(!(new File(tempDir).isDirectory())) {
				new File(tempDir).mkdirs();
			}
		} catch(SecurityException e) {
			log.error("create temp directory error!");
			e.printStackTrace();
		}
		try {
			// The class needs a public no-argument constructor. If loading or instantiation fails,
			// the error is printed and the empty handler below is used.
			if(!StringUtils.isEmpty(eventClass)){
				Class<?> clazz = Class.forName(eventClass);
				uploadEvent = (UploadEvent)clazz.newInstance();
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		if(uploadEvent == null) {
			uploadEvent = new EmptyUploadEvent();
		}
	}
	
	/**
	 * Handles one request, either a first-connect registration or one chunk. Any exception is
	 * printed and swallowed, so the client then receives no reply line.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response)  {

		boolean isLengthError = false;
		log.debug("SmartUpload method ......");
		long startTimeMillis = System.currentTimeMillis();
		// Fires for every request, including first connects.
		uploadEvent.beforeUpload();
		try {
	    SmartUploadParameter parameter = this.getSmartUploadParameter(request,
	    		response);
	    String returnFlag = "";
	    // No endoffset means this is a registration; a chunk request always sends it.
	    if(parameter.getEndOffset() == null) { //处理第一次连接，初始化信息
	    	uploadEvent.onFirstConnect(parameter.getUuid());
	    	returnFlag = this.processFirstConnect(parameter);
	    	this.close(response, returnFlag);
	    	return;
	    }
	    Files files = parameter.getFiles();
	    // Only the first file part of the multipart body is taken as the chunk.
	    com.cybevex.upload.core.smartupload.File file = files.getFile(0);
	    int uploadSize = file.getSize();
	    log.debug("upload file size is " + uploadSize);
	    // Length of the temp file before this chunk is appended. processUploadFile returns it as
	    // the resume point when the offsets don't line up.
	    long saveFileSize = this.getSavedFileSize(parameter.getUuid());
	    byte[] fileBytes = file.getByteArray();
	    log.debug("fileBytes = " + fileBytes.length);
	    // The check uses the bytes as received, so for zipped chunks the compressed size is
	    // compared. Example: a declared length of 4096 with 4000 bytes received gives
	    // "1,<startoffset>,...", asking the client to resend the same chunk.
	    if(fileBytes.length != parameter.getLength().intValue()) {//数据收到长度与客户端声明不符
	    	returnFlag = "1," + parameter.getStartOffset() + ",数据长度不一致";
	    	isLengthError = true;
	    	log.warn(returnFlag);
	    } else {
	    	 returnFlag = this.processUploadFile(parameter, saveFileSize,
	            fileBytes);
	    }
	    if(!isLengthError) {
		    // Runs even after an offset reset, because earlier chunks may already have completed
		    // the file.
		    FileInformation information = getInformation(parameter.getUuid());
		    if(information != null) {
		    	boolean isFileEnd = isFileEnd(information);
		    	if(isFileEnd) {//文件已经传完了，则将临时文件改名为.dat文件
		        // The record's tempFileName is switched to the .dat path so later lookups and
		        // DefaultUploadEvent find the finished file.
		        String newFileName = new File(tempDir,
		        		parameter.getUuid() + Constant.FILE_SUFFIX).getPath();
		        renameFile(getTempFileName(parameter.getUuid()), newFileName);
		        log.debug("move to new file name =" + newFileName + " ok!");           
		        // Example: an endoffset of 9999 gives "0,10000,...", the byte count now stored.
		        returnFlag = "0," +
		        		(parameter.getEndOffset().longValue() + 1) +
		        		",接收成功";
		        information.setTempFileName(newFileName);
		        information.setCompleted(true);
		        //通知上传成功
		        uploadEvent.afterUpload(parameter.getUuid());
	       }
		    } else {
		    	// No record (never registered, or removed) tells the client to restart from offset
		    	// 0.
		    	returnFlag = "1,0,请重新上传";
		    }
	    }
	    long endTimeMillis = System.currentTimeMillis();
	    log.debug("cost time is: " + (endTimeMillis - startTimeMillis));
	    // Called for every chunk request that gets this far, after the reply is chosen but before
	    // it is written.
	    uploadEvent.onConnect(parameter.getUuid());
	    log.info(returnFlag);
	    this.close(response, returnFlag);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//判断是否传输完毕，目前实现都是根据文件大小与服务器存储文件大小相比较
	private boolean isFileEnd(FileInformation fileInformation) {
		// Uses <=, so a file longer than declared also counts as finished. A missing file has
		// length 0 and counts as finished only when the declared size is 0.
		String name = fileInformation.getTempFileName(); 
		long size = fileInformation.getFileSize();     
		log.debug("temp file name = " + name);
		File saveFile = new File(name); 
		long savedFileSize = saveFile.length();
		log.debug("file size is " + size +
				"saved size is " + savedFileSize);
		return size <= savedFileSize;
	}
	
	private String processUploadFile(SmartUploadParameter parameter,
			long saveFileSize, byte[] fileBytes) throws IOException{
		String returnFlag;
		// Zipped chunks skip the offset check and are always appended once unzipped.
		if(parameter.isZip()) { //文件已压缩，需要对文件进行解压
	      ByteArrayOutputStream baos = new ByteArrayOutputStream();
	      ByteArrayInputStream bais = new ByteArrayInputStream(fileBytes);
	      unGzipStream(bais, baos);
	      int length = baos.size();
	      log.debug("..........unzip file size3 = " + length);
	      log.debug("..........length = " + parameter.getLength() + "|");
	      fileBytes = baos.toByteArray();
	      baos.close();
	      bais.close();
	      appendFile(getTempFileName(parameter.getUuid()),
	    		  new ByteArrayInputStream(fileBytes));
	      returnFlag = "0," + (parameter.getEndOffset().longValue() + 1) +
	    		  ",片段接收成功";
	    } else {
	    	  //正常情况下，服务器接收到文件大小应该为开始偏移位置+收到参数值
	        //客户端认为已传给Server的大小应该为服务器接收的结束偏移位置+1
	      if(parameter.getStartOffset().longValue() +
	    		  parameter.getLength().intValue() - 1 ==
	         parameter.getEndOffset().longValue()) {
	        // Reached only when end = start + length - 1; for example start 0, length 4096, end
	        // 4095 replies with 4096 as the next start. startoffset is never compared with the
	        // file length, so the bytes always go to the file's current end.
	        appendFile(getTempFileName(parameter.getUuid()),
	        		new ByteArrayInputStream(fileBytes));
	        returnFlag = "0," +
	        		(parameter.getEndOffset().longValue() + 1) + 
	        		",片段接收成功";
	      } else {
	        // No bytes are written, and the current saved length is returned as the offset to
	        // resume from.
	        returnFlag = "1," + saveFileSize + ",重置标志位";
	      }
	    } 
		return returnFlag;
	}
	
	private void close(HttpServletResponse response, String returnFlag) throws IOException { 		    
		// The body is the single UTF-8 status line. The writer is closed, so nothing more can be
		// written afterwards.
		response.setContentType("text/html;charset=" + Constant.CHARSET_NAME);
		response.setCharacterEncoding(Constant.CHARSET_NAME);
		PrintWriter out = response.getWriter();
		log.debug(returnFlag);
		out.println(returnFlag);                                                                                  
		out.close();
	}
	
	private String processFirstConnect(SmartUploadParameter parameter) {
		// A reused uuid is only logged. The new record replaces the old one, but an existing .tmp
		// file keeps its bytes, and new chunks are appended after them.
		String returnFlag = "0,0,第一次返回标志位";     
		String uuid = parameter.getUuid();
		Object information = getInformation(uuid);
		if(information != null) {
			log.error("this uuid has be used!");
		}
		FileInformation fileInformation = new FileInformation();
		fileInformation.setUuid(uuid);
		fileInformation.setOriginalFileName(parameter.getUploadFileName());
		fileInformation.setTempFileName(getTempFileName(parameter.getUuid()));
		fileInformation.setFileSize(parameter.getFileSize());
		setInformation(uuid, fileInformation);
		return returnFlag;
	}
	
	public static String getTempFileName(String uuid) {
		// In doPost the uuid has passed isPlainName, so it contains no path separator.
		return new File(tempDir, uuid + Constant.TEMP_FILE_SUFFIX).getPath();
	}
	
	/**
     * 将输入流追加到srcFile文件后面
     */
    private void appendFile(String srcFile, InputStream in) throws IOException {
    	// Opened in append mode, so each chunk extends the temp file, or creates it on the first
    	// chunk. The finally block closes both streams even if the copy fails.
    	FileOutputStream out = new FileOutputStream(new File(srcFile),true);		
      try {
        IOUtils.copy(in, out);
        out.flush();
      } finally {
        out.close();
  	    in.close();
      }
    }
    
    public static boolean renameFile(String srcFileName, String destFileName) {
        File file = new File(srcFileName);
        // Returns false when the rename fails; doPost ignores the result.
        return file.renameTo(new File(destFileName));
    }
    
    /*开始上传时，客户端会重新发一次请求，此时，需要取得当前已经存储了多少数据
	 * 
	 * @return long
	 */
	private static long getSavedFileSize(String uuid) 
	{
		// Returns 0 when the uuid has no record or its temp file does not exist yet.
		FileInformation fileInformation = getInformation(uuid);
		if(fileInformation != null) {
			String name = fileInformation.getTempFileName();    
			File saveFile = new File(name);
			if (saveFile.exists()) 
			{
				long len = saveFile.length();
				log.debug("this file has be saved size is " + len);
				return len;
			} 
		}
		return 0;
	}
	
	private static ByteArrayOutputStream unGzipStream(ByteArrayInputStream in,ByteArrayOutputStream out)
    		throws IOException
    {
        // Decompresses the whole chunk into memory in 1 KB reads. Closing a ByteArrayOutputStream
        // has no effect, so the caller can still call toByteArray afterwards.
        try {                      
            GZIPInputStream gzipIn = new GZIPInputStream(in);                               
            byte[] buffer = new byte[1024];
            int length = -1;                                

            while((length = gzipIn.read(buffer, 0, buffer.length))!= -1)
            {
            out.write(buffer, 0, length);
            }             
            gzipIn.close();                       
            out.close();
            in.close();             
        } catch (IOException e)
          {
            // Bad gzip data is printed and rethrown, and doPost then sends no reply.
            System.out.println(e);
            throw e;
          }      
        return out;
    }
	
    
    private SmartUploadParameter getSmartUploadParameter(HttpServletRequest request,HttpServletResponse response) 
    		throws ServletException, IOException, SmartUploadException {
    	// SmartUpload parses the multipart body. Form fields must be read from its Request after
    	// upload(), not from the servlet request.
    	SmartUpload smartUpload = new SmartUpload();
    	if(null != fileNameEncoding && !"".equals(fileNameEncoding)){
    		smartUpload.setFileNameEncoding(fileNameEncoding);
    	}
    	smartUpload.initialize(this.getServletConfig(), request, response);
    	smartUpload.upload();
    	Request suRequest = smartUpload.getRequest();
    	String uuid = suRequest.getParameter("uuid");
		// The uuid becomes a file name under tempDir, so names containing a separator or NUL are
		// rejected. A null uuid passes this check.
		if(uuid != null && !isPlainName(uuid)) {
			throw new ServletException("invalid uuid: " + uuid);
		}
		String uploadFileName = suRequest.getParameter("uploadname");
		String fileSize = suRequest.getParameter("filesize");
		log.debug("uuid:" + uuid + ";uploadFileName:" + uploadFileName);
		
		String startOffset = suRequest.getParameter("startoffset");
		String endOffset = suRequest.getParameter("endoffset");
		String length = suRequest.getParameter("length");
		String isZip = suRequest.getParameter("iszip");
		log.debug("startoffset:" + startOffset + ";endOffset:" + endOffset +
				";length:" + length);
		SmartUploadParameter parameter = new SmartUploadParameter();
		parameter.setUuid(uuid);
		parameter.setUploadFileName(uploadFileName);
		if(fileSize != null) {
			parameter.setFileSize(Long.valueOf(fileSize.trim()));
		}
		parameter.setFiles(smartUpload.getFiles());
		// Once startoffset is present, endoffset, length and iszip must also be present and
		// numeric where parsed; otherwise the exception escapes to doPost. Only iszip "1" means
		// gzip.
		if(startOffset != null) {
			parameter.setZip(isZip.equals("1"));
			parameter.setStartOffset(Long.valueOf(startOffset));
			parameter.setEndOffset(Long.valueOf(endOffset));
			parameter.setLength(Integer.valueOf(length));
		}
		return parameter;
    }
	
	
    private static boolean isPlainName(String name) {
    	// '/' and '\\' are tested explicitly, as well as the platform separator, so names are
    	// judged the same on every OS.
    	return name.indexOf('/') < 0 && name.indexOf('\\') < 0
    			&& name.indexOf(File.separatorChar) < 0 && name.indexOf('\0') < 0;
    }
	
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) {
		log.warn("This is do get method!");
		try {
			byte[] byteArray = FileLoader.loadFileAsStream(Constant.SMART_UPLOAD_FILE_NAME);
			int length = 0;
			response.setHeader("Content-disposition", "attachment;filename=SmartUploader_setup.exe");
			ServletOutputStream out = response.getOutputStream();
			byte[] b	=	new	byte[1024];
			InputStream in = new ByteArrayInputStream(byteArray);
			while(in != null && (length = in.read(b)) != -1){
				out.write(b,0,length);
			}
			in.close();	
			out.flush();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
