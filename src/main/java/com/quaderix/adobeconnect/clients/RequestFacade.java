/*
 * Wraps a servlet request so that, once a session value has been set, getCookies reports that
 * value in place of any BREEZESESSION cookie's value, while other cookies pass through unchanged.
 * Until setSessionCookieValue receives a non-null value, or when the request carries no cookies,
 * the wrapped request's own array is returned.
 */
package com.quaderix.adobeconnect.clients;

import java.util.ArrayList;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class RequestFacade extends HttpServletRequestWrapper
{
	private String sessionCookieValue = null;

	public RequestFacade(HttpServletRequest request) {
		super(request);
	}
	
	@Override
	public Cookie[] getCookies() {
		Cookie[] originalCookies = super.getCookies();
		if (originalCookies != null && sessionCookieValue != null) {
			ArrayList<Cookie> newCookies = new ArrayList<Cookie>();
			for (int i=0; i<originalCookies.length; i++) {
				String thisCookieName = originalCookies[i].getName();
				// Every cookie with this name is rewritten, duplicates included; if none exists,
				// no session cookie is added.
				if (thisCookieName.equals("BREEZESESSION")) {
					Cookie sessionCookie = originalCookies[i];
					// The existing Cookie object is updated in place, so its name, path and other
					// attributes carry over.
					sessionCookie.setValue(sessionCookieValue);
					newCookies.add(sessionCookie);
				}
				else {
					newCookies.add(originalCookies[i]);
				}
			}

			Cookie[] finalCookies = new Cookie[newCookies.size()];
			finalCookies = newCookies.toArray(finalCookies);
			return finalCookies;
		}
		return originalCookies;
	}
	
	/**
	 * Passing null switches the replacement off again.
	 */
	public void setSessionCookieValue(String sessionCookieValue) {
		this.sessionCookieValue = sessionCookieValue;
	}
}
