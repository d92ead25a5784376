/*
 * Pairs a comma-separated select string for a query with the list of field names it contains, so
 * that each result row can be read back one field at a time.
 */
package kd.scm.pur.service.entity;

import java.util.List;

public class QueryPropertiesDTO {
	String selectProperties;
	/**
	 * Nothing here keeps this list in step with selectProperties; the caller that builds both must
	 * do so.
	 */
	List<String> fields;

	public QueryPropertiesDTO(String selectProperties, List<String> fields) {
		this.selectProperties = selectProperties;
		this.fields = fields;
	}

	public QueryPropertiesDTO() {
	}

	public String getSelectProperties() {
		return selectProperties;
	}

	public void setSelectProperties(String selectProperties) {
		this.selectProperties = selectProperties;
	}

	public List<String> getFields() {
		return fields;
	}

	public void setFields(List<String> fields) {
		this.fields = fields;
	}
}
