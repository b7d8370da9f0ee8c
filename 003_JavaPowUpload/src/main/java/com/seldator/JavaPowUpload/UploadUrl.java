/*
 * Wraps a java.net.URL built from a string, optionally decoding and re-encoding it first. A
 * leading FTPS is rewritten to FTP, because URL has no ftps handler, and "ftps" is kept in
 * protocol, which getProtocol reports ahead of the URL's own. The getters return null, or -1 for
 * the port, when url is unset.
 */
package com.seldator.JavaPowUpload;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

public class UploadUrl
{
	protected URL url;
	protected String protocol=null; // for pseudo protocols, such as FTPS
	
	public UploadUrl(String url, boolean encodeUrl) throws MalformedURLException
	{
				if (url.substring(0,4).equalsIgnoreCase("FTPS") == true)
				{
					protocol="ftps";
					url = "FTP" + url.substring(4);
				}
				
		try
		{
			if (encodeUrl)
				this.url = new URL(AppUtils.encodeUrl(URLDecoder.decode(url, "UTF-8")));
			else
				this.url = new URL(url);
		}
		catch (UnsupportedEncodingException e)
		{
			this.url = new URL(url);
		}
	}
	
	public UploadUrl(URL context, String url, boolean encodeUrl) throws MalformedURLException
		{
			boolean isFtp = false;
			
			// Strings that begin with FTP, which includes FTPS, ignore both context and encodeUrl.
			if ((url != null) && (url.length() >= 3) && (url.substring(0,3).equalsIgnoreCase("FTP") == true))
			{
				isFtp = true;
				encodeUrl = false;
			}
				if ((url != null) && (url.length() >= 4) && (url.substring(0,4).equalsIgnoreCase("FTPS") == true))
				{
					protocol="ftps";
					url = "FTP" + url.substring(4);
				}
			try
			{
				if (isFtp == true) // code for FTP
				{
					this.url = new URL(url);
				}
				else if (encodeUrl)
					this.url = new URL(context, AppUtils.encodeUrl(URLDecoder.decode(url, "UTF-8")));
				else
					this.url = new URL(context, url);
			}
			catch (UnsupportedEncodingException e)
			{
				this.url = new URL(context, url);
			}
		}
	
	public URL getUrl()
	{
		return url;
	}
	
	public String getProtocol()
	{
		if (protocol != null)
			return protocol;
		if (url != null)
			return url.getProtocol();
		else
			return null;
	}
	public int getPort()
	{
		if (url != null)
			return url.getPort();
		else
			return -1;
	}
	public String getPath()
	{
		if (url != null) {
			// getFile includes the query, so a difference between the two means there is a query,
			// and the plain path is returned. Otherwise "/a/b/f.txt" gives "/a/b", and "/f" gives
			// null because the last slash is at index 0.
			if (!url.getPath().equals(url.getFile()))
				return url.getPath();
			else if (url.getPath().lastIndexOf("/") > 0) {
				return url.getPath().substring(0, url.getPath().lastIndexOf("/"));
			}
		} 
		return null;
	}
	public String getHost()
	{
		if (url != null)
			return url.getHost();
		else
			return null;
	}
	
	@Override
	public String toString()
	{
		if (url != null)
			return url.toString();
		else
			return null;
	}
}
