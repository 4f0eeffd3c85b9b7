package com.wellario.seattleclouds;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's configuration read from app.xml: its pages by page id, and its props.
 */
public class MyAppConfig {
	private final Map<String, Page> pages = new HashMap<String, Page>();
	private final Map<String, String> props = new HashMap<String, String>();

	public Map<String, Page> getPages() {
		return pages;
	}

	public Map<String, String> getProps() {
		return props;
	}

	public String getAdMobPublisherId() {
		return props.get("admobpublisherid");
	}
}
