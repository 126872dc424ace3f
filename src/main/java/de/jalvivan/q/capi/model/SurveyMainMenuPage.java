/*
 * Carries what a survey's main menu shows. This covers resource texts looked up once per instance,
 * the survey's identity and version, and counts of completed interviews and of audio, photo and
 * video files. It also covers the cancelled cases, the next case number and the interview mode.
 * Every value is filled through a setter, and nothing is computed here.
 */
package de.jalvivan.q.capi.model;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.Ressources;
import quabedex.base.enums.CAPI_INTERVIEW_MODE;
import quabedex.base.enums.UI_PAGE;
import quabedex.base.json.model.Base;

/**
 * Main menu page of a survey (<code>UI_PAGE.capisurveymainmenu</code>)
 * 
 */
public class SurveyMainMenuPage extends Base
{
    private static final long serialVersionUID = 2973266807509780252L;

    private final String txt_title = Ressources.resourceMap.getText("TXT_SURVEY_MAIN_MENU");

    private final String txt_cancelled = Ressources.resourceMap.getText("TXT_CANCELLED_INTERVIEWS");

    private final String txt_completed = Ressources.resourceMap.getText("TXT_COMPLETED_INTERVIEWS");

    private final String txt_start_interviews = Ressources.resourceMap.getText("TXT_START_INTERVIEWS");

    private final String txt_cancel = Ressources.resourceMap.getText("TXT_CANCEL");

    private final String txt_delete = Ressources.resourceMap.getText("TXT_DELETE");

    private final String txt_delete_case = Ressources.resourceMap.getText("TXT_DELETE_CASE");

    private final String txt_delete_info = Ressources.resourceMap.getText("MSG_DELETE_CASE_SHORT");

    private final String txt_enter_password = Ressources.resourceMap.getText("MSG_ENTER_PASSWORD");

    private final String txt_license_info = Ressources.resourceMap.getText("TXT_NO_LICENSE_INFO");

    private final String txt_mediafiles = Ressources.resourceMap.getText("TXT_MEDIAFILES_AVP");

    private final String txt_next_case = Ressources.resourceMap.getText("TXT_NEXT_CASE");

    private final String txt_no_data_for_upload = Ressources.resourceMap.getText("TXT_NO_DATA_FOR_UPLOAD");

    private final String txt_ok = Ressources.resourceMap.getText("TXT_OK");

    private final String txt_resume = Ressources.resourceMap.getText("TXT_RESUME");

    private final String txt_start_interview = Ressources.resourceMap.getText("TITLE_START_INTERVIEW");

    private final String txt_testmode = Ressources.resourceMap.getText("TXT_TESTMODE");

    private final String txt_testmode_info = Ressources.resourceMap.getText("TXT_TESTMODE_INFO");

    private final String txt_upload = Ressources.resourceMap.getText("TXT_UPLOAD");

    private final String txt_upload_data = Ressources.resourceMap.getText("TXT_UPLOAD_DATA");

    private final String txt_version = Ressources.resourceMap.getText("TXT_VERSION");

    private boolean offerTestmode;

    /**
     * Stays 0 until setNextCase is called; that setter takes the number as a long, while
     * addCancelled takes case numbers as strings.
     */
    private long nextCase;

    /**
     * Starts empty rather than null and is never reassigned, so the page always carries a list
     * even when no case was cancelled.
     */
    private List<String> cancelled = new LinkedList<String>();

    /**
     * May be null, because the no-argument constructor passes null; the other constructor stores
     * the caller's list reference as it is.
     */
    private List<String> log;

    /**
     * The media counts and numCompleted are plain ints that stay 0 until their setters run, and no
     * setter checks for negative values.
     */
    private int numAudio;

    private int numCompleted;

    private int numPhoto;

    private int numVideo;

    private String survey;

    private String title;

    private String msg;

    private boolean success;

    /**
     * Defaults to false, unlike success, which the constructor sets to true.
     */
    private boolean licensed;

    /**
     * A boxed Long, so it stays null when setVersion is never called or is given null.
     */
    private Long version;

    private CAPI_INTERVIEW_MODE capiMode;

    public SurveyMainMenuPage()
    {
        // Delegates with a null log, so the two constructors differ only in the log they keep.
        this(null);
    }

    public SurveyMainMenuPage(List<String> log)
    {
        super(UI_PAGE.capisurveymainmenu);
        // Set to true explicitly, so a fresh page reports success until setSuccess(false) is
        // called.
        success = true;
        this.log = log;
    }

    public final void setSurvey(final String survey)
    {
        this.survey = survey;
    }

    public final void setTitle(final String title)
    {
        this.title = title;
    }

    public final void setMsg(final String msg)
    {
        this.msg = msg;
    }

    public final void setSuccess(boolean success)
    {
        this.success = success;
    }

    public final void setNextCase(long lfd)
    {
        nextCase = lfd;
    }

    public final void addCancelled(String lfd)
    {
        // Appends in call order and keeps duplicates.
        cancelled.add(lfd);
    }

    public final void setNumAudio(int counted_audio)
    {
        numAudio = counted_audio;
    }

    public final void setNumCompleted(int numCompleted)
    {
        this.numCompleted = numCompleted;
    }

    public final void setNumPhoto(int counted_photos)
    {
        numPhoto = counted_photos;
    }

    public final void setNumVideo(int counted_video)
    {
        numVideo = counted_video;
    }

    public final void setLicensed(boolean licensed)
    {
        this.licensed = licensed;
    }

    public final void setCapiMode(CAPI_INTERVIEW_MODE capi_interview_mode)
    {
        // capiMode stays null until this is called.
        capiMode = capi_interview_mode;
    }

    public final void setOfferTestmode(boolean offerTestmode)
    {
        this.offerTestmode = offerTestmode;
    }

    public final void setVersion(Long version)
    {
        this.version = version;
    }
}
