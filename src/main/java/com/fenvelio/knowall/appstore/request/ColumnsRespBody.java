/*
 * Response body holding the list of Columns the server returns.
 */
package com.fenvelio.knowall.appstore.request;

import com.fenvelio.knowall.appstore.bean.Columns;
import java.util.List;

public class ColumnsRespBody {
	private List<Columns> columns;

	public List<Columns> getColumns() {
		return columns;
	}

	public void setColumns(List<Columns> columns) {
		this.columns = columns;
	}
}
