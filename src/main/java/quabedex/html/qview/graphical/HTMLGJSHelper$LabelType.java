package quabedex.html.qview.graphical;

public enum HTMLGJSHelper$LabelType {
	NORMAL,
	SINGLE
}
