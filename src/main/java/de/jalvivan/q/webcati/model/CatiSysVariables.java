/*
 * Holds the CATI context (user login, address GOP, address info result, fixed CATI settings) and
 * derives identifiers from it. Most getters prefer one source and fall back to another: customer
 * and study ids come first from the fixed settings and then from the address record, the GOP comes
 * first from the address record, and the login comes first from the explicit user field. The
 * static isValid check goes in stages through settings, address record and session. Callers should
 * pass it before calling getters that read the settings without a null check.
 */
package de.jalvivan.q.webcati.model;

import java.io.Serializable;

import quabedex.base.json.model.CatiSettings;

import webcatiapi.model.CATIAPIAddressFullInfoResult;

public class CatiSysVariables implements Serializable
	{
	private static final long serialVersionUID = 4647508570924350360L;
	private String user;
	private Long addressGop;
	private CATIAPIAddressFullInfoResult addressInfo;
	private CatiSettings qFixedCatiSettings;
	
	/**
	 * Gop der Adresse, bevorzugt aus den Adressdaten
	 */
	public final Long getAddressGop()
		{
		// Once the address record and its aqm part exist, their GOP is returned even when it is
		// null; the separate addressGop field only serves when either part is missing.
		if (addressInfo != null && addressInfo.aqm != null)
			{
			return this.addressInfo.aqm.gop;
			}
		return addressGop;
		}
	
	/**
	 * @return isPapi der festen CATI-Settings, false wenn nicht gesetzt
	 */
	public final boolean isFixedFlag()
		{
		// Needs qFixedCatiSettings to be set, which isValid checks first; an unset isPapi value
		// reads as false.
		Boolean fixed = this.qFixedCatiSettings.getIsPapi();
		if (fixed == null)
			{
			return false;
			}
		return fixed;
		}
	
	/*
	 * Getter
	 */
	public final String getAddressId()
		{
		if (addressInfo != null && addressInfo.aqm != null)
			{
			return addressInfo.aqm._id;
			}
		return null;
		}
	
	public final String getCid()
		{
		String cid = null;
		// The customer id from the settings wins; the address record's cid is used only when there
		// are no settings or they carry no customer id.
		if (this.qFixedCatiSettings != null)
			{
			cid = this.qFixedCatiSettings.getCustomerId();
			}
		
		if (cid == null)
			{
			if (addressInfo != null && addressInfo.aqm != null)
				{
				cid = this.addressInfo.aqm.cid;
				}
			}
		return cid;
		}
	
	public final String getQid()
		{
		if (this.addressInfo != null && this.addressInfo.aqm != null)
			{
			return this.addressInfo.aqm.qid;
			}
		return null;
		}
	
	public final String getSid()
		{
		String sid = null;
		// Same order as for the customer id: a study id from the settings wins, and the address
		// record's sid is only the fallback.
		if (this.qFixedCatiSettings != null)
			{
			sid = this.qFixedCatiSettings.getStudyId();
			}
		
		if (sid == null)
			{
			if (addressInfo != null && addressInfo.aqm != null)
				{
				sid = this.addressInfo.aqm.sid;
				}
			}
		return sid;
		}
	
	/**
	 * Id der aktuellen Session aus den Adressdaten
	 */
	public final String getSessionId()
		{
		if (this.addressInfo != null && this.addressInfo.currentSession != null)
			{
			return this.addressInfo.currentSession._id;
			}
		return null;
		}
	
	public final String getUserLogin()
		{
		// An explicitly set user overrides the login stored in the current session.
		if (this.user != null)
			{
			return this.user;
			}
		if (this.addressInfo != null && this.addressInfo.currentSession != null)
			{
			return this.addressInfo.currentSession.userLogin;
			}
		return null;
		}
	
	public final Long getSessionGop()
		{
		if (this.addressInfo != null && this.addressInfo.currentSession != null)
			{
			return this.addressInfo.currentSession.gop;
			}
		return null;
		}
	
	/**
	 * @return returns qFixedCatiSettings
	 */
	public final CatiSettings getQFixedCatiSettings()
		{
		return qFixedCatiSettings;
		}
	
	public final void setQFixedCatiSettings(CatiSettings qFixedCatiSettings)
		{
		this.qFixedCatiSettings = qFixedCatiSettings;
		}
	
	/**
	 * Prueft, ob die benoetigten Daten vorhanden sind
	 */
	public static boolean isValid(final CatiSysVariables obj, final boolean needsAddress, final boolean needsSession)
		{
		
		if (obj == null)
			{
			return false;
			}
		
		CatiSysVariables objectCopy = obj;
		
		if (objectCopy.qFixedCatiSettings == null)
			{
			return false;
			}
		
		// Without an address requirement, settings alone are enough: isValid(obj, false, true)
		// returns true even when no address or session exists.
		if (!needsAddress)
			{
			return true;
			}
		
		objectCopy = obj;
		
		if (objectCopy.addressInfo == null)
			{
			return false;
			}
		if (objectCopy.addressInfo.aqm == null)
			{
			return false;
			}
		
		// The session is only checked after an address is required, so needsSession has no effect
		// when needsAddress is false.
		if (needsSession && objectCopy.addressInfo.currentSession == null)
			{
			return false;
			}
			
		return true;
		}
	
	}
