package com.lanmelix.tracking;

/**
 * A position that carries a title and notes, settable only within the package.
 */
public final class AnnotatedPosition extends Position {

	private String title;

	private String notes;

	void setNotes(String notes) {
		this.notes = notes;
	}

	void setTitle(String title) {
		this.title = title;
	}

}
