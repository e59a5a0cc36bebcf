package com.lanmelix.imaxintervaltrainer;

/**
 * One row of the file lists: title (file name), subtitle (size or item count), date, absolute path
 * and the name of the drawable that shows its kind. Entries sort by title, ignoring case.
 */
public class FileEntry implements Comparable<FileEntry> {

	private String title;
	private String subtitle;
	private String date;
	private String path;
	private String image;

	public FileEntry(String title, String subtitle, String date, String path, String image) {
		this.title = title;
		this.subtitle = subtitle;
		this.date = date;
		this.path = path;
		this.image = image;
	}

	public String getTitle() {
		return title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public String getDate() {
		return date;
	}

	public String getPath() {
		return path;
	}

	public String getImage() {
		return image;
	}

	public String getIconName() {
		return image;
	}

	@Override
	public int compareTo(FileEntry other) {
		return title.toLowerCase().compareTo(other.getTitle().toLowerCase());
	}
}
