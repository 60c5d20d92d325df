package com.quaderix.adobeconnect.clients.api;

import com.quaderix.adobeconnect.clients.IConnectHttpClient;
import com.quaderix.adobeconnect.clients.model.Sco;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/*******************************************************************************
 * TrainingManagementXmlApi
 ******************************************************************************/
public class TrainingManagementXmlApi extends XmlApi
{
	/***************************************************************************
	 * Create Course
	 * 
	 * @param client
	 * @param course
	 * @return
	 * @throws Exception
	 **************************************************************************/
	public static Sco createCourse ( IConnectHttpClient client, Sco course ) throws Exception
	{
		// Overwrites any type and icon the caller set, changing the caller's object in place. A
		// course is sent as a content SCO, told apart only by the course icon.
		course.setType( Sco.TYPE_CONTENT );
		course.setIcon( Sco.ICON_COURSE );

		// The result comes from createSco; the argument passed on already carries the type and
		// icon set above.
		Sco newCourse = ScoManagementXmlApi.createSco( client, course );

		return newCourse;

	}


	/***************************************************************************
	 * Create Curriculum
	 * 
	 * @param client
	 * @param curriculum
	 * @return
	 * @throws Exception
	 **************************************************************************/
	public static Sco createCurriculum ( IConnectHttpClient client, Sco curriculum ) throws Exception
	{
		// Same as createCourse, but type and icon are both curriculum; earlier values on the
		// argument are lost.
		curriculum.setType( Sco.TYPE_CURRICULUM );
		curriculum.setIcon( Sco.ICON_CURRICULUM );

		Sco newCurriculum = ScoManagementXmlApi.createSco( client, curriculum );

		return newCurriculum;
	}


	/***************************************************************************
	 * Create Curriculum Folder
	 * 
	 * @param client
	 * @param curriculumId
	 * @param folder
	 * @return
	 * @throws Exception
	 **************************************************************************/
	public static Sco createCurriculumFolder ( IConnectHttpClient client, Long curriculumId, Sco folder ) throws Exception
	{
		// As createCourse, the folder goes into the curriculum with type and icon folder.
		folder.setFolderId( curriculumId.toString() );
		folder.setType( Sco.TYPE_FOLDER );
		folder.setIcon( Sco.ICON_FOLDER );

		return ScoManagementXmlApi.createSco( client, folder );
	}


	/***************************************************************************
	 * Set Complete Requirement
	 * 
	 * @param client
	 * @param curriculumId
	 * @param scoId
	 * @param targetScoId
	 * @throws Exception
	 **************************************************************************/
	public static void setCompleteRequirement ( IConnectHttpClient client, Long curriculumId, Long scoId, Long targetScoId )
			throws Exception
	{
		// Posts one learning-path-update that links current-sco-id to target-sco-id inside the
		// curriculum, with path type completion-required. The reply body is not read.
		HttpPost httpPost;
		HttpResponse resp;
		HttpEntity entity = null;

		// A null id throws inside this try. It is printed like any request failure and rethrown.
		try
		{
			httpPost = new HttpPost( client.getServerUrl() );

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add( new BasicNameValuePair( "action", "learning-path-update" ) );
			nameValuePairs.add( new BasicNameValuePair( "curriculum-id", curriculumId.toString() ) );
			nameValuePairs.add( new BasicNameValuePair( "current-sco-id", scoId.toString() ) );
			nameValuePairs.add( new BasicNameValuePair( "target-sco-id", targetScoId.toString() ) );
			nameValuePairs.add( new BasicNameValuePair( "path-type", "completion-required" ) );
			httpPost.setEntity( new UrlEncodedFormEntity( nameValuePairs ) );

			resp = client.getHttpClient().execute( httpPost, client.getHttpContext() );

			entity = resp.getEntity();

		}
		catch ( Exception e )
		{
			e.printStackTrace();
			throw e;
		}
		finally
		{
			// Runs on every path. If the request failed before a response came back, entity is
			// still null here.
			closeConnection( client.getHttpClient(), entity );
		}
	}


	/***************************************************************************
	 * Enroll User
	 * 
	 * @param client
	 * @param scoId
	 * @param userId
	 * @throws Exception
	 **************************************************************************/
	public static void enrollUser ( IConnectHttpClient client, Long scoId, Long userId ) throws Exception
	{
		// Enrollment is a permissions-update that grants "view" to the principal on the SCO. The
		// SCO id is used as the acl-id.
		HttpPost httpPost;
		HttpResponse resp;
		HttpEntity entity = null;

		try
		{
			httpPost = new HttpPost( client.getServerUrl() );

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add( new BasicNameValuePair( "action", "permissions-update" ) );
			nameValuePairs.add( new BasicNameValuePair( "acl-id", scoId.toString() ) );
			nameValuePairs.add( new BasicNameValuePair( "principal-id", userId.toString() ) );
			nameValuePairs.add( new BasicNameValuePair( "permission-id", "view" ) );
			httpPost.setEntity( new UrlEncodedFormEntity( nameValuePairs ) );

			resp = client.getHttpClient().execute( httpPost, client.getHttpContext() );

			entity = resp.getEntity();

		}
		catch ( Exception e )
		{
			// Errors are printed and rethrown, so a caller can tell a failed enrollment.
			e.printStackTrace();
			throw e;
		}
		finally
		{
			closeConnection( client.getHttpClient(), entity );
		}
	}


	/***************************************************************************
	 * Override Transcript
	 * 
	 * @param client
	 * @param scoId
	 * @param userId
	 * @throws Exception
	 **************************************************************************/
	public static void overrideTranscript ( IConnectHttpClient client, Long scoId, Long userId ) throws Exception
	{
		// Sets the user's transcript for the SCO to user-passed with a fixed score of 0. As above,
		// errors are printed and rethrown.
		HttpPost httpPost;
		HttpResponse resp;
		HttpEntity entity = null;

		try
		{
			httpPost = new HttpPost( client.getServerUrl() );

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add( new BasicNameValuePair( "action", "user-transcript-update" ) );
			nameValuePairs.add( new BasicNameValuePair( "sco-id", scoId.toString() ) );
			nameValuePairs.add( new BasicNameValuePair( "principal-id", userId.toString() ) );
			nameValuePairs.add( new BasicNameValuePair( "status", "user-passed" ) );
			nameValuePairs.add( new BasicNameValuePair( "score", "0" ) );

			httpPost.setEntity( new UrlEncodedFormEntity( nameValuePairs ) );

			resp = client.getHttpClient().execute( httpPost, client.getHttpContext() );

			entity = resp.getEntity();

		}
		catch ( Exception e )
		{
			e.printStackTrace();
			throw e;
		}
		finally
		{
			closeConnection( client.getHttpClient(), entity );
		}

	}

}
