/*
 * Parses dash-separated date-time file names into a day string and a minute-of-day scale, and
 * orders files by comparing their names as strings.
 */
package com.fennovel.app.entitys;

/**
 * 行车记录仪SD卡回放文件，文件名如 2024-05-20-09-30-00.mp4（年-月-日-时-分-秒）
 */
public class PlaybackFileModel implements Comparable<PlaybackFileModel> {
	private String fileName;

	public PlaybackFileModel(String fileName) {
		this.fileName = fileName;
	}

	public String getFileName() {
		return fileName;
	}

	/**
	 * 文件所在的日期，如 2024-05-20
	 */
	public String getFileData() {
		String[] temp = fileName.split("-");
		return temp[0] + "-" + temp[1] + "-" + temp[2];
	}

	/**
	 * 当天的第几分钟（时间轴刻度）
	 */
	public int getScaleNo() {
		// For 2024-05-20-09-30-00.mp4 this gives 9 * 60 + 30 = 570; a name with fewer than five
		// dash-separated fields throws.
		String[] temp = fileName.split("-");
		return Integer.parseInt(temp[3]) * 60 + Integer.parseInt(temp[4]);
	}

	@Override
	public int compareTo(PlaybackFileModel another) {
		// Because every field is zero-padded to a fixed width, string order matches time order.
		return fileName.compareTo(another.fileName);
	}
}
