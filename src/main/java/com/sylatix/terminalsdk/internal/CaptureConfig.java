package com.sylatix.terminalsdk.internal;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that holds the capture config: the tags to capture and the command
 * and response APDU fields to capture
 */
public class CaptureConfig {

	/**
	 * Hex-encoded tags to capture
	 */
	@SerializedName("captureTags")
	private String[] mTags = new String[] {};
	/**
	 * Parsed integer list of the "TAG" field JSON string
	 */
	private List<Integer> intTags;
	/**
	 * Command APDU fields to capture
	 */
	@SerializedName("captureCommand")
	private CaptureSettings mCommandsToCapture = new CaptureSettings();
	/**
	 * Response APDU fields to capture
	 */
	@SerializedName("captureResponse")
	private CaptureSettings mResponsesToCapture = new CaptureSettings();

	/**
	 * @return true if "GENERATE AC" capture command APDU is requested
	 */
	public final boolean isCommandGenerateAc() {
		return this.mCommandsToCapture.generateAcValue != 0;
	}

	/**
	 * @return value of "GENERATE AC" capture command APDU
	 */
	public final int getCommandGenerateAc() {
		return this.mCommandsToCapture.generateAcValue;
	}

	/**
	 * @return true if "GENERATE AC" capture response APDU is requested
	 */
	public final boolean isResponseGenerateAc() {
		return this.mResponsesToCapture.generateAcValue != 0;
	}

	/**
	 * @return value of "GENERATE AC" capture response APDU
	 */
	public final int getResponseGenerateAc() {
		return this.mResponsesToCapture.generateAcValue;
	}

	/**
	 * @return true if "GPO" capture command APDU is requested
	 */
	public final boolean isCommandGpo() {
		return this.mCommandsToCapture.gpoValue != 0;
	}

	/**
	 * @return value of "GPO" capture command APDU
	 */
	public final int getCommandGpo() {
		return this.mCommandsToCapture.gpoValue;
	}

	/**
	 * @return true if "GPO" capture response APDU is requested
	 */
	public final boolean isResponseGpo() {
		return this.mResponsesToCapture.gpoValue != 0;
	}

	/**
	 * @return value of "GPO" capture response APDU
	 */
	public final int getResponseGpo() {
		return this.mResponsesToCapture.gpoValue;
	}

	/**
	 * @return list of integers that represent a collection of conversion of
	 *         tags JSON strings to integer value
	 */
	public final List<Integer> getIntTags() {
		return this.intTags;
	}

	/**
	 * Populate tags list and commands/response sections. Called internally for
	 * initializing the class
	 */
	protected void initialize() {
		// The guard makes the tag list get built only once, so calling initialize again does not
		// add duplicate entries; the capture settings, though, are parsed again each time.
		if (this.intTags == null) {
			intTags = new ArrayList<Integer>();
			for (String tag : this.mTags) {
				// Each tag is hex, e.g. "9F27" gives 40743; a malformed tag throws
				// NumberFormatException.
				intTags.add(Integer.parseInt(tag, 16));
			}
		}
		this.mCommandsToCapture.parseValues();
		this.mResponsesToCapture.parseValues();
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("Tags to be captured: ");
		for (String tag : this.mTags) {
			sb.append(tag + ", ");
		}
		sb.append("\nInt Tags to be captured: ");
		// This throws NullPointerException if called before initialize, while intTags is still
		// null.
		for (Integer iTag : this.intTags) {
			sb.append(iTag + ", ");
		}
		sb.append(this.mCommandsToCapture.toString());
		sb.append(this.mResponsesToCapture.toString());
		return sb.toString();
	}
}
