/*
 * Client for the migration server. It POSTs a JSON body with uuid, accountType and accessToken to
 * url plus "/link_account" or "/migrate_account". Status 200 returns true. Status 403 reads the
 * body's "status" field into an APIException, and any other status throws
 * APIException("UnknownException").
 */
package com.valvirio.dragonsky.migration.service;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.valvirio.dragonsky.DragonSky;

import java.io.IOException;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class MigrationService {

	public static enum AccountType {
		/**
		 * The slug, not the enum name, is what is sent as the accountType JSON value.
		 */
		GOOGLE("google");
		public final String slug;

		AccountType(String slug) {
			this.slug = slug;
		}
	}

	private final String url;

	public MigrationService(String url) {
		this.url = url;
	}

	/**
	 * A new DefaultHttpClient is made for each call; Gson uses AuthParam's field names as the JSON
	 * keys.
	 */
	private static HttpResponse request(String url, AuthParam authParam) throws IOException {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);

		StringEntity input = new StringEntity(new Gson().toJson(authParam));
		input.setContentType("application/json");
		// apiLog gets the URL path and the same JSON body. The first two ':'-separated parts of
		// its result become one header name and value, so a result with no ':' makes sp[1] throw
		// ArrayIndexOutOfBoundsException.
		String apiKeys = DragonSky.apiLog(new URL(url).getPath(), new Gson().toJson(authParam));
		String[] sp = apiKeys.split(":");
		httpPost.setHeader(sp[0], sp[1]);
		httpPost.setEntity(input);
		return httpClient.execute(httpPost);
	}

	public boolean linkAccount(AccountType accountType, String accountToken, String uuid) throws IOException,
			JsonSyntaxException, ParseException, APIException {

		Log.i("RING", "Linking account.");
		AuthParam param = new AuthParam(uuid, accountType, accountToken);
		HttpResponse response = request(url + "/link_account", param);
		if (response.getStatusLine().getStatusCode() == 200) {
			Log.i("RING", "Complete");
			return true;
		} else {
			Log.e("RING", "Failed");
			if (response.getStatusLine().getStatusCode() == 403) {
				// For example, a 403 body {"status":"AuthenticationFailed"} gives msg
				// "AuthenticationFailed"; a body with no status field gives a null msg.
				throw new APIException(new Gson().fromJson(EntityUtils.toString(response.getEntity()), ErrorResponse.class).status);
			} else {
				throw new APIException("UnknownException");
			}
		}
	}

	/**
	 * Same request and error handling as linkAccount, but sent to "/migrate_account" with newUuid
	 * as the uuid.
	 */
	public boolean migrateAccount(AccountType accountType, String accountToken, String newUuid) throws IOException,
			JsonSyntaxException, ParseException, APIException {

		Log.i("RING", "Migrating account");
		AuthParam param = new AuthParam(newUuid, accountType, accountToken);
		HttpResponse response = request(url + "/migrate_account", param);
		if (response.getStatusLine().getStatusCode() == 200) {
			Log.i("RING", "Complete");
			return true;
		} else {
			Log.e("RING", "Failed");
			if (response.getStatusLine().getStatusCode() == 403) {
				throw new APIException(new Gson().fromJson(EntityUtils.toString(response.getEntity()), ErrorResponse.class).status);
			} else {
				throw new APIException("UnknownException");
			}
		}
	}

	public static class ErrorResponse {
		public String status;
	}

	private static class AuthParam {
		private String uuid;
		private String accountType;
		private String accessToken;

		public AuthParam() {
		}

		public AuthParam(String uuid, AccountType accountType, String accessToken) {
			this.uuid = uuid;
			this.accountType = accountType.slug;
			this.accessToken = accessToken;
		}
	}
}
