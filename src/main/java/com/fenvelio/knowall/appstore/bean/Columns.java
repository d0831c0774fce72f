/*
 * Describes one store column or category by id, name, show type, type and icon. Child entries of
 * the same class let columns nest inside one another.
 */
package com.fenvelio.knowall.appstore.bean;

import java.util.List;

public class Columns {
	private String id;
	private String name;
	private String showtype;
	private String type;
	private String icon;
	/**
	 * Nested entries use this same class, and nothing here limits how deep the nesting goes.
	 */
	private List<Columns> children;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getShowtype() {
		return showtype;
	}

	public void setShowtype(String showtype) {
		this.showtype = showtype;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public List<Columns> getChildren() {
		return children;
	}

	public void setChildren(List<Columns> children) {
		this.children = children;
	}
}
