package quabedex.base;

import quabedex.base.enums.MIXEDMODE;

public final class BuildConfig
{
    // build configuration (single point for changes)

    private final static ConfigProperties config = new ConfigProperties(

    // BUILD_TYPE - HTML_LOCAL = serialized classes, without json
            ConfigProperties.BUILD_TYPE.HTML_LOCAL,

            // 'license file'-mode
            ConfigProperties.BUILD_DEMOMODE.LICENSE

    );

    public final static boolean isAndroid()
    {
        return config.buildType == ConfigProperties.BUILD_TYPE.ANDROID;
    }

    public final static boolean isCapiBuild()
    {
        return config.buildType == ConfigProperties.BUILD_TYPE.HTML_CAPI || config.buildType == ConfigProperties.BUILD_TYPE.ANDROID;
    }

    public final static boolean isClientBuild()
    {
        return config.buildType == ConfigProperties.BUILD_TYPE.HTML_LOCAL
                || config.buildType == ConfigProperties.BUILD_TYPE.JSON_LOCAL
                || config.buildType == ConfigProperties.BUILD_TYPE.HTML_CAPI
                || config.buildType == ConfigProperties.BUILD_TYPE.ANDROID;
    }

    public final static boolean isJsonBuild()
    {
        return config.buildType == ConfigProperties.BUILD_TYPE.JSON_LOCAL
                || config.buildType == ConfigProperties.BUILD_TYPE.JSON_SERVLET;
    }

    public final static boolean isHtmlBuild()
    {
        return config.buildType == ConfigProperties.BUILD_TYPE.HTML_LOCAL
                || config.buildType == ConfigProperties.BUILD_TYPE.HTML_SERVLET
                || config.buildType == ConfigProperties.BUILD_TYPE.ANDROID
                || config.buildType == ConfigProperties.BUILD_TYPE.HTML_CAPI;
    }

    public final static boolean isServletBuild()
    {
        return config.buildType == ConfigProperties.BUILD_TYPE.HTML_SERVLET
                || config.buildType == ConfigProperties.BUILD_TYPE.JSON_SERVLET;
    }

    public final static MIXEDMODE getMixedMode()
    {
        return isCapiBuild() ? MIXEDMODE.CAPI : MIXEDMODE.CAWI;
    }

    public final static boolean isPreviewMode()
    {
        return false;
    }

    public final static boolean isLicenseMode()
    {
        return config.demoMode == ConfigProperties.BUILD_DEMOMODE.LICENSE;
    }

    // debug stuff for testers

    public final static boolean isDebugMode()
    {
        return false;
    }

    public final static boolean isTestMode()
    {
        return false;
    }

}
