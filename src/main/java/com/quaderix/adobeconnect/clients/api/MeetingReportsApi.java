package com.quaderix.adobeconnect.clients.api;

import com.quaderix.adobeconnect.clients.IConnectHttpClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public class MeetingReportsApi extends XmlApi {
	private static Logger logger = Logger.getLogger(MeetingManagementXmlApi.class);
	
	public static HashMap<String, String> reportMeetingSummary(IConnectHttpClient client, String meetingId) throws Exception {
		return reportMeeting(client, "report-meeting-summary", meetingId);
	}
	
	public static HashMap<String, String> reportMeetingAttendance(IConnectHttpClient client, String meetingId) throws Exception {
		return reportMeeting(client, "report-meeting-attendance", meetingId);
	}
	
	/**
	 * Returns a one-entry map from "meetingId-version" to the raw, unparsed reply. For example,
	 * meetingId "1001" and version "2" give the key "1001-2". Errors are logged, not thrown, so
	 * callers get null.
	 */
	public static HashMap<String,String> reportMeetingSessions(IConnectHttpClient client, String meetingId, String version) throws Exception {
		logger.info("Calling MeetingReportsApi.reportMeetingSessions()...");
		HashMap<String,String> meetingSession = new HashMap<String,String>();
		HttpEntity entity = null;
		try
		{
			HttpPost post = new HttpPost(client.getServerUrl());
		    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			
			nameValuePairs.add(new BasicNameValuePair("action", "report-meeting-sessions"));
			nameValuePairs.add(new BasicNameValuePair("sco-id", meetingId));
			nameValuePairs.add(new BasicNameValuePair("filter-version", version));
			
			post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		    HttpResponse resp = client.getHttpClient().execute(post, client.getHttpContext());

			//Get hold of the response entity
			entity = resp.getEntity();
			String responseBody = EntityUtils.toString(entity);
			logger.debug(responseBody);
			
			// The key repeats the request inputs, so maps from several calls can be merged without
			// collisions when the meeting or version differs.
			String meetingVersion = meetingId + "-" + version;
			meetingSession.put(meetingVersion, responseBody);
			
			return meetingSession;
    	} catch (Exception e) {
    		logger.error("Unexpected error in MeetingReportsApi.reportMeetingSessions()...", e);
    	} finally {
			// Once the request has been consumed, close the connection
			// (turning it over to the connection manager for reuse).
			closeConnection(client.getHttpClient(), entity);
		}
		// Reached only when the try block threw.
		return null;
	}
	
	/** 
	 * Requests the report-meeting-session-users report for a single meeting session.
	 * 
	 * @param client - A {@link IConnectHttpClient} that will be used to make the request.
	 * @param meetingId - The meeting id
	 * @param assetId - The meeting session
	 * @param version - The meeting version, used only in the key of the result
	 * @return A {@link HashMap} mapping "meetingId-version" to the raw response, or null on error.
	 * @throws Exception
	 */
	public static HashMap<String,String> reportMeetingSessionUsers(IConnectHttpClient client, String meetingId, String assetId, String version) throws Exception {
		logger.info("Calling MeetingReportsApi.reportMeetingSessions()...");
		HashMap<String,String> meetingSession = new HashMap<String,String>();
		HttpEntity entity = null;
		try
		{
			HttpPost post = new HttpPost(client.getServerUrl());
		    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			
			nameValuePairs.add(new BasicNameValuePair("action", "report-meeting-session-users"));
			nameValuePairs.add(new BasicNameValuePair("sco-id", meetingId));
			nameValuePairs.add(new BasicNameValuePair("asset-id", assetId));
			
			post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		    HttpResponse resp = client.getHttpClient().execute(post, client.getHttpContext());

			//Get hold of the response entity
			entity = resp.getEntity();
			String responseBody = EntityUtils.toString(entity);
			logger.debug(responseBody);
			
			// Here version only forms the key and is not sent. assetId is not part of the key, so
			// two sessions of one meeting with the same version produce the same key.
			String meetingVersion = meetingId + "-" + version;
			meetingSession.put(meetingVersion, responseBody);
			
			return meetingSession;
    	} catch (Exception e) {
    		logger.error("Unexpected error in MeetingReportsApi.reportMeetingSessions()...", e);
    	} finally {
			// Once the request has been consumed, close the connection
			// (turning it over to the connection manager for reuse).
			closeConnection(client.getHttpClient(), entity);
		}
		// Reached only when the try block threw.
		return null;
	}
	
	/**
	 * The server keeps a meeting's poll results in its quiz interactions report.
	 */
	public static HashMap<String,String> reportMeetingPolls(IConnectHttpClient client, String meetingId) throws Exception {
		return reportMeeting(client, "report-quiz-interactions", meetingId);
	}
	
	public static HashMap<String,String> reportPollAnswerDistribution() throws Exception {
		return null;
	}

	/**
	 * Sends one report action for a meeting, as reportMeetingSessions does, and returns a one-entry
	 * map from meetingId to the raw, unparsed reply. Errors are logged, not thrown, so callers get
	 * null.
	 */
	private static HashMap<String,String> reportMeeting(IConnectHttpClient client, String action, String meetingId) throws Exception {
		logger.info("Calling MeetingReportsApi " + action + "...");
		HashMap<String,String> report = new HashMap<String,String>();
		HttpEntity entity = null;
		try
		{
			HttpPost post = new HttpPost(client.getServerUrl());
		    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			
			nameValuePairs.add(new BasicNameValuePair("action", action));
			nameValuePairs.add(new BasicNameValuePair("sco-id", meetingId));
			
			post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		    HttpResponse resp = client.getHttpClient().execute(post, client.getHttpContext());

			entity = resp.getEntity();
			String responseBody = EntityUtils.toString(entity);
			logger.debug(responseBody);
			
			report.put(meetingId, responseBody);
			return report;
    	} catch (Exception e) {
    		logger.error("Unexpected error in MeetingReportsApi " + action + "...", e);
    	} finally {
			closeConnection(client.getHttpClient(), entity);
		}
		// Reached only when the try block threw.
		return null;
	}
}
