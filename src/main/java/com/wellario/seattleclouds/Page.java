/*
 * Holds one page's settings as plain mutable values: ids, page type and transitions, form and
 * submit options, ad flags, globe and mosaic data, login-related URLs and data-source settings.
 * Each field is reached through a getter and setter pair or, for the public lists, directly, and
 * nothing is validated, parsed or derived here. The constructor sets only the page id, so every
 * other value stays at the Java default until a setter runs. The exceptions are fields and
 * listLoginUsers, which start as empty lists so callers can add to them at once.
 */
package com.wellario.seattleclouds;

import com.wellario.feedback.LocationModel;
import com.wellario.seattleclouds.mosaic.ImgMetadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Page
{
	private String pageid;
	private String slidepageid;
	private String slidetransition;
	private String pagetype;
	private String transition;
	private String headerimage;
	private String submitbutton;
	private String nextpage;
	private String confirmmessage;
	private String sendtoaddress;
	/**
	 * Public and handed out as-is by getFields, so code that adds to the list returned there
	 * changes this page's own list.
	 */
	public List<Field> fields = new ArrayList<Field>();
	/**
	 * This flag and the next two are stored as raw strings, not booleans; whoever reads them
	 * decides which text counts as true.
	 */
	private String hasreviews;
	private String hassend;
	private String hasfields;
	/**
	 * Starts empty and has no accessor; callers read and fill it through the public field.
	 */
	public List<Map<String,String>> listLoginUsers = new ArrayList<Map<String,String>>();
	private boolean topAd;
	private boolean bottomAd;
	/**
	 * Compared against the AD_TYPE constants below; the int default of 0 equals AD_TYPE_NONE, so a
	 * page whose ad type was never set reports no ad type.
	 */
	private int topAdType;
	private int bottomAdType;
	private String barTitle;
	private String globeSourceType;
	private String globeLocationsURL;
	private String globeLocationImage;
	/**
	 * Unlike fields, this starts as null and has no accessor, so readers must handle a page whose
	 * locations were never assigned.
	 */
	public List<LocationModel> locationsArray;
	private String fbpageid;
	/**
	 * Also starts as null rather than empty, so getMosaicImages returns null until setMosaicImages
	 * is called.
	 */
	public List<ImgMetadata> mosaicImages;
	private String loginURL;
	private String facebookLoginURL;
	private String forgotPasswordURL;
	private String registerURL;
	private String targetURL;
	private String jsonURL;
	private String sourcexml;
	private String isDynamicData;
	
	/**
	 * Values for topAdType and bottomAdType; only these two are defined here.
	 */
	public static final int AD_TYPE_NONE = 0;
	public static final int AD_TYPE_ADMOB = 1;
	
	/**
	 * Only the id is taken here; every other setting is filled in afterwards through the setters
	 * or public fields.
	 */
	public Page(String	thePageId)
	{
		this.pageid = thePageId;
	}
	
	public String getPageid() {
		return pageid;
	}
	public void setPageid(String pageid) {
		this.pageid = pageid;
	}
	public String getSlidepageid() {
		return slidepageid;
	}
	public void setSlidepageid(String slidepageid) {
		this.slidepageid = slidepageid;
	}
	public String getSlidetransition() {
		return slidetransition;
	}
	public void setSlidetransition(String slidetransition) {
		this.slidetransition = slidetransition;
	}
	public String getPagetype() {
		return pagetype;
	}
	public void setPagetype(String pagetype) {
		this.pagetype = pagetype;
	}
	public String getTransition() {
		return transition;
	}
	public void setTransition(String transition) {
		this.transition = transition;
	}
	public String getHeaderimage() {
		return headerimage;
	}
	public void setHeaderimage(String headerimage) {
		this.headerimage = headerimage;
	}
	public String getSubmitbutton() {
		return submitbutton;
	}
	public void setSubmitbutton(String submitbutton) {
		this.submitbutton = submitbutton;
	}
	public String getNextpage() {
		return nextpage;
	}
	public void setNextpage(String nextpage) {
		this.nextpage = nextpage;
	}
	public String getConfirmmessage() {
		return confirmmessage;
	}
	public void setConfirmmessage(String confirmmessage) {
		this.confirmmessage = confirmmessage;
	}
	public String getSendtoaddress() {
		return sendtoaddress;
	}
	public void setSendtoaddress(String sendtoaddress) {
		this.sendtoaddress = sendtoaddress;
	}
	/**
	 * Returns the stored list itself, not a copy.
	 */
	public List<Field> getFields() {
		return fields;
	}
	/**
	 * Replaces the list reference, so a list obtained earlier from getFields no longer reflects
	 * this page once this runs.
	 */
	public void setFields(ArrayList<Field> fields) {
		this.fields = fields;
	}
	public String getHasreviews() {
		return hasreviews;
	}
	public void setHasreviews(String hasreviews) {
		this.hasreviews = hasreviews;
	}
	public String getHassend() {
		return hassend;
	}
	public void setHassend(String hassend) {
		this.hassend = hassend;
	}
	public String getHasfields() {
		return hasfields;
	}
	public void setHasfields(String hasfields) {
		this.hasfields = hasfields;
	}
	/**
	 * Named with a lower-case "ad", unlike setTopAd, but both read and write the same topAd field;
	 * getBottomad below follows the same pattern.
	 */
	public boolean getTopad() {
		return topAd;
	}
	public void setTopAd(boolean topad) {
		this.topAd = topad;
	}
	public boolean getBottomad() {
		return bottomAd;
	}
	public void setBottomAd(boolean bottomad) {
		this.bottomAd = bottomad;
	}
	public int getTopAdType() {
		return topAdType;
	}
	public void setTopAdType(int adType) {
		this.topAdType = adType;
	}
	public int getBottomAdType() {
		return bottomAdType;
	}
	public void setBottomAdType(int adType) {
		this.bottomAdType = adType;
	}
	public String getBarTitle() {
		return barTitle;
	}
	public void setBarTitle(String barTitle) {
		this.barTitle = barTitle;
	}
	public String getGlobeSourceType() {
		return globeSourceType;
	}
	public void setGlobeSourceType(String globeSourceType) {
		this.globeSourceType = globeSourceType;
	}
	public String getGlobeLocationsURL() {
		return globeLocationsURL;
	}
	public void setGlobeLocationsURL(String globeLocationsURL) {
		this.globeLocationsURL = globeLocationsURL;
	}
	public String getGlobeLocationImage() {
		return globeLocationImage;
	}
	public void setGlobeLocationImage(String globeLocationImage) {
		this.globeLocationImage = globeLocationImage;
	}
	public String getFbpageid() {
		return fbpageid;
	}
	public void setFbpageid(String fbpageid) {
		this.fbpageid = fbpageid;
	}
	public List<ImgMetadata> getMosaicImages() {
		return mosaicImages;
	}
	/**
	 * Keeps the caller's list reference; later changes to that list show through getMosaicImages.
	 */
	public void setMosaicImages(List<ImgMetadata> mosaicImages) {
		this.mosaicImages = mosaicImages;
	}
	
	public String getLoginURL() {
		return loginURL;
	}
	public void setLoginURL(String url) {
		loginURL = url;
	}
	public String getFacebookLoginURL() {
		return facebookLoginURL;
	}
	public void setFacebookLoginURL(String url) {
		facebookLoginURL = url;
	}
	public String getForgotPasswordURL() {
		return forgotPasswordURL;
	}
	public void setForgotPasswordURL(String url) {
		forgotPasswordURL = url;
	}
	public String getRegisterURL() {
		return registerURL;
	}
	public void setRegisterURL(String url) {
		registerURL = url;
	}
	public String getTargetURL() {
		return targetURL;
	}
	public void setTargetURL(String url) {
		targetURL = url;
	}
	public String getJsonURL() {
		return jsonURL;
	}
	public void setJsonURL(String json) {
		jsonURL = json;
	}
	public String getSourcexml() {
		return sourcexml;
	}
	public void setSourcexml(String value) {
		sourcexml = value;
	}
	public String getIsDynamicData() {
		return isDynamicData;
	}
	public void setIsDynamicData(String value) {
		isDynamicData = value;
	}
	
}
