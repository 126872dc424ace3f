/*
 * Request frame for fetching quotas, carrying paging values, a query and a state filter, and sort
 * orders. Every field starts as null.
 */
package de.jalvivan.q.webcati;

import quabedex.base.Sorting;
import quabedex.base.json.model.http.RequestFrame;

/**
 * Request frame for fetching quotas.
 * 
 */
public class GetQuotaRequestFrame extends RequestFrame {

	private static final long serialVersionUID = 6787454999655441434L;

	private Integer limit;				// supporting paging
	private Integer page;				// supporting paging
	/**
	 * start has no getter in this class, unlike limit and page.
	 */
	private Integer start;
	private String query;				// simple filter
	private String state;				// simple filter
	/**
	 * Holds the sort orders; it stays null when the request names none.
	 */
	private Sorting[] sort;

	public GetQuotaRequestFrame() {
	}

	public final Integer getLimit() {
		return limit;
	}
	
	public final Integer getPage() {
		return page;
	}
	
	public final String getQuery() {
		return query;
	}
	
	public final String getState() {
		return state;
	}
	
	public final Sorting[] getSort() {
		return sort;
	}

}
