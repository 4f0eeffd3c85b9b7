package com.wellario.seattleclouds;

import com.wellario.feedback.LocationModel;
import com.wellario.seattleclouds.mosaic.ImgMetadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads app.xml into a MyAppConfig: props, and pages with their fields, users, locations and
 * mosaic images. The README describes the format.
 */
public class MyAppConfigHandler extends DefaultHandler {
	private final MyAppConfig config = new MyAppConfig();
	private Page page = null;
	private Field field = null;
	private StringBuilder value = null;

	public MyAppConfig getConfig() {
		return config;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attrs) {
		String name = localName.length() > 0 ? localName : qName;
		if (name.equals("prop")) {
			config.getProps().put(attrs.getValue("name"), attrs.getValue("value"));
		} else if (name.equals("page")) {
			page = new Page(attrs.getValue("pageid"));
			String pagetype = attrs.getValue("pagetype");
			page.setPagetype(pagetype == null ? "" : pagetype);
			page.setHeaderimage(attrs.getValue("headerimage"));
			page.setSubmitbutton(attrs.getValue("submitbutton"));
			page.setSendtoaddress(attrs.getValue("sendtoaddress"));
			page.setConfirmmessage(attrs.getValue("confirmmessage"));
			page.setLoginURL(attrs.getValue("loginURL"));
			page.setFacebookLoginURL(attrs.getValue("facebookLoginURL"));
			page.setForgotPasswordURL(attrs.getValue("forgotPasswordURL"));
			page.setRegisterURL(attrs.getValue("registerURL"));
			page.setTargetURL(attrs.getValue("targetURL"));
			page.setJsonURL(attrs.getValue("jsonURL"));
			page.setIsDynamicData(attrs.getValue("isDynamicData"));
			page.locationsArray = new ArrayList<LocationModel>();
			page.mosaicImages = new ArrayList<ImgMetadata>();
			config.getPages().put(page.getPageid(), page);
		} else if (page != null && name.equals("field")) {
			field = new Field();
			field.fieldLabel = attrs.getValue("label");
			field.fieldType = attrs.getValue("type");
			if (attrs.getValue("required") != null) {
				field.fieldRequired = attrs.getValue("required");
			}
			field.fieldJsonSourcePath = attrs.getValue("jsonSourcePath");
			field.fieldTargetParam = attrs.getValue("targetParam");
			field.fieldTargetURL = attrs.getValue("targetURL");
			page.fields.add(field);
		} else if (field != null && name.equals("value")) {
			value = new StringBuilder();
		} else if (page != null && name.equals("user")) {
			Map<String, String> user = new HashMap<String, String>();
			user.put("login", attrs.getValue("login"));
			user.put("password", attrs.getValue("password"));
			user.put("url", attrs.getValue("url"));
			page.listLoginUsers.add(user);
		} else if (page != null && name.equals("location")) {
			page.locationsArray.add(new LocationModel(attrs.getValue("name"),
					Double.parseDouble(attrs.getValue("latitude")), Double.parseDouble(attrs.getValue("longitude")),
					attrs.getValue("target"), attrs.getValue("type"), attrs.getValue("image"), attrs.getValue("description")));
		} else if (page != null && name.equals("image")) {
			ImgMetadata image = new ImgMetadata();
			image.title = attrs.getValue("title");
			image.filename = attrs.getValue("filename");
			image.caption = attrs.getValue("caption");
			page.mosaicImages.add(image);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (value != null) {
			value.append(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String name = localName.length() > 0 ? localName : qName;
		if (name.equals("value") && value != null) {
			field.fieldValues.add(value.toString().trim());
			value = null;
		} else if (name.equals("field")) {
			field = null;
		} else if (name.equals("page")) {
			page = null;
		}
	}
}
