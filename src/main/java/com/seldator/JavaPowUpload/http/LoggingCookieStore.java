/*
 * Each added cookie first removes every stored cookie with the same trimmed name, whatever its
 * domain or path, by clearing the store and re-adding the others, then is stored itself.
 */
package com.seldator.JavaPowUpload.http;

import com.seldator.JavaPowUpload.Logger;

import java.util.List;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;

public class LoggingCookieStore extends BasicCookieStore {
	
	@Override
	public void addCookie(Cookie cookie) {
		List cookies = getCookies();
		Cookie storedCookie;
		if (cookies != null) {
			Logger.debug("Add cookie " + cookie.getName());

			Cookie[] currentCookies = new Cookie[cookies.size()];

			// Rebuild the store, dropping any cookie with the same name as the new one
			clear();
			for (int i = 0; i < cookies.size(); i++) {
				storedCookie = (Cookie) cookies.get(i);
				// Names are trimmed on both sides, so "id " and "id" count as the same cookie.
				if (!storedCookie.getName().trim().equals(cookie.getName().trim())) {
					super.addCookie(storedCookie);
				} else {
					Logger.debug("Ignore cookie " + storedCookie.getName() + " - domain: "
							+ storedCookie.getDomain() + " - path: "
							+ storedCookie.getPath());
				}
			}
		}
		// Runs even when getCookies returns null, so the new cookie is always stored.
		super.addCookie(cookie);
		Logger.debug("JPUCookieStore.addCookie end");
	}
}
