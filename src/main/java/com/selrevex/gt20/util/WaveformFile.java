/*
 * Wraps a native waveform library for merging files, clipping them and reading their encoder
 * value, and runs an external unrar executable with a time limit. setBinDir must be called first:
 * it loads the native libraries, calls init and records the directory where unrar is looked up.
 * Each instance takes an id from a shared counter and passes it to every native call. All paths
 * are normalized to forward slashes before use.
 */
package com.selrevex.gt20.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

public class WaveformFile {

	private static Logger logger = Logger.getLogger(WaveformFile.class);
	/**
	 * Ids cycle modulo this value: the first instance gets (0+1)%16 = 1, the sixteenth gets 0 and
	 * the seventeenth gets 1 again.
	 */
	private static final int MAX_QUEUE = 16;
	private static final String UNRARNAME = "unrar";

	private native static int merge(String[] fileNameList, String dstFilePath, int id);

	private native static void init(String binPath);

	private native static int getEncoder(String fileName, int id);

	private native static int clip(String fileName, String dstFileName, int begin, int end, int id);
	
	private static int incId = 0;
	private static String binDir = "";
	
	private int id = 0;

	/**
	 * Waits on a separate thread for at most timeout milliseconds. It returns the exit code, or
	 * throws TimeoutException if exit is still null. The process is destroyed in every case.
	 */
	private static int executeCommand(String[] command, long timeout) throws IOException, InterruptedException, TimeoutException {
		Process process = Runtime.getRuntime().exec(command);
		Worker worker = new Worker(process);
		worker.start();
		try {
			worker.join(timeout);
			if (worker.exit != null)
				return worker.exit;
			else
				throw new TimeoutException();
		} catch (InterruptedException ex) {
			worker.interrupt();
			// Restores the caller's interrupt flag before rethrowing.
			Thread.currentThread().interrupt();
			throw ex;
		} finally {
			process.destroy();
		}  
	}
	
	private static class Worker extends Thread {
		private final Process process;
		private Integer exit;

		private Worker(Process process) {
			this.process = process;
		}

		public void run() {
			try {
				exit = process.waitFor();
			} catch (InterruptedException ignore) {
				return;
			}
		}
	}
	
	private static String formatPath(String path){
		// The regex matches a single backslash, so C:\data\a.wav becomes C:/data/a.wav.
		return path.replaceAll("\\\\", "/");
	}

	/**
	 * 分配实例id
	 */
	public WaveformFile() {
		//当有多个线程的时候，独立获取实例id
		synchronized (WaveformFile.class) {
			WaveformFile.incId = (WaveformFile.incId + 1) % MAX_QUEUE ;
			id = WaveformFile.incId;
		}
	}
	
	/**
	 * 设置依赖文件目录
	 * @param binPath
	 */
	public static void setBinDir(String binPath) {
		binPath = formatPath(binPath);
		// Qt5Core is loaded before gt_20_util, and both are loaded before init runs any native
		// code.
		String path = binPath + "/Qt5Core.dll";
		System.load(path);
		path = binPath + "/gt_20_util.dll";
		System.load(path);
		init(binPath);
		binDir = binPath;
	}

	/**
	 * 合并波形文件
	 * 
	 * @param srcFilePathList
	 *            临时文件路径
	 * @param dstFilePath
	 *            目的文件路径
	 * @return
	 * 		合并成功时返回编码器值，失败时返回负数
	 */
	public int merge(ArrayList<String> srcFilePathList, String dstFilePath) {

		String[] fileNameList = new String[srcFilePathList.size()];

		// 路径标准化
		dstFilePath = formatPath(dstFilePath);
		for (int i = 0; i < srcFilePathList.size(); i++) {
			fileNameList[i] = formatPath(srcFilePathList.get(i));
		}
		// 检查输入参数的合法性以及个数是否不少于2个
		File file;
		// Every path must exist and must not contain ".std". The first failure returns -1.
		for (int i = 0; i < fileNameList.length; i++) {
			file = new File(fileNameList[i]);
			if (!file.exists()) {
				logger.error("The file \"" + fileNameList[i] + "\" does not exist! Please check up!");
				return -1;
			}
			if (fileNameList[i].contains(".std")) {
				logger.error("Please extract the file first!");
				return -1;
			}
		}
		// The count check runs after the per-file checks, so an empty or one-item list returns -1
		// here.
		if (fileNameList.length < 2) {
			logger.error("Number of original documents less than 2!");
			return -1;
		}
		try {
			logger.info("Begin merge files...");
			// A positive result means success. Any exception from the native call becomes -100.
			int encoder = merge(fileNameList, dstFilePath, id); // 调用库函数
			if (encoder > 0) { // 合并文件成功
				logger.info("Finish merge files! The finish encoder is " + encoder + ".");
			} else {
				logger.error("Merge failed! Check up the parameter!");
			}
			return encoder;
		} catch (Exception e) {
			logger.error(e.getMessage());
			return -100;
		}
	}

	/**
	 * 获取波形文件的编码器信息
	 * 
	 * @param fileName
	 *            波形文件路径名
	 * @return 编码器值，如果文件不存在，返回负数
	 */
	public int getEncoder(String fileName) {
		fileName = formatPath(fileName);
		
		int encoder = getEncoder(fileName, id);
		
		if(encoder < 0){
			logger.error("The file does not exist, please check up!");
		}
		return encoder;
	}

	public boolean unRarFile(String fileName, String dstDirPath) throws InterruptedException, TimeoutException, IOException{
		fileName = formatPath(fileName);
		dstDirPath = formatPath(dstDirPath);
		String cmdPath = binDir + "/" + UNRARNAME;
		// 以参数数组传递，路径中含空格时不会被拆分
		String[] command = {cmdPath, "-inul", "x", "-y", fileName, dstDirPath};

		// Allows 10000 ms and counts only exit code 0 as success.
		return executeCommand(command, 10000) == 0;
	}


	/**
	 * 裁剪文件
	 * @param fileName
	 *            原始文件路径
	 * @param dstFileName
	 *            目的文件路径
	 * @param begin
	 *            起始时间
	 * @param end
	 *            终止时间
	 */
	public int clipFile(String fileName, String dstFileName, int begin, int end) {
		fileName = formatPath(fileName);
		dstFileName = formatPath(dstFileName);
		
		File stdFile = new File(fileName);
		// Returns -1 when the source file is missing. Otherwise it returns the native clip result
		// unchanged.
		if(!stdFile.exists()){
			return -1;
		}
		
		return clip(fileName, dstFileName, begin, end, id);
	}
}
