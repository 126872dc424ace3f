/*
 * Closed list of nineteen compute action names plus a constant named unknown.
 */
package quabedex.base.enums;

public enum COMPUTE_ACTION
{
	checkpassword,
	count,
	fits,
	hasduplicatevalues,
	hasmediaupload,
	max,
	num,
	numcoords,
	pow,
	regexp,
	round,
	size,
	strcmp,
	strlen,
	target,
	timessent,
	tomillis,
	xcoord,
	ycoord,
	unknown
}
