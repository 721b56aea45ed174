/*
 * Drives WaveformFile end to end: the archive is unpacked into the output directory, every .dat
 * file found there is merged in name order into merged.wave, and that merged file is then clipped
 * into clip.wave.
 */
package com.selrevex.gt20.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.log4j.BasicConfigurator;

/**
 * 调用示例：解压 .std 文件，合并其中的波形文件，再裁剪合并后的文件
 * 参数：依赖文件目录 .std文件 输出目录 起始时间 终止时间
 */
public class Example {

	public static void main(String[] args) throws Exception {
		BasicConfigurator.configure();
		WaveformFile.setBinDir(args[0]);
		WaveformFile waveform = new WaveformFile();
		waveform.unRarFile(args[1], args[2]);

		String[] names = new File(args[2]).list((dir, name) -> name.endsWith(".dat"));
		// File.list returns names in no fixed order, and merge joins files in list order, so
		// sorting here makes name order the order of the merged data.
		Arrays.sort(names);
		ArrayList<String> files = new ArrayList<String>();
		for (String name : names) {
			files.add(new File(args[2], name).getPath());
		}
		String merged = new File(args[2], "merged.wave").getPath();
		waveform.merge(files, merged);
		System.out.println("encoder after merging: " + waveform.getEncoder(merged));
		int encoder = waveform.clipFile(merged, new File(args[2], "clip.wave").getPath(), Integer.parseInt(args[3]), Integer.parseInt(args[4]));
		System.out.println("clipFile returned: " + encoder);
	}
}
