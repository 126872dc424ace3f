/*
 * Fixed set of action names as plain constants, without fields or methods.
 */
package de.jalvivan.q.webcati.enums;

public enum WEBCATI_ACTION
	{
	changequota,
	connectprojects,
	deletecasesbyrespid,
	discardaddresslabels,
	getcurrentinterviews,
	getquota,
	getscreen,
	getscreenlist,
	getfinishcodes,
	getsurveylist,
	postedit,
	;
	}
