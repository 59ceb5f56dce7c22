/*
 * Abstract unchecked exception that writes its own stack trace and cause chain to a timestamped
 * file in the log directory as soon as it is constructed.
 */
package com.renletro.crash;

import com.renletro.emv.config.StorageUtil;
import com.renletro.log2.Logger2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

// 创建时将异常堆栈写入崩溃日志文件
public abstract class CrashReport extends RuntimeException {

	public DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
	public File logDir = StorageUtil.getLogDir();

	public CrashReport(String msg) {
		super(msg);
		// Runs before any subclass constructor body, so subclass fields are not yet set when the
		// log is written.
		this.writeCrashLog(this);
	}

	//写入崩溃日志
	public final String writeCrashLog(RuntimeException exception) {
		Throwable throwable = exception;
		//崩溃日志
		StringBuffer sb = new StringBuffer();
		//调用堆栈信息
		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		// Each link of the cause chain is printed in turn into one buffer.
		do {
			throwable.printStackTrace(printWriter);
			throwable = throwable.getCause();
		} while (throwable != null);
		printWriter.close();
		sb.append(writer.toString());
		try {
			long timestamp = System.currentTimeMillis();
			Date time = new Date();
			//需要保存的文件名
			String fileName = "bw-exception-" + dateFormat.format(time) + "-" + timestamp + ".log";
			File tempFile = new File(logDir.getAbsoluteFile() + File.separator + fileName);
			if (!tempFile.exists()) {
				tempFile.createNewFile();
			}
			if (logDir != null) {
				FileOutputStream fos = new FileOutputStream(tempFile);
				fos.write(sb.toString().getBytes());
				fos.close();
			}
			return fileName;
		} catch (Exception ex) {
			Logger2.logException(this.getClass(), ex);
			return null;
		}
	}
}
