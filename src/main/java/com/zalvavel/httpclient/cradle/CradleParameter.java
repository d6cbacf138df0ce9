package com.zalvavel.httpclient.cradle;

import com.zalvavel.httpclient.IParameter;
import com.zalvavel.httpclient.utils.StringUtils;

public enum CradleParameter implements IParameter {

	ID,
	DESCRIPTION,
	TYPE,
	/**
	 * Dotted parameter names cannot come from the constant name, so they are given explicitly.
	 */
	STATUS_MODE ("status.mode"),
	STATUS_DESCRIPTION ("status.description"),
	DOCK_ID ("dock.id"),
	DOCK_DESCRIPTION ("dock.description"),
	DOCK_LOCATION ("dock.location"),
	BOARD_TYPE ("board.type"),
	BOARD_SERIAL_NUMBER ("board.serialNumber"),
	CAMERA_TYPE ("camera.type"),
	CAMERA_VIDEO_SOURCE ("camera.videoSource"),
	HANDSET_DEVICE_ID ("handset.deviceId"),
	HANDSET_MANUFACTURER ("handset.manufacturer"),
	HANDSET_MODEL ("handset.model"),
	LINK_TYPE ("link.type"),
	;
	
	private String _urlParam = null;
	
	// use default mapping scheme
	private CradleParameter() { }
	
	// for enums which the name doesn't map to the param name
	private CradleParameter(final String urlParam) {
		_urlParam = urlParam;
	}
	
	@Override
	public String asUrlParameter() {

		// Set either by the constructor or by the first call below, so the default name is
		// computed only once.
		if (_urlParam != null) {
			return _urlParam;
		}
		
		
		// get by default scheme - camelCase of the name
		String name = name().replace("__", ".");
		_urlParam = StringUtils.toCamelCase(name, "_");
		return _urlParam;
	}
}
