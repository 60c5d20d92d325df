package com.quaderix.adobeconnect.clients.model;

/**
 * One file of a content job: the job's asset id, the file's absolute path, and its path below the
 * content folder.
 */
public class ContentsInfo
{
	private int assetId;
	private String absolutePath;
	private String filePath;


	public ContentsInfo( int assetId, String absolutePath, String filePath )
	{
		this.assetId = assetId;
		this.absolutePath = absolutePath;
		this.filePath = filePath;
	}


	public int getAssetId ()
	{
		return assetId;
	}


	public String getAbsolutePath ()
	{
		return absolutePath;
	}


	public String getFilePath ()
	{
		return filePath;
	}
}
