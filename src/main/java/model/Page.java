/*
 * Mutable bean with one setter per column, written by BookDatabase.addPage and read back by
 * queryPages; every field is a String, the number and the is-table flag included.
 */
package model;

/**
 * A page of the book: the fields the server sends, the key of the chapter it belongs to and its
 * plain text (from the unzipped index.txt), which search reads.
 */
public class Page {

	private String id;
	private String isTable;
	private String number;
	private String resourceUri;
	private String updatedAt;
	/**
	 * Also the value setIndexPath matches, so pages sharing one zip get the same text.
	 */
	private String zippedContent;
	/**
	 * Set only when read back; addPage takes the chapter key as a separate argument and ignores
	 * this field.
	 */
	private String chapterKey;
	/**
	 * Null until setIndexPath stores the unzipped text; searchPages skips such rows.
	 */
	private String content;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getIsTable() {
		return isTable;
	}

	public void setIsTable(String isTable) {
		this.isTable = isTable;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getResourceUri() {
		return resourceUri;
	}

	public void setResourceUri(String resourceUri) {
		this.resourceUri = resourceUri;
	}

	public String getUpdatedAt() {
		return updatedAt;
	}

	public void setUpdatedAt(String updatedAt) {
		this.updatedAt = updatedAt;
	}

	public String getZippedContent() {
		return zippedContent;
	}

	public void setZippedContent(String zippedContent) {
		this.zippedContent = zippedContent;
	}

	public String getChapterKey() {
		return chapterKey;
	}

	public void setChapterKey(String chapterKey) {
		this.chapterKey = chapterKey;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
