package quabedex.base.enums;

/**
 * Aktionswoerter der Aktionsbloecke eines Skripts (klein geschrieben).
 * Woerter, die in Java reserviert sind, tragen ein angehaengtes '_' (for, foreach, if, while).
 * {@link #unknown} steht fuer ein Wort, das keine Aktion ist.
 */
public enum SCRIPT_ACTION
{
	add, aesdecrypt, aesencrypt, aesrandomkey, appendtext, case2json, changepbar, clear, clearscreen,
	dec, decquota, dialerplaybackoff, dialerplaybackon, dialerrecordoff, dialerrecordon, exit, file2text,
	findmaxvalindex, findminvalindex, for_, foreach_, fromdb, getcountvalue, if_, inc, incquota,
	insertlabels, instantcapiupload, lalign, load, loadarray, loadarrayex, performhttprequest, postjson,
	preparecapiupload, print, printtext, ralign, readdatafile, readjsondatafile, readrawjsondatafile,
	readtextressource, remove, removeduplicates, replaceall, resetcapiupload, resetinfomailonupload,
	resetoncmpl, rotateleft, rsaencrypt, runapp, script, sendinfomailonupload, sendmail, set,
	setcurrentscreen, setdecimalseparator, setgroupingseparator, setnext, setnextscreen, setpassword,
	settext, shuffle, strcutleft, strcutright, syncsort, todb, while_, writejsontosurvey, writelogfile,

	// nur fuer Woerter ohne Aktion:
	unknown;
}
