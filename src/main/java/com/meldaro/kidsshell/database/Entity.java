package com.meldaro.kidsshell.database;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

public class Entity implements Serializable {

	/**
	 * Assigned by the database on insert. A new object holds 0 until it is created.
	 */
	@DatabaseField(columnName = "id", generatedId = true)
	public int id;

}
