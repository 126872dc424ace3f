/*
 * Holds a build type and a demo mode as public fields, set by the constructor without checks.
 */
package quabedex.base;

public final class ConfigProperties
{
	public static enum BUILD_TYPE
	{
		ANDROID, HTML_CAPI, HTML_LOCAL, HTML_SERVLET, JSON_LOCAL, JSON_SERVLET;
	}

	public static enum BUILD_DEMOMODE
	{
		FULL_VERSION, LICENSE;
	}

	public BUILD_TYPE buildType;
	public BUILD_DEMOMODE demoMode;

	/**
	 * Object constructor
	 */
	public ConfigProperties(BUILD_TYPE buildType, BUILD_DEMOMODE demoMode)
	{
		this.buildType = buildType;
		this.demoMode = demoMode;
	} // ConfigProperties
}
