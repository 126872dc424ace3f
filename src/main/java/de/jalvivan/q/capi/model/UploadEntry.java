/*
 * Identifies a case prepared for upload by survey and case number, and records when the entry was
 * created.
 */
package de.jalvivan.q.capi.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A case of a survey, identified by survey and lfd, that is prepared for upload
 * 
 */
public class UploadEntry implements Serializable
{
    private static final long serialVersionUID = -7031056037809295147L;

    private String survey;

    private String lfd;

    private Long tsPrepared;

    public UploadEntry(String survey, String lfd)
    {
        this.survey = survey;
        this.lfd = lfd;
        // Milliseconds since the epoch at construction time.
        tsPrepared = new Date().getTime();
    }

    public final String getSurvey()
    {
        return survey;
    }

    @Override
    public boolean equals(final Object o)
    {
        if (!(o instanceof UploadEntry)) return false;
        UploadEntry e = (UploadEntry) o;
        // Equality uses only survey and lfd and ignores tsPrepared, so [s1-7] built twice at
        // different times compares equal. A null survey or lfd on this side throws
        // NullPointerException.
        if (survey.equals(e.survey) && lfd.equals(e.lfd)) return true;
        return false;
    }

    @Override
    public String toString()
    {
        return String.format("[%s-%s]", survey, lfd);
    }
}
